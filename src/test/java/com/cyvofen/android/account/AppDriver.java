/*
 * Static steps shared by the account tests. app prepares the application and the backend, and
 * login and register call the SDK through TestBackend.await. homeController builds Home and waits
 * for its content fragment, and next follows a recorded start into a real activity. The text
 * helpers read a TextView by id under an activity's decor view or any root view.
 */
package com.cyvofen.android.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.TestBackend;
import com.cyvofen.android.ui.home.RBPHomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Drives the app as a returning user: onboarding seen on an earlier run, signed in, Home open.
 */
public final class AppDriver {

    private AppDriver() {
    }

    public static RBPApplication app() throws Exception {
        // Uses the application singleton, so the state set here stays for the rest of the test.
        RBPApplication app = RBPApplication.getInstance();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "01234567");
        TestBackend.start();
        app.getStoreManager().setOnboardingViewed();
        return app;
    }

    public static void login(String email, String password) throws Exception {
        // Success carries no value; a failed sign-in comes out of await as a RennozoException.
        TestBackend.<Void>await(l -> RBPApplication.getInstance().getSessionManager().login(email, password, l));
    }

    /** Registers an account with a unique e-mail and returns the e-mail. */
    public static String register(String password) throws Exception {
        RBPApplication app = RBPApplication.getInstance();
        // await blocks until each callback, so the application token call completes before
        // registration starts.
        TestBackend.<Void>await(l -> app.getSessionManager().applicationToken(l));
        // nanoTime makes each e-mail unique within the run, so repeated calls never hit an
        // existing account.
        String email = "user" + System.nanoTime() + "@example.com";
        TestBackend.<Void>await(l -> app.getUserManager().register(email, password, l));
        return email;
    }

    public static RBPHomeActivity home() throws Exception {
        return homeController().get();
    }

    public static ActivityController<RBPHomeActivity> homeController() throws Exception {
        // setup drives the activity through create, start and resume.
        ActivityController<RBPHomeActivity> controller = Robolectric.buildActivity(RBPHomeActivity.class).setup();
        // Home counts as ready once its content fragment is attached.
        TestBackend.waitFor(() -> homeFragment(controller.get()) != null);
        return controller;
    }

    /** Taps the menu button and steps the frames Robolectric does not draw. */
    public static void openDrawer(RBPHomeActivity home) {
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        home.findViewById(R.id.menuButton).performClick();
        // Tries up to 200 frames of 16 ms, about 3.2 s of looper time. computeScroll advances the
        // drawer's slide, which would otherwise run while drawing.
        for (int i = 0; i < 200 && !drawer.isDrawerOpen(Gravity.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        // Fails the test when the drawer never reached fully open.
        assertEquals(true, drawer.isDrawerOpen(Gravity.START));
    }

    private static Fragment homeFragment(RBPHomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    /** The overlay Home shows (refer, account, help or settings), or null. */
    public static Fragment overlay(RBPHomeActivity home) {
        // Idles first so pending fragment transactions are committed before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // The overlay sits in mainContainer of the content fragment's child manager, not in the
        // activity's own manager.
        return homeFragment(home).getChildFragmentManager().findFragmentById(R.id.mainContainer);
    }

    /** Builds the activity the given one started last, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the newest recorded start off the queue, so each start can be followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the recorded intent, so its extras reach the new activity.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        // The view with this id must be a TextView; its text is returned as a plain string.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
