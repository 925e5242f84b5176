/*
 * Prints, without asserting, what each helper call answers on a screen of two buttons covered by a
 * popup whose window reports another package. The status channel prints every bundle key, and the
 * run ends by listing the files in IMG_PATH with their sizes.
 */
package com.baidu.mtc.mtcuiautomatorsdk.example;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContextWrapper;
import android.support.test.uiautomator.IAutomationSupport;
import android.support.test.uiautomator.SearchCondition;
import android.support.test.uiautomator.UiDevice;
import android.support.test.uiautomator.UiSelector;
import android.widget.Button;
import android.widget.LinearLayout;

import com.baidu.mtc.mtcuiautomatorsdk.MTCUiAutomatorHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * A UI test as a user writes one: the runner's part (a screen, the device, the status channel) is
 * done here under Robolectric, then the helper's jobs are called in order.
 * Run it with: mvn -B test -Dtest=HelperExample
 */
@RunWith(RobolectricTestRunner.class)
public class HelperExample {

    @Test
    public void run() throws Exception {
        // The app under test: a screen with two buttons.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout screen = new LinearLayout(app);
        screen.setOrientation(LinearLayout.VERTICAL);
        Button login = new Button(app);
        login.setText("登录");
        Button settings = new Button(app);
        settings.setText("设置");
        screen.addView(login);
        screen.addView(settings);
        app.setContentView(screen);

        // A system popup over it, owned by another package, as a permission prompt is.
        Dialog permission = new Dialog(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.android.permissioncontroller";
            }
        });
        Button allow = new Button(permission.getContext());
        allow.setText("允许");
        allow.setOnClickListener(v -> permission.dismiss());
        permission.setContentView(allow);
        permission.show();

        Instrumentation instrumentation = ActivityThread.currentActivityThread().getInstrumentation();
        UiDevice device = UiDevice.getInstance(instrumentation);
        // Values are read with get, so a status of any type prints.
        IAutomationSupport automationSupport = (code, status) -> {
            for (String key : status.keySet()) {
                System.out.println("status " + code + ": " + key + "=" + status.get(key));
            }
        };
        MTCUiAutomatorHelper helper = new MTCUiAutomatorHelper(device, instrumentation, automationSupport,
                app.getPackageName());

        // The first check runs while the popup is on top; the second, after sweep, shows whether
        // the sweep cleared it.
        System.out.println("app in front: " + helper.waitForPackage(app.getPackageName(), 3000));
        helper.sweep();
        System.out.println("app in front after sweep: " + helper.waitForPackage(app.getPackageName(), 3000));
        System.out.println("found 登录: " + helper.find(new UiSelector().text("登录")).exists());
        System.out.println("clicked 设置: " + helper.click(new UiSelector().text("设置")));
        // Step 1 writes Step-1.png and sends a status whose value ends with the given text.
        helper.logAndClick(new UiSelector().text("登录"), 1, " 登录");
        // Swipes the screen's middle column from 80% to 20% of the height in 10 steps.
        helper.swipe(0.5, 0.8, 0.5, 0.2, 10);
        helper.logAndScreenShot(2, " 滑动之后");
        helper.screenShot(3);
        // The resolution command and the image click are each sent as a status, and each is
        // followed by a wait, so this part takes most of the run's time.
        helper.setImageResolution(1080, 1920);
        helper.clickImage("logo", "logo.png", 0, 0, 1, 0.5);
        helper.log("result", "pass");
        System.out.println("wait: " + helper.wait(new SearchCondition<Boolean>() {
            @Override
            public Boolean apply(UiDevice device) {
                return device.findObject(new UiSelector().text("设置")).exists();
            }
        }, 1000));
        helper.errorAndScreenShot(new Exception("示例异常"));

        System.out.println("IMG_PATH: " + MTCUiAutomatorHelper.IMG_PATH);
        // Among the files: Step-1, Step-2 and Step-3 images from the calls above and the exception
        // image.
        for (File file : new File(MTCUiAutomatorHelper.IMG_PATH).listFiles()) {
            System.out.println("  " + file.getName() + " " + file.length() + " bytes");
        }
    }
}
