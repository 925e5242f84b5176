/*
 * Stand-in for UI Automator, which needs a device: runs over Robolectric's windows, the root
 * views that WindowManagerGlobal holds (the last is the topmost), and the UiAutomation's screenshots
 * and injected touches.
 */
package android.support.test.uiautomator;

import android.app.Instrumentation;
import android.app.UiAutomation;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UiDevice {
    private final Instrumentation instrumentation;

    private UiDevice(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    /**
     * Returns a new UiDevice on every call, while UI Automator's getInstance keeps one shared
     * instance.
     */
    public static UiDevice getInstance(Instrumentation instrumentation) {
        return new UiDevice(instrumentation);
    }

    public String getCurrentPackageName() {
        String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
        if (roots.length == 0) {
            return null;
        }
        return WindowManagerGlobal.getInstance().getRootView(roots[roots.length - 1]).getContext().getPackageName();
    }

    public int getDisplayWidth() {
        return displayMetrics().widthPixels;
    }

    public int getDisplayHeight() {
        return displayMetrics().heightPixels;
    }

    public UiObject findObject(UiSelector selector) {
        return new UiObject(this, selector);
    }

    /**
     * Injects the events back to back with no pause between steps, unlike UI Automator, which
     * throttles each step to about 5 ms.
     */
    public boolean swipe(int startX, int startY, int endX, int endY, int steps) {
        UiAutomation automation = instrumentation.getUiAutomation();
        long downTime = SystemClock.uptimeMillis();
        boolean injected = automation.injectInputEvent(
                MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, startX, startY, 0), true);
        for (int step = 1; step <= steps; step++) {
            injected &= automation.injectInputEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, startX + (endX - startX) * step / steps,
                    startY + (endY - startY) * step / steps, 0), true);
        }
        injected &= automation.injectInputEvent(
                MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, endX, endY, 0), true);
        return injected;
    }

    /**
     * The timeout is ignored: this waits for Instrumentation idle sync with no bound, whereas UI
     * Automator waits at most the given time.
     */
    public void waitForIdle(long timeout) {
        instrumentation.waitForIdleSync();
    }

    public boolean takeScreenshot(File storePath) {
        Bitmap screenshot = instrumentation.getUiAutomation().takeScreenshot();
        if (screenshot == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(storePath)) {
            return screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    public <R> R wait(SearchCondition<R> condition, long timeout) {
        long start = SystemClock.uptimeMillis();
        R result = condition.apply(this);
        while ((result == null || Boolean.FALSE.equals(result)) && SystemClock.uptimeMillis() - start < timeout) {
            SystemClock.sleep(100);
            result = condition.apply(this);
        }
        return result;
    }

    /** The first shown view that the selector matches, searching the topmost window first. */
    View findView(UiSelector selector) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] roots = windows.getViewRootNames();
        for (int i = roots.length - 1; i >= 0; i--) {
            View found = findView(windows.getRootView(roots[i]), selector);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View findView(View view, UiSelector selector) {
        if (!view.isShown()) {
            return null;
        }
        if (selector.matches(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findView(group.getChildAt(i), selector);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private DisplayMetrics displayMetrics() {
        return instrumentation.getContext().getResources().getDisplayMetrics();
    }
}
