/*
 * Stand-in for UI Automator, which needs a device: runs over Robolectric's windows.
 * A handle: every call looks its selector up afresh among the views that are shown.
 */
package android.support.test.uiautomator;

import android.graphics.Rect;
import android.view.View;

public class UiObject {
    private final UiDevice device;
    private final UiSelector selector;

    UiObject(UiDevice device, UiSelector selector) {
        this.device = device;
        this.selector = selector;
    }

    public boolean exists() {
        return device.findView(selector) != null;
    }

    public boolean click() throws UiObjectNotFoundException {
        // Calls performClick directly; UI Automator taps the view's center on screen instead.
        boolean clicked = findOrThrow().performClick();
        device.waitForIdle(0);
        return clicked;
    }

    public Rect getBounds() throws UiObjectNotFoundException {
        View view = findOrThrow();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    private View findOrThrow() throws UiObjectNotFoundException {
        View view = device.findView(selector);
        if (view == null) {
            throw new UiObjectNotFoundException(selector.toString());
        }
        return view;
    }
}
