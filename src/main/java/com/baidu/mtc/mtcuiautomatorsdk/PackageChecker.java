/*
 * Checks whether the device's foreground package equals a given name, treating a null current
 * package as no match.
 */
package com.baidu.mtc.mtcuiautomatorsdk;

import android.support.test.uiautomator.UiDevice;

class PackageChecker {
    private static final String logTag = PackageChecker.class.getSimpleName();

    static boolean isCurrentPackage(UiDevice device, String checkedPackage) {
        String pkg = device.getCurrentPackageName();
        return pkg != null && pkg.equals(checkedPackage);
    }
}
