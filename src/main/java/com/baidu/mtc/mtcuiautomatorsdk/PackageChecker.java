package com.baidu.mtc.mtcuiautomatorsdk;

import android.support.test.uiautomator.UiDevice;

/**
 * Null-safe check of whether the foreground package equals the expected one.
 */
class PackageChecker {
    private static final String logTag = PackageChecker.class.getSimpleName();

    static boolean isCurrentPackage(UiDevice device, String checkedPackage) {
        boolean result;
        String pkg = device.getCurrentPackageName();

        result = pkg != null && pkg.equals(checkedPackage);
        return result;
    }
}
