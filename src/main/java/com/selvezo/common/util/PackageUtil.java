package com.selvezo.common.util;

/**
 * Only its context is set (UtilsMgr.init).
 */
public class PackageUtil extends BaseUtil {
}
