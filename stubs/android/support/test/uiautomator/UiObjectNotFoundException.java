/*
 * Stand-in for UI Automator, which needs a device: runs over Robolectric's windows.
 */
package android.support.test.uiautomator;

public class UiObjectNotFoundException extends Exception {
    public UiObjectNotFoundException(String message) {
        super(message);
    }
}
