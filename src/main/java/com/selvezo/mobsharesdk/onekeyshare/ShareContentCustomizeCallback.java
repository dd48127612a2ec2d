/*
 * Callback that lets a caller edit the share parameters for each platform before sharing.
 */
package com.selvezo.mobsharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

/** 对分享的内容进行编辑 */
public interface ShareContentCustomizeCallback {
   void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
