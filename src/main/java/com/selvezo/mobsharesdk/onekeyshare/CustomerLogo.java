package com.selvezo.mobsharesdk.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

/** 自定义的logo */
public class CustomerLogo {
   /** logo图标 */
   public Bitmap logo;
   /** logo的标签 */
   public String label;
   /** logo的点击事件监听器 */
   public View.OnClickListener listener;
}
