/*
 * Exercises the helper under Robolectric against one activity whose vertical layout starts with a
 * "Next" button that adds a "Done" text when clicked. setUp builds the screen, the device and a
 * helper whose status sink records every bundle key as "<code> <key>=<value>" in statuses and then
 * runs onStatus, so a test can change the screen at the moment a status is sent. Listeners on the
 * app's own buttons record their taps in clicks. Tests assert on those two lists, on screenshot
 * files read back from IMG_PATH, and on elapsed SystemClock uptime.
 */
package com.baidu.mtc.mtcuiautomatorsdk;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.support.test.uiautomator.SearchCondition;
import android.support.test.uiautomator.UiDevice;
import android.support.test.uiautomator.UiObject;
import android.support.test.uiautomator.UiObjectNotFoundException;
import android.support.test.uiautomator.UiSelector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class MTCUiAutomatorHelperTest {

    /**
     * One entry per key of each status bundle; e.g. code 200 with key "sweeper" gives "200
     * sweeper=... exists".
     */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Only listeners on the layout's own buttons add here, never popup buttons, so an empty list
     * proves the helper did not tap the app itself.
     */
    private final List<String> clicks = new ArrayList<>();
    private Activity activity;
    private LinearLayout layout;
    private UiDevice device;
    private MTCUiAutomatorHelper helper;
    /** Runs on each status, as a popup may close on its own between its check and its click. */
    private Runnable onStatus = () -> { };

    @Before
    public void setUp() {
        Instrumentation instrumentation = ActivityThread.currentActivityThread().getInstrumentation();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(layout);
        // "Next" reveals "Done", as a step of the app under test leads to the next screen.
        addButton("Next").setOnClickListener(v -> {
            clicks.add("Next");
            addText("Done");
        });
        device = UiDevice.getInstance(instrumentation);
        // Stands in for the runner's status channel: values are read back with getString, and
        // onStatus runs once the whole bundle is recorded.
        helper = new MTCUiAutomatorHelper(device, instrumentation, (code, bundle) -> {
            for (String key : bundle.keySet()) {
                statuses.add(code + " " + key + "=" + bundle.getString(key));
            }
            onStatus.run();
        }, activity.getPackageName());
        // Lets the activity's setup and first layout settle before any test looks for views.
        instrumentation.waitForIdleSync();
    }

    @Test
    public void constructorPointsImagePathAtExternalStorage() {
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/mtc_screenshots",
                MTCUiAutomatorHelper.IMG_PATH);
    }

    @Test
    public void waitForPackageAnswersAtOnceWhenInFrontAndFalseAfterTheWait() {
        // The package is already in front, so the expected answer is true with no uptime passing;
        // the unknown package gives false only after the full 3000 ms.
        long start = SystemClock.uptimeMillis();
        assertTrue(helper.waitForPackage(activity.getPackageName(), 5000));
        assertEquals(start, SystemClock.uptimeMillis());

        assertFalse(helper.waitForPackage("com.example.other", 3000));
        assertTrue(SystemClock.uptimeMillis() - start >= 3000);
    }

    @Test
    public void sweepTapsPopupOfAnotherPackageOnlyWhileTheAppIsNotInFront() {
        String allow = activity.getString(R.string.sweep_0);
        // A control of the app with the sweeper's text: the first sweep runs while the app's
        // window is topmost and must neither tap it nor report anything.
        addButton(allow).setOnClickListener(v -> clicks.add("app"));
        helper.sweep();
        assertEquals(List.of(), clicks);
        assertEquals(List.of(), statuses);

        // The popup's button text only starts with the sweeper text, yet the test expects it
        // tapped, and its window is topmost and reports another package.
        Dialog popup = showPopup("com.android.permissioncontroller", allow + "本次使用");
        helper.sweep();

        assertFalse(popup.isShowing());
        assertEquals(List.of(), clicks);
        // The status names the sweeper text, not the popup's full button text.
        assertEquals(List.of("200 sweeper=" + allow + " exists"), statuses);
    }

    @Test
    public void customSweeperIsTappedDuringFindAndNullIsDropped() throws Exception {
        addButton("关闭广告").setOnClickListener(v -> {
            layout.removeView(v);
            addText("Done");
        });
        helper.addCustomSweeper(null);
        helper.addCustomSweeper(new UiSelector().text("关闭广告"));

        // find with false still sweeps while Done is missing: the custom button is tapped, removes
        // itself and adds Done, which the next look finds.
        assertTrue(helper.find(new UiSelector().text("Done"), false).exists());
        // Only one status, so the null sweeper neither reports nor fails.
        assertEquals(List.of("200 sweeper=custom popup : UiSelector[TEXT=关闭广告] exists"), statuses);
    }

    @Test
    public void aPopupThatClosesBeforeItsClickDoesNotStopTheRestOfTheRound() throws Exception {
        Dialog vanishing = showPopup("com.android.permissioncontroller", activity.getString(R.string.sweep_0));
        Dialog popup = showPopup("com.android.systemui", activity.getString(R.string.sweep_2));
        // Every status dismisses the first popup, so it is gone after being reported and before
        // its click; the second popup must still be tapped in that round.
        onStatus = vanishing::dismiss;
        long start = SystemClock.uptimeMillis();
        helper.sweep();
        assertFalse(popup.isShowing());
        // Both were handled in the first of the 500 ms rounds.
        assertTrue(SystemClock.uptimeMillis() - start < 1000);

        View gone = addButton("稍后");
        addButton("关闭广告").setOnClickListener(v -> addText("Done"));
        helper.addCustomSweeper(new UiSelector().text("稍后"));
        helper.addCustomSweeper(new UiSelector().text("关闭广告"));
        // The first custom button is removed as soon as its status is sent, so its click finds
        // nothing and the second sweeper must still be tried.
        onStatus = () -> layout.removeView(gone);
        start = SystemClock.uptimeMillis();
        assertTrue(helper.find(new UiSelector().text("Done"), false).exists());
        // Found after find's first second and one round of sweeping with its one-second pause.
        assertTrue(SystemClock.uptimeMillis() - start < 3000);
    }

    @Test
    public void swipeTurnsFractionsIntoPixelsThatReachTheScreen() {
        List<MotionEvent> events = new ArrayList<>();
        layout.setOnTouchListener((v, event) -> events.add(MotionEvent.obtain(event)));

        helper.swipe(0.1, 0.5, 0.9, 0.33, 4);

        int width = device.getDisplayWidth();
        int height = device.getDisplayHeight();
        // One down, four moves (one per step) and one up.
        assertEquals(6, events.size());
        MotionEvent down = events.get(0);
        MotionEvent up = events.get(5);
        assertEquals(MotionEvent.ACTION_DOWN, down.getActionMasked());
        // Expected pixels truncate as an int cast does; a display 320 pixels wide would give 32
        // for 0.1.
        assertEquals((int) (width * 0.1), (int) down.getRawX());
        assertEquals((int) (height * 0.5), (int) down.getRawY());
        assertEquals(MotionEvent.ACTION_UP, up.getActionMasked());
        assertEquals((int) (width * 0.9), (int) up.getRawX());
        assertEquals((int) (height * 0.33), (int) up.getRawY());
    }

    @Test
    public void findReturnsTheObjectOrOneThatDoesNotExist() throws Exception {
        // Next exists at once, and false turns the fallback off for Missing, so neither lookup
        // taps anything.
        assertTrue(helper.find(new UiSelector().text("Next")).exists());
        assertFalse(helper.find(new UiSelector().text("Missing"), false).exists());
        assertEquals(List.of(), clicks);
    }

    @Test
    public void findAfterAClickTapsTheLastFoundObjectAndLooksAgain() throws Exception {
        // Before anything was found, the fallback has nothing to tap.
        assertFalse(helper.find(new UiSelector().text("Done")).exists());
        assertTrue(helper.find(new UiSelector().text("Next")).exists());
        assertFalse(helper.find(new UiSelector().text("Done"), false).exists());
        assertEquals(List.of(), clicks);

        // The one-argument find taps Next, the last object found, when Done is missing, and the
        // Done that tap reveals is then found.
        assertTrue(helper.find(new UiSelector().text("Done")).exists());
        assertEquals(List.of("Next"), clicks);
    }

    @Test
    public void findAfterAnotherActionSkipsTheFallback() throws Exception {
        helper.find(new UiSelector().text("Next"), true, "SCROLL");

        // The previous find named SCROLL, not a click, so the missing Done is not followed by a
        // tap on Next.
        assertFalse(helper.find(new UiSelector().text("Done")).exists());
        assertEquals(List.of(), clicks);
    }

    @Test
    public void clickClicksTheControlOrAnswersFalse() throws Exception {
        // A missing control gives false rather than an exception.
        assertFalse(helper.click(new UiSelector().text("Missing")));
        assertTrue(helper.click(new UiSelector().text("Next")));
        assertEquals(List.of("Next"), clicks);
    }

    @Test
    public void logAndClickReportsDrawsThePointerAndClicks() throws Exception {
        UiSelector next = new UiSelector().text("Next");
        // Bounds are taken before the click so the pointer check knows where the tap landed.
        Rect bounds = device.findObject(next).getBounds();

        // Step 3 names both the status key and the file, Step-3 and Step-3.png; the description
        // follows "Milestone reached!" with no space.
        assertTrue(helper.logAndClick(next, 3, "next"));

        assertEquals(List.of("200 Step-3=Milestone reached!next"), statuses);
        assertEquals(List.of("Next"), clicks);
        Bitmap shot = decode("Step-3.png");
        assertEquals(Color.MAGENTA, shot.getPixel(bounds.centerX(), bounds.centerY()));
        // The mark covers the centre and the point 29 px left and 29 px down, but not 31 px to the
        // right; the white button background keeps that last check from matching by chance.
        assertEquals(Color.MAGENTA, shot.getPixel(bounds.centerX() - 29, bounds.centerY() + 29));
        assertTrue(Color.MAGENTA != shot.getPixel(bounds.centerX() + 31, bounds.centerY()));

        try {
            helper.logAndClick(new UiSelector().text("Missing"), 4, "no such control");
            fail();
        } catch (UiObjectNotFoundException e) {
            // The exception carries the caller's description as its message, not the selector.
            assertEquals("no such control", e.getMessage());
        }
    }

    @Test
    public void screenshotsAreWrittenAndReported() throws Exception {
        UiObject missing = device.findObject(new UiSelector().text("Missing"));
        helper.logAndScreenShot(1);
        helper.logAndScreenShot(2, " opened");
        // A UiObject that does not exist still yields a file and a status, just without a pointer.
        helper.logAndScreenShot(5, " without pointer", missing);
        helper.screenShot(6);
        helper.errorAndScreenShot(new Exception("boom"));

        // screenShot(6) writes Step-6.png but sends no status, while errorAndScreenShot reports
        // with code 500 under the key "exception".
        assertEquals(List.of("200 Step-1=Milestone reached!", "200 Step-2=Milestone reached! opened",
                "200 Step-5=Milestone reached! without pointer", "500 exception=boom"), statuses);
        for (String name : new String[]{"Step-1.png", "Step-2.png", "Step-5.png", "Step-6.png", "exception.png"}) {
            Bitmap shot = decode(name);
            // Every file holds a full-display image.
            assertEquals(device.getDisplayWidth(), shot.getWidth());
            assertEquals(device.getDisplayHeight(), shot.getHeight());
        }
    }

    @Test
    public void imageCommandsSendOnlyTheFieldsThatDifferFromDefaultsThenWait() throws Exception {
        long start = SystemClock.uptimeMillis();
        helper.setImageResolution(720, 1280);
        helper.clickImage("plain", "a.png");
        // One clickImage with the default timeout already takes at least 20 s of uptime.
        assertTrue(SystemClock.uptimeMillis() - start >= 20000);
        helper.clickImage("timeout", "a.png", 3);
        // A left edge of 0.1 differs from the default 0, so all four region edges are sent.
        helper.clickImage("region", "a.png", 0.1, 0, 1, 1);
        // Region 0,0,1,1 and timeout 10 are left out, so they match the defaults; only s=false is
        // sent.
        helper.clickImage("async", "a.png", 0, 0, 1, 1, 10, false);
        // Arguments in order: left, top, right, bottom, ox, oy, t, s, m, thr; s true is the
        // default and is omitted while the region goes out whole because its edges differ from
        // 0,0,1,1.
        helper.clickImage("all", "a.png", 0, 0.2, 0.5, 1, 0.3, 0.5, 5, true, "720x1280", 0.9);

        assertEquals(List.of(
                "200 WAIT_FOR_LEONA-set_resolution={\"f\":\"resolution\",\"w\":720,\"h\":1280}",
                "200 WAIT_FOR_LEONA-plain={\"f\":\"click_image\",\"i\":\"a.png\"}",
                "200 WAIT_FOR_LEONA-timeout={\"f\":\"click_image\",\"i\":\"a.png\",\"t\":3}",
                "200 WAIT_FOR_LEONA-region={\"f\":\"click_image\",\"i\":\"a.png\",\"lr\":0.1,\"tr\":0,\"rr\":1,\"br\":1}",
                "200 WAIT_FOR_LEONA-async={\"f\":\"click_image\",\"i\":\"a.png\",\"s\":false}",
                "200 WAIT_FOR_LEONA-all={\"f\":\"click_image\",\"i\":\"a.png\",\"lr\":0,\"tr\":0.2,\"rr\":0.5,\"br\":1,"
                        + "\"ox\":0.3,\"oy\":0.5,\"t\":5,\"m\":\"720x1280\",\"thr\":0.9}"), statuses);
    }

    @Test
    public void logReportsKeyAndValue() {
        helper.log("key", "value");
        assertEquals(List.of("200 key=value"), statuses);
    }

    @Test
    public void waitGivesTheResultOnceItHoldsOrTheLastAtTimeout() {
        int[] calls = {0};
        assertEquals("ready", helper.wait(new SearchCondition<String>() {
            @Override
            public String apply(UiDevice device) {
                // null for the first two calls, so the third call's "ready" ends the wait.
                return ++calls[0] < 3 ? null : "ready";
            }
        }, 5000));
        assertEquals(3, calls[0]);

        // Next is never clicked, so Done never appears and the last result, false, is returned
        // after 1000 ms.
        assertFalse(helper.wait(new SearchCondition<Boolean>() {
            @Override
            public Boolean apply(UiDevice device) {
                return device.findObject(new UiSelector().text("Done")).exists();
            }
        }, 1000));
    }

    private Button addButton(String text) {
        Button button = new Button(activity);
        button.setText(text);
        // White keeps any pixel of the button that is not covered by the pointer distinct from the
        // magenta mark.
        button.setBackgroundColor(Color.WHITE);
        layout.addView(button);
        return button;
    }

    private void addText(String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        layout.addView(view);
    }

    /** A popup owned by another package, as a permission prompt is, dismissed by its one button. */
    private Dialog showPopup(String packageName, String buttonText) {
        // Overriding getPackageName makes this popup's root view report the given package, which
        // is what the topmost-window package check reads.
        Dialog popup = new Dialog(new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        });
        Button button = new Button(popup.getContext());
        button.setText(buttonText);
        button.setOnClickListener(v -> popup.dismiss());
        popup.setContentView(button);
        popup.show();
        return popup;
    }

    private Bitmap decode(String name) {
        File file = new File(MTCUiAutomatorHelper.IMG_PATH, name);
        // The file name is the failure message, so a missing or empty screenshot names itself.
        assertTrue(name, file.length() > 0);
        return BitmapFactory.decodeFile(file.getPath());
    }
}
