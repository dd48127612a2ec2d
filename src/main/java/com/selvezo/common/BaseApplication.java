/*
 * Runs UtilsMgr.init and then AppUtil.setWifiNeverSleep once per process, before any activity,
 * service or receiver is created.
 */
package com.selvezo.common;

import android.app.Application;

import com.selvezo.common.util.AppUtil;
import com.selvezo.common.util.UtilsMgr;

public class BaseApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        UtilsMgr.init(this);
        AppUtil.setWifiNeverSleep(this);
    }
}
