/*
 * Robolectric run that walks the app screen by screen. open and close keep a stack of activity
 * controllers, plus a matching list of the intents and request codes that started them, and drive
 * each lifecycle in the order a device would. The start loop polls the front activity for new
 * starts, finishes and settled content. A screen that has settled is drawn to a numbered PNG and
 * its visible texts are printed, and a ViewPager on it is turned one page at a time. The run ends
 * when the stack empties, when nothing changes for QUIET_MS after a screen is saved, or when the
 * wall-clock cap passes.
 */
package com.cyvofen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a device would: the backend replacement, then the manifest's launcher activity,
 * with the main looper running. Each screen that comes to the front is saved under target/screens/
 * and its texts are printed; pager pages are turned one by one. Ends after 40 s at most.
 * Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Wall-clock cap for the whole loop.
     */
    private static final long RUN_MS = 40000;
    /**
     * Settle, page and quiet times are compared with SystemClock.uptimeMillis. Under Robolectric
     * that clock advances only as the loop idles the looper, 25 ms per pass.
     */
    private static final long SETTLE_MS = 1000;
    private static final long PAGE_MS = 3000;
    private static final long QUIET_MS = 5000;

    /**
     * stack and requests are index-aligned: entry i of requests holds the intent and request code
     * that opened entry i of stack.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<ShadowActivity.IntentForResult> requests = new ArrayList<>();
    private final File screens = new File("target/screens");
    private int shots = 0;

    @Test
    public void start() throws Exception {
        TestBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "01234567");
        screens.mkdirs();
        // Clears screens from an earlier run so numbering starts again at 01.
        for (File old : screens.listFiles()) {
            old.delete();
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // -1 marks a plain start rather than a start for result, so close delivers no result to
        // anything below it.
        open(launch, -1);

        long end = System.currentTimeMillis() + RUN_MS;
        long frontSince = SystemClock.uptimeMillis();
        long lastChange = frontSince;
        // frontSince is when the current screen or page came up, and lastChange is when anything
        // last happened. shot tells whether the current screen has been saved yet.
        boolean shot = false;
        while (System.currentTimeMillis() < end) {
            // Runs main-looper work due within 25 ms of virtual time. The real sleep gives
            // background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
            long now = SystemClock.uptimeMillis();
            // The stack is never empty here, because the loop breaks as soon as it empties.
            Activity front = stack.get(stack.size() - 1).get();

            ShadowActivity.IntentForResult started = shadowOf(front).getNextStartedActivityForResult();
            if (started != null) {
                // Also drains the plain started-activity queue so that queue does not keep this
                // start.
                shadowOf(front).getNextStartedActivity();
                // A start outside the app is reported and dropped, and the loop carries on with
                // the same front screen.
                if (open(started.intent, started.requestCode)) {
                    frontSince = lastChange = now;
                    shot = false;
                }
                continue;
            }
            // A finishing screen is popped; an empty stack means the launcher activity itself
            // finished, which ends the run.
            if (front.isFinishing()) {
                close();
                if (stack.isEmpty()) {
                    break;
                }
                frontSince = lastChange = now;
                shot = false;
                continue;
            }
            // Each screen or page is saved once, after it has been in front for SETTLE_MS.
            if (!shot && now - frontSince >= SETTLE_MS) {
                screenshot(front);
                shot = true;
                lastChange = now;
            }
            ViewPager pager = findPager(front.getWindow().getDecorView());
            // A page turns only after it has been saved and PAGE_MS has passed since it came up,
            // and never past the last page. For example, a screen up at 0 is saved at 1000 and
            // turned at 3000, and the next page is saved at 4000.
            if (shot && pager != null && pager.getCurrentItem() < pager.getAdapter().getCount() - 1
                    && now - frontSince >= PAGE_MS) {
                // Pages are printed 1-based, so moving on from item 0 prints page 2.
                System.out.println("[start] swipe to page " + (pager.getCurrentItem() + 2));
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                frontSince = lastChange = now;
                shot = false;
            }
            // lastChange is reset at each save, so a screen on which nothing else happens ends the
            // run QUIET_MS after its save, about 6 s after it came up.
            if (shot && now - lastChange >= QUIET_MS) {
                break;
            }
        }
        System.out.println("[start] done: " + shots + " screens in " + screens.getPath());
    }

    /**
     * Builds and resumes an in-app activity on top of the stack. Returns false and starts nothing
     * for an implicit intent or one aimed at another package.
     */
    private boolean open(Intent intent, int requestCode) throws Exception {
        if (intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            System.out.println("[start] not opened (outside the app): " + intent);
            return false;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Lifecycle order follows a device: the old front pauses, setup takes the new one from
        // create through resume, and only then does the old one stop.
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause();
        }
        System.out.println("[start] open " + cls.getSimpleName() + (requestCode >= 0 ? " for result " + requestCode : ""));
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        // Recorded even for plain starts, so close can tell from the request code whether to
        // deliver a result.
        requests.add(new ShadowActivity.IntentForResult(intent, requestCode, null));
        if (stack.size() > 1) {
            stack.get(stack.size() - 2).stop();
        }
        return true;
    }

    /**
     * Pops the finished front and its request record together. The screen below gets the result
     * only if it asked for one, and it restarts and resumes before the finished screen is stopped
     * and destroyed.
     */
    private void close() {
        ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
        ShadowActivity.IntentForResult request = requests.remove(requests.size() - 1);
        ShadowActivity shadow = shadowOf(top.get());
        System.out.println("[start] " + top.get().getClass().getSimpleName() + " finished, result " + shadow.getResultCode());
        top.pause();
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> back = stack.get(stack.size() - 1);
            if (request.requestCode >= 0) {
                shadowOf(back.get()).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            back.restart().resume();
        }
        top.stop().destroy();
    }

    /**
     * Draws the decor view into an ARGB bitmap and writes it as a PNG. shots is incremented first,
     * so the first file is named like 01-RBPHomeActivity.png.
     */
    private void screenshot(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        String name = String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName());
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(screens, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screen " + name + ":");
        printTexts(decor);
    }

    /**
     * Prints visible texts depth first, indented; an empty field prints its hint in brackets
     * instead.
     */
    private void printTexts(View view) {
        // A hidden view hides its whole subtree, so nothing below it is printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ViewPager) {
            ViewPager pager = (ViewPager) view;
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                // Only the page whose left edge lines up with the scroll offset is on screen, so
                // the pager's other pages print nothing.
                if (page.getLeft() - pager.getScrollX() == 0) {
                    printTexts(page);
                }
            }
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println("    " + text.getText());
            }
            else if (text.getHint() != null) {
                System.out.println("    [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /**
     * Searches depth first and returns the first pager in child order, or null when the screen has
     * none.
     */
    private ViewPager findPager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewPager pager = findPager(group.getChildAt(i));
                if (pager != null) {
                    return pager;
                }
            }
        }
        return null;
    }
}
