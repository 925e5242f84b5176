/*
 * Clears dialogs that block a test by clicking elements on screen. waitForPackage runs before most
 * helper actions: it clicks any element whose text starts with a loaded sweep text until the
 * target package comes to the foreground. sweep clicks elements matching selectors that callers
 * added and runs between lookup retries. Each click is reported through the shared StatusReporter
 * under the key sweeper, and the text lists are read from string resources once, in the
 * constructor.
 */
package com.baidu.mtc.mtcuiautomatorsdk;

import android.app.Instrumentation;
import android.content.Context;
import android.os.SystemClock;
import android.support.test.uiautomator.UiDevice;
import android.support.test.uiautomator.UiObject;
import android.support.test.uiautomator.UiObjectNotFoundException;
import android.support.test.uiautomator.UiSelector;

import java.util.ArrayList;
import java.util.List;

class PopupSweeper {
    private UiDevice device;
    private StatusReporter reporter;
    private Instrumentation instrumentation;
    /**
     * Left empty when there is no instrumentation context; the package wait then only sleeps and
     * checks again.
     */
    private List<String> sweepTexts;
    private List<UiSelector> customSelectors;
    private List<String> installTexts;

    PopupSweeper(UiDevice device, StatusReporter reporter, Instrumentation instrumentation) {
        this.device = device;
        this.reporter = reporter;
        this.instrumentation = instrumentation;
        this.customSelectors = new ArrayList<UiSelector>();

        loadSweepTexts();
        loadInstallTexts();
    }

    void addCustomSelector(UiSelector sele) {
        if (sele != null) {
            this.customSelectors.add(sele);
        }
    }

    /**
     * Checks up to nine times: once before the loop and once after each of at most eight rounds of
     * clicks plus a 500 ms sleep. That comes to about 4 seconds plus click time if the package
     * never shows. Nothing is returned, so callers go on whether or not the package reached the
     * front.
     */
    public void waitForPackage(String deviceModel, String packageName) {
        boolean result = PackageChecker.isCurrentPackage(device, packageName);

        int reCheckTime = 0;

        // The post-increment passes for counts 0 through 7, giving eight rounds.
        while (!result && reCheckTime++ < 8) {  //8  * 500ms
            clickSweepTexts();
            SystemClock.sleep(500);
            result = PackageChecker.isCurrentPackage(device, packageName);
        }
    }

    private void loadSweepTexts() {
        this.sweepTexts = new ArrayList<String>();
        // Keeps an empty list rather than null so the loop in clickSweepTexts runs zero times.
        if (this.instrumentation == null || this.instrumentation.getContext() == null) {
            return;
        }

        Context context = this.instrumentation.getContext();
        this.sweepTexts.add(context.getResources().getString(R.string.sweep_0));
        this.sweepTexts.add(context.getResources().getString(R.string.sweep_1));
        this.sweepTexts.add(context.getResources().getString(R.string.sweep_2));
        this.sweepTexts.add(context.getResources().getString(R.string.sweep_3));
        this.sweepTexts.add(context.getResources().getString(R.string.sweep_4));
        this.sweepTexts.add(context.getResources().getString(R.string.sweep_5));
        this.sweepTexts.add(context.getResources().getString(R.string.sweep_6));
        this.sweepTexts.add(context.getResources().getString(R.string.sweep_7));
        this.sweepTexts.add(context.getResources().getString(R.string.sweep_8));
        this.sweepTexts.add(context.getResources().getString(R.string.sweep_9));
        this.sweepTexts.add(context.getResources().getString(R.string.sweep_10));
        this.sweepTexts.add(context.getResources().getString(R.string.sweep_11));
        this.sweepTexts.add(context.getResources().getString(R.string.sweep_12));

    }

    private void loadInstallTexts() {
        this.installTexts = new ArrayList<String>();
        if (this.instrumentation == null || this.instrumentation.getContext() == null) {
            return;
        }

        Context context = this.instrumentation.getContext();
        this.installTexts.add(context.getResources().getString(R.string.install_0));
        this.installTexts.add(context.getResources().getString(R.string.install_1));
        this.installTexts.add(context.getResources().getString(R.string.install_2));
        this.installTexts.add(context.getResources().getString(R.string.install_3));
        this.installTexts.add(context.getResources().getString(R.string.install_4));
        this.installTexts.add(context.getResources().getString(R.string.install_5));
        this.installTexts.add(context.getResources().getString(R.string.install_6));
        this.installTexts.add(context.getResources().getString(R.string.install_7));
        this.installTexts.add(context.getResources().getString(R.string.install_8));
        this.installTexts.add(context.getResources().getString(R.string.install_9));
        this.installTexts.add(context.getResources().getString(R.string.install_10));
        this.installTexts.add(context.getResources().getString(R.string.install_11));
        this.installTexts.add(context.getResources().getString(R.string.install_12));
    }

    /**
     * Clicks only the custom selectors; with none added it does nothing.
     */
    public void sweep() {
        clickCustomSelectors();
    }

    private void clickSweepTexts() {
        for (String sweepText : sweepTexts) {
            try {
                // textStartsWith also matches labels with extra trailing text; each text clicks at
                // most one element per round.
                UiObject clickable = device.findObject(new UiSelector().textStartsWith(sweepText));
                if (clickable != null && clickable.exists()) {
                    reporter.reportStatus("sweeper", sweepText + " exists", 200);
                    clickable.click();
                    // A short pause after each click before the next text is tried.
                    SystemClock.sleep(100);
                }
            } catch (UiObjectNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void clickCustomSelectors() {
        for (UiSelector selector : customSelectors) {
            try {
                UiObject popup = device.findObject(selector);
                if (popup != null && popup.exists()) {
                    reporter.reportStatus("sweeper", "custom popup : " + selector.toString() + " exists", 200);
                    popup.click();
                    SystemClock.sleep(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
