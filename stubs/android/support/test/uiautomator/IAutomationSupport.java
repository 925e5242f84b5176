/*
 * Stand-in for UI Automator, which needs a device: runs over Robolectric's windows.
 * The test runner, the library's caller, hands in the implementation.
 */
package android.support.test.uiautomator;

import android.os.Bundle;

public interface IAutomationSupport {
    void sendStatus(int resultCode, Bundle status);
}
