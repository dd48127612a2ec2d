/*
 * Stores one static Context shared by every subclass; init must run before they use it.
 */
package com.selvezo.common.util;

import android.content.Context;

public abstract class BaseUtil 
{
	protected static Context mCtx;
	
    public static void init( Context ctx ) 
    {
       mCtx = ctx; 
    }
}
