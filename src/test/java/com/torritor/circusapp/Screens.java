package com.torritor.circusapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.torritor.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/**
 * Starts the app as the launcher does, against the stand-in server, and waits for its background
 * work by running the main looper.
 */
final class Screens {

    private Screens() {
    }

    static ActivityController<MainActivity> launch() throws Exception {
        StandInServer.start();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static Fragment current(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Waits until the screen in the activity's container is of that type, and returns it. */
    static <T extends Fragment> T waitForScreen(final FragmentActivity activity, final Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(current(activity)) && current(activity).isResumed();
            }
        });
        return type.cast(current(activity));
    }

    /** Waits for a dialog with that title and returns its message. */
    static String waitForDialog(final String title) throws Exception {
        waitFor("dialog " + title, new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString());
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }
}
