/*
 * Starts MainActivity through Screens.launch, keeps the main looper running for about three
 * seconds, then prints the name of the fragment in the main container and the visible view tree.
 * It also renders the window's decor view into a PNG. print walks the tree recursively.
 */
package com.torritor.circusapp;

import static com.torritor.circusapp.Screens.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * Not a test: starts the app under Robolectric against the stand-in server, prints what its first
 * screen shows and saves a picture of it as target/first-screen.png. Run it with
 * mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Screens.launch starts StandInServer before it builds and sets up the activity, so the
        // app's first requests can reach it.
        final MainActivity activity = Screens.launch().get();
        // Gives the screen's images time to arrive from the server.
        final long end = System.currentTimeMillis() + 3000;
        // The condition ignores the app's state and turns true once the 3 s deadline passes.
        // waitFor idles the main looper 20 ms per round, so queued work keeps running meanwhile.
        // Its own 30 s limit is never reached here.
        waitFor("images", new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });

        // Screens.current reads the fragment in R.id.main_container; with no fragment there,
        // getClass would throw.
        System.out.println("First screen: " + Screens.current(activity).getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");

        View screen = activity.getWindow().getDecorView();
        // The size comes from the decor view's last layout; Bitmap.createBitmap rejects a width or
        // height of zero.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/first-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/first-screen.png");
    }

    /**
     * Prints depth-first, each child two spaces deeper than its parent. A view that is not VISIBLE
     * returns before printing, so its whole subtree is left out as well.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            line += " " + view.getResources().getResourceEntryName(view.getId());
        }
        // Buttons and edit fields are TextViews too, so their text is printed; empty text adds
        // nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            line += " (image)";
        }
        System.out.println(indent + line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
