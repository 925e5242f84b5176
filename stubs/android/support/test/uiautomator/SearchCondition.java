/*
 * Stand-in for UI Automator, which needs a device: runs over Robolectric's windows.
 */
package android.support.test.uiautomator;

public abstract class SearchCondition<R> {
    public abstract R apply(UiDevice device);
}
