/*
 * Drives a UiAutomator device for test scripts: finding elements with retries, clicking,
 * proportional swipes, screenshots and status messages. Most public actions first call the
 * PopupSweeper's waitForPackage, which clicks known dialog texts until the target package is in
 * the foreground. Element lookups go through findObjectWithRetry, which clicks custom popup
 * selectors between attempts. find remembers the last selector that matched and the action given
 * with it, so a later failed lookup can click that element again before retrying. Status lines go
 * through StatusReporter, screenshots go under IMG_PATH, and image clicks are sent as compact JSON
 * in a status followed by a sleep.
 */
package com.baidu.mtc.mtcuiautomatorsdk;

import android.app.Instrumentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.support.test.uiautomator.IAutomationSupport;
import android.support.test.uiautomator.SearchCondition;
import android.support.test.uiautomator.UiDevice;
import android.support.test.uiautomator.UiObject;
import android.support.test.uiautomator.UiObjectNotFoundException;
import android.support.test.uiautomator.UiSelector;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public class MTCUiAutomatorHelper {

    private static final String TAG = MTCUiAutomatorHelper.class.getSimpleName();

    private int currentLevel = initialLevel;
    /**
     * Bounds the loop in findObjectWithRetry, where each retry adds one sweep and a one-second
     * sleep, so a missing element costs about 10 seconds per lookup.
     */
    private int maxRetries = 10; //无论多少次检测，retry次数一定是10次

    private static int initialLevel = 1;
    private static int fallbackLevel = 2;

    private UiSelector lastSelector;
    /**
     * Set only when find succeeds and null until then; a null here makes findObjectWithRetry
     * return null at once, so the failover loop clicks nothing.
     */
    private UiSelector lastFoundSelector;// 最新成功的找到了的selector

    /**
     * The failover in find runs only while this equals "CLICK" exactly, because equals is
     * case-sensitive; it is replaced by the action of each successful find.
     */
    private String lastAction = "CLICK";// 最后的行为 CLICK SCROLL

    private UiDevice device;
    private Instrumentation instrumentation;
    private IAutomationSupport automationSupport;
    private StatusReporter reporter;
    private PopupSweeper sweeper;
    private String deviceModel;
    private String packageName;


    /**
     * Static, so it is shared by every helper instance; each constructor overwrites it with the
     * external storage directory plus mtc_screenshots, and this literal remains only if that
     * lookup throws.
     */
    public static String IMG_PATH = "/storage/emulated/legacy/mtc_screenshots";

    /**
     * 构造函数
     *
     * @param device
     */
    public MTCUiAutomatorHelper(UiDevice device, Instrumentation instrumentation, IAutomationSupport automationSupport, String packageName) {
        this.device = device;
        this.instrumentation = instrumentation;
        this.automationSupport = automationSupport;
        this.packageName = packageName;
        this.deviceModel = Build.MODEL;
        // The reporter is built first because the sweeper is handed it and reports each popup it
        // clicks through it.
        reporter = new StatusReporter(instrumentation, automationSupport);
        sweeper = new PopupSweeper(device, reporter, instrumentation);

        instrumentation.getContext().getResources().getString(R.string.app_name);

        //默认是SD卡，如果获取不了保持默认路径
        initImagePath();
        // The path is logged between *#* markers under the mtc_screenshot_path tag, here and again
        // before every screenshot.
        logImagePath();
    }


    /**
     * Polls the foreground package once per second until it equals packageName or waitTime
     * milliseconds of uptime have passed, clicking nothing meanwhile. A null current package
     * counts as a mismatch, and with waitTime 0 only the first check runs; the last sleep can
     * overshoot the limit by up to a second.
     */
    public boolean waitForPackage(String packageName, int waitTime) {
        long time = SystemClock.uptimeMillis();
        String pkg = device.getCurrentPackageName();
        Log.i(TAG, "by test current package is:" + pkg);
        boolean result = pkg != null && pkg.equals(packageName);
        while (!result && SystemClock.uptimeMillis() - time < waitTime) {
            SystemClock.sleep(1000);
            pkg = device.getCurrentPackageName();
            Log.i(TAG, "by test current package is:" + pkg);
            result = pkg != null && pkg.equals(packageName);
        }
        return result;
    }

    /**
     * 这里写入的是对测试生效的sweeper,monkey的不能写这里
     * 添加不同机型特有的处理逻辑
     *
     * @param selector
     */
    public void addCustomSweeper(UiSelector selector) {
        // Custom selectors are clicked only between retries in findObjectWithRetry, not during the
        // package wait, which uses the fixed sweep texts; a null selector is dropped.
        sweeper.addCustomSelector(selector);
    }

    /**
     * 滑动屏幕，使用相对屏幕尺寸的比例进行滑动，使不同分辨率设备都能一致
     *
     * @param fromX
     * @param fromY
     * @param toX
     * @param toY
     * @param steps
     */
    public void swipe(double fromX, double fromY, double toX, double toY, int steps) {
        sweeper.waitForPackage(this.deviceModel, this.packageName);
        int deviceX = device.getDisplayWidth();
        int deviceY = device.getDisplayHeight();

        // Arguments are fractions of the display, for example on a 1080x1920 screen fromX 0.5 and
        // fromY 0.8 become (540, 1536); the casts below truncate toward zero.
        fromX = deviceX * fromX;
        fromY = deviceY * fromY;
        toX = deviceX * toX;
        toY = deviceY * toY;
        device.swipe((int) fromX, (int) fromY, (int) toX, (int) toY, steps);//滑动
    }

    /**
     * 执行主动扫描
     */
    public void sweep() {
        // Only runs the package wait with the sweep texts; the custom selectors are not clicked
        // here.
        sweeper.waitForPackage(this.deviceModel, this.packageName);
    }

    /**
     * 查找对象，并给对象设定所属行为
     *
     * @param selector
     * @param autoFailover
     * @param action
     * @return
     */
    public UiObject find(UiSelector selector, boolean autoFailover, String action) throws UiObjectNotFoundException {

        lastSelector = selector;
        currentLevel = initialLevel;

        sweeper.waitForPackage(this.deviceModel, this.packageName); //-- package check

        // 等待1秒，不然找不到
        SystemClock.sleep(1000);

        // Can block about 10 seconds when the element never appears, on top of the 1-second sleep
        // above.
        UiObject object = findObjectWithRetry(selector);

        // 最后行为为点击时
        if (autoFailover && lastAction.equals("CLICK") && (object == null || !object.exists())) {
            // The post-decrement test passes for 2 and 1 and stops at 0, so at most two rounds
            // run.
            int backPressTime = 2;
            while (backPressTime-- > 0) {
                UiObject lastFound = findObjectWithRetry(lastFoundSelector);
                // 找到上一次成功执行的对象并点击，再重新查找目标对象
                if (lastFound != null && lastFound.exists()) {
                    lastFound.click();
                    SystemClock.sleep(3000);
                    object = findObjectWithRetry(selector);
                    if (object != null && object.exists()) {
                        break;
                    }
                }
            }
        }

        // Only a successful lookup updates the remembered selector and action, so after a failure
        // the next failover still goes back to the last element that was found. The returned
        // object may be non-null yet not exist, so callers check exists.
        if(object != null && object.exists()){
            lastFoundSelector = selector;
            lastAction = action;
        }

        return object;
    }

    /**
     * 寻找对象,自动fallback提高稳定性
     *
     * @param selector
     * @return
     */
    public UiObject find(UiSelector selector) throws UiObjectNotFoundException {
        // Defaults to failover on and the CLICK action.
        return find(selector, true, "CLICK");
    }

    /**
     * 寻找对象，支持指定是否fallback
     *
     * @param selector
     * @param fallback
     * @return
     */
    public UiObject find(UiSelector selector, boolean fallback) throws UiObjectNotFoundException {
        return find(selector, fallback, "CLICK");
    }

    /**
     * 查找并点击控件。
     * 查找不到会自动fallback
     * 无法点击时，返回false
     *
     * @param selector
     * @return
     */
    public boolean click(UiSelector selector) throws UiObjectNotFoundException {
        // Returns false instead of throwing when the element is not found; obj.click can still
        // throw UiObjectNotFoundException if the element vanishes between the check and the click.
        boolean clicked = false;
        UiObject obj = find(selector);
        if (obj != null && obj.exists()) {
            obj.click();
            clicked = true;
        }
        return clicked;
    }

//    ========================截图功能=============================


    /**
     * 默认点击按钮的截图
     *
     * @param num
     */
    public void logAndScreenShot(int num) {
        logAndCapture(num, false, "", null);
    }

    /**
     * 默认点击按钮的截图
     *
     * @param num
     * @param msg
     */
    public void logAndScreenShot(int num, String msg) {
        logAndCapture(num, false, msg, null);
    }

    /**
     * 默认点击按钮的截图
     *
     * @param num
     * @param msg
     * @param element
     */
    public void logAndScreenShot(int num, String msg, UiObject element) throws UiObjectNotFoundException {
        // The pointer position is the centre of the element's bounds; a missing element still
        // produces a screenshot, just without the pointer.
        if (element == null || !element.exists()) { // 没有这个element时，截图不绘制点击位置
            logAndCapture(num, false, msg, null);
        } else {
            logAndCapture(num, false, msg, new Point(element.getBounds().centerX(), element.getBounds().centerY()));
        }
    }

    /**
     * 异常截图
     *
     * @param e
     */
    public void errorAndScreenShot(Exception e) {
        // Always written as exception.png with status 500, so each error screenshot replaces the
        // one before.
        logAndCapture(-1, true, e.getMessage(), null);
    }

    /**
     * 给测试用例使用，截图的一般方法，不加bitmap的pointer信息
     *
     * @param num
     */
    public void screenShot(int num) {
        // Sends no status and draws no pointer, but uses the same Step-N.png name as
        // logAndScreenShot, so the two overwrite each other for the same num.
        String screenMsg = "Step-" + num;
        String path = screenMsg + ".png";
        File file = new File(IMG_PATH + "/" + path);
        captureScreenshot(file);
    }

    /**
     * Lets the IOException from writing the file propagate without a throws clause.
     */
    @SneakyThrows
    private void logAndCapture(int num, boolean error, String msg, Point point) {
        String screenMsg;
        // Steps report status 200 and use the file name Step-num; errors report 500 and always use
        // exception.png.
        if (!error) {
            screenMsg = "Step-" + num;
            reporter.reportStatus(screenMsg, "Milestone reached!" + msg, 200);
        } else {
            screenMsg = "exception";
            reporter.reportStatus(screenMsg, msg, 500);
        }

        String path = screenMsg + ".png";
        File file = new File(IMG_PATH + "/" + path);
        boolean success = captureScreenshot(file);

        //截图成功且有点击位置时才绘制指针
        if (success && point != null) {
            // The PNG just saved is read back, the pointer is drawn onto a copy, and the result is
            // written over the same file.
            Bitmap screenBitmap = BitmapFactory.decodeFile(IMG_PATH + "/" + path);

            Bitmap b = drawPointer(screenBitmap, point);
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 0, bas);
            byte[] bytes = bas.toByteArray();
            FileOutputStream output = new FileOutputStream(file);
            output.write(bytes);
            output.flush();
            output.close();
        }
    }

    /**
     * 根据selector点击,并对点击动作进行截图等等操作
     *
     * @param sele
     * @param step
     * @param tag
     * @return
     */
    public boolean logAndClick(UiSelector sele, int step, String tag) throws UiObjectNotFoundException {
        boolean result = false;
        UiObject element = find(sele);
        // The screenshot is taken before the click so the pointer marks where the click will land.
        // A missing element throws with tag as its message, so the only value ever returned is
        // true.
        if (element != null && element.exists()) {
            logAndScreenShot(step, tag, element);
            element.click();
            result = true;
        } else {
            throw new UiObjectNotFoundException(tag);
        }
        return result;
    }

    /**
     * 图片扫描时指定基准图分辨率
     *
     * @param width
     * @param height
     */
    public void setImageResolution(int width, int height) throws JSONException {

        // Sends {"f":"resolution","w":...,"h":...} under the key WAIT_FOR_LEONA-set_resolution,
        // then sleeps 10 seconds.
        JSONObject obj = new JSONObject();
        obj.put("f", "resolution");
        obj.put("w", width);
        obj.put("h", height);
        String tag = obj.toString();
        logAndWaitDefault("set_resolution", tag);
    }

    /**
     * @param errorTag id 没有name的sdk希望用户一定要给
     * @param image    要点击的图片名
     */
    public void clickImage(String errorTag, String image) throws JSONException {
        clickImage(errorTag, image, 10);
    }

    /**
     * @param errorTag id 没有name的sdk希望用户一定要给
     * @param image    要点击的图片名
     * @param timeout  图片查找超时时间，默认10秒
     */
    public void clickImage(String errorTag, String image, int timeout) throws JSONException {
        // The region 0, 0, 1, 1 covers the whole screen.
        clickImage(errorTag, image, 0, 0, 1, 1,
                timeout, true);
    }

    /**
     * @param errorTag id 没有name的sdk希望用户一定要给
     * @param image    要点击的图片名
     * @param left     图片扫描左值
     * @param top      图片扫描上值
     * @param right    图片扫描右值
     * @param bottom   图片扫描底边
     */
    public void clickImage(String errorTag, String image, double left, double top, double right, double bottom) throws JSONException {
        clickImage(errorTag, image, left, top, right, bottom, 10, true);
    }

    /**
     * @param errorTag id 没有name的sdk希望用户一定要给
     * @param image    要点击的图片名
     * @param left     图片扫描左值
     * @param top      图片扫描上值
     * @param right    图片扫描右值
     * @param bottom   图片扫描底边
     * @param timeout  图片查找超时时间，默认10秒
     * @param sync     图片查找是否同步，默认为同步
     */
    public void clickImage(String errorTag, String image, double left, double top, double right, double bottom,
                           int timeout, boolean sync) throws JSONException {
        // Defaults to tapping the image centre (0.5, 0.5), mode auto and match threshold 0.8.
        clickImage(errorTag, image, left, top, right, bottom, 0.5, 0.5, timeout, sync, "auto", 0.8);
    }

    /**
     * @param errorTag id 没有name的sdk希望用户一定要给
     * @param image    要点击的图片名
     * @param left     图片扫描左值
     * @param top      图片扫描上值
     * @param right    图片扫描右值
     * @param bottom   图片扫描底边
     * @param ox       点击位置占图片的相对宽度
     * @param oy       点击位置占图片的相对高度
     * @param timeout  图片查找超时时间，默认10秒
     * @param sync     图片查找是否同步，默认为同步
     * @param mode     指定扫描图片时的分辨率
     * @param thr      图片匹配阈值，不到阈值不会认为是同一张图片，取值为 0.0 - 1.0
     */
    public void clickImage(String errorTag, String image,
                           double left, double top, double right, double bottom,
                           double ox, double oy,
                           int timeout, boolean sync,
                           String mode, double thr) throws JSONException {
        // Fields equal to their defaults are left out. For example, clickImage(tag, "btn.png")
        // sends only {"f":"click_image","i":"btn.png"} under WAIT_FOR_LEONA- plus tag, then sleeps
        // 10 seconds.
        JSONObject obj = new JSONObject();
        obj.put("f", "click_image");
        obj.put("i", image);
        // The four region bounds are sent together whenever any one differs from the full screen.
        if (!(left == 0 && top == 0 && right == 1 && bottom == 1)) {
            obj.put("lr", left);
            obj.put("tr", top);
            obj.put("rr", right);
            obj.put("br", bottom);
        }
        if (!(ox == 0.5 && oy == 0.5)) {
            obj.put("ox", ox);
            obj.put("oy", oy);
        }
        if (timeout != 10) {
            obj.put("t", timeout);
        }
        if (!sync) {
            obj.put("s", false);
        }
        if (!mode.equals("auto")) {
            obj.put("m", mode);
        }
        // Exact double comparison; a literal 0.8 passed in matches and is omitted.
        if (thr != 0.8) {
            obj.put("thr", thr);
        }
        String tag = obj.toString();
        // The sleep equals the timeout and happens whether or not the image is found, so a timeout
        // of 30 blocks for 30 seconds.
        logAndWait(errorTag, tag, timeout);
    }

    /***
     * 日志记录后，使用默认的10秒等待。
     *
     * @param key
     * @param value
     */
    private void logAndWaitDefault(String key, String value) {
        logAndWait(key, value, 10);
    }

    /***
     * 日志记录后，直接等待一段时间。
     *
     * @param value 内容
     */
    private void logAndWait(String key, String value, int sec) {
        // The "WAIT_FOR_LEONA-" prefix plus the key forms the status key. The sleep gives
        // whatever consumes the status time to act.
        log("WAIT_FOR_LEONA-" + key, value);
        SystemClock.sleep(sec * 1000);
    }

    /**
     * 日志记录。
     *
     * @param key
     * @param value
     */
    public void log(String key, String value) {
        // Each message is a single key/value pair with status 200.
        reporter.reportStatus(key, value, 200);
    }

    // 查找对象，找不到时点掉自定义弹窗后等待1秒再检查，最多重试maxRetries次
    private UiObject findObjectWithRetry(UiSelector selector) {
        // Reached with null when find fails over before any earlier find has succeeded.
        if (selector == null) {
            return null;
        }
        // The UiObject is created once; each exists call queries the screen again, so the same
        // object can start to exist after a sweep.
        UiObject obj = device.findObject(selector);
        int retryTime = 0;
        // An element that shows up after about 3 seconds is returned on the fourth check; one that
        // never appears costs 10 sweeps and 10 seconds, and the object is returned non-null but
        // not existing.
        while (retryTime < maxRetries) {
            if (obj != null && obj.exists()) {
                return obj;
            }
            sweeper.sweep();
            retryTime++;
            SystemClock.sleep(1000);
        }
        return obj;
    }

    private boolean captureScreenshot(File file) {

        logImagePath();
        File imageDir = new File(IMG_PATH);
        if (!imageDir.exists()) {// 如果不存在，创建文件夹
            // mkdir creates only the last directory, so the parent must already exist.
            imageDir.mkdir();
        }
        boolean success = false;
        device.waitForIdle(2000); // 防抖，系统2秒动画过程中，截图多半是照不完全的
        int retryTime = 0;
        // At most three takeScreenshot attempts; false is returned only if all three fail.
        while (!success && (retryTime++) < 3) {// 最多尝试三次
            success = device.takeScreenshot(file);
        }
        return success;
    }

    /**
     * 等待直至条件满足。
     *
     * @param condition
     * @param timeout
     * @return
     */
    public <R> R wait(SearchCondition<R> condition, long timeout) {
        // The result is whatever device.wait returns for the condition once the timeout ends or
        // the condition is met.
        sweeper.waitForPackage(this.deviceModel, this.packageName);

        return device.wait(condition, timeout);
    }

    /**
     * 将图片目录设为外部存储下的mtc_screenshots
     */
    private void initImagePath() {
        // Any exception is swallowed, so IMG_PATH keeps whatever value it held before.
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            path += File.separator + "mtc_screenshots";
            IMG_PATH = path;
        } catch (Exception e) {
        }
    }

    private void logImagePath() {
        Log.i("mtc_screenshot_path", "*#*" + IMG_PATH + "*#*");
    }

    private Bitmap drawPointer(Bitmap bitmap, Point point) {
        // Copies the screenshot onto a new bitmap of the same size and config, then draws the
        // pointer drawable with its top-left 30 px up and left of the click. For example, a click
        // at (540, 960) draws it at (510, 930).
        Bitmap target = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        if (target != null) {
            Context context = instrumentation.getContext();
            //在画布上画图
            Canvas canvas = new Canvas(target);
            canvas.drawBitmap(bitmap, 0, 0, null);
            //在点击位置绘制指针
            canvas.drawBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.pointer),
                    point.x - 30, point.y - 30, null);
        }
        return target;
    }
}
