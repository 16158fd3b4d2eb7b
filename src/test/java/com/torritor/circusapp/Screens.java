package com.torritor.circusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.pelvalia.mobileapilib.models.NavMenu;
import com.torritor.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.FileReader;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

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

    /** Starts the app and goes home as a new user does, through the splash's "Maybe later". */
    static ActivityController<MainActivity> launchHome() throws Exception {
        ActivityController<MainActivity> controller = launch();
        waitForScreen(controller.get(), com.pelvalia.loginlib.SplashScreenFragment.class);
        controller.get().findViewById(R.id.splashScreen_LaterButton).performClick();
        waitForScreen(controller.get(), CustomHomeFragment.class);
        return controller;
    }

    /** Taps the home menu's tile that links to linkUrl, as the stand-in server's data orders them. */
    static void tapTile(FragmentActivity activity, String linkUrl) throws Exception {
        NavMenu home = new Gson().fromJson(new FileReader("stubs/server/data/navmenus/Home.json"), NavMenu.class);
        for (int i = 0; i < home.Items.size(); i++) {
            if (home.Items.get(i).LinkURL.equals(linkUrl)) {
                tapItem((RecyclerView) activity.findViewById(R.id.navMenuItemlist), i);
                return;
            }
        }
        throw new AssertionError("No tile " + linkUrl);
    }

    /** Taps a list's item once it is bound, scrolling to it first. */
    static void tapItem(final RecyclerView list, final int position) throws Exception {
        waitFor("item " + position, new Callable<Boolean>() {
            public Boolean call() {
                list.scrollToPosition(position);
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
                return holder != null && holder.itemView.hasOnClickListeners();
            }
        });
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Runs the main looper, its clock moving on, until the condition holds, for up to 30 s. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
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

    /** Waits until the screen in the activity's container is of that very class, and returns it. */
    static <T extends Fragment> T waitForScreen(final FragmentActivity activity, final Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return current(activity) != null && current(activity).getClass() == type && current(activity).isResumed();
            }
        });
        return type.cast(current(activity));
    }

    /** Waits for the media viewer to get the video named name and plays it to its end. */
    static void playVideo(final FragmentActivity activity, String name) throws Exception {
        waitForScreen(activity, MediaViewerFragment.class);
        final ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.mediaViewerVideoView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_spinner).getVisibility());
        waitFor("video", new Callable<Boolean>() {
            public Boolean call() {
                return video.getOnPreparedListener() != null;
            }
        });
        assertTrue(video.getVideoPath(), video.getVideoPath().endsWith(name));
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, activity.findViewById(R.id.main_spinner).getVisibility());
        video.getOnCompletionListener().onCompletion(null);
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
