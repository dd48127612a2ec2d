/*
 * Stand-in for cn.sharesdk.framework.Platform of MobTech's ShareSDK (not on Maven Central): only
 * the two types com.selvezo.mobsharesdk names, so those files compile.
 */
package cn.sharesdk.framework;

public abstract class Platform {

	public static class ShareParams {
	}
}
