/*
 * Drives the coloring book under Robolectric from the home screen. A home activity is launched,
 * its coloring tile is tapped, and the intent that tap starts builds a ColoringActivity. Helpers
 * build on each other: waitForOverlays waits for the picker fragment in game_container and its
 * three rows, and colorAPicture goes on from there to tap the first overlay, pick Blue, tap the
 * canvas centre and press Done, ending on the share fragment. Tests then check the picker's
 * layout, the finished bitmap, the sharing question, what StandInServer.received() shows was
 * posted, and each share button.
 */
package com.torritor.circusapp;

import static com.torritor.circusapp.Screens.waitFor;
import static com.torritor.circusapp.Screens.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.facebook.share.widget.ShareDialog;
import com.pelvalia.gameslib.coloring.ColoringActivity;
import com.pelvalia.gameslib.coloring.ColoringOverlaySelectorFragment;
import com.pelvalia.gameslib.coloring.ColoringShareFragment;
import com.pelvalia.mobileapilib.MobileAPI;
import com.torritor.standin.StandInServer;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The coloring book, started from the home menu's tile as a new user would: the overlay picker,
 * the workspace and the share screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ColoringBookTest {

    /** The workspace's Blue button. */
    private static final int BLUE = 0xFF1E88E5;

    /**
     * Home activity that every test launches through tapColoringTile, so tearDown destroys it
     * without a null check.
     */
    private ActivityController<MainActivity> _main;
    /**
     * Stays null until a test builds the coloring activity; tearDown checks it before shutting it
     * down.
     */
    private ActivityController<ColoringActivity> _controller;
    /**
     * Reassigned after recreate(), because the controller then holds a new activity instance.
     */
    private ColoringActivity _activity;

    /**
     * Shuts the coloring activity down before the home activity that started it.
     */
    @After
    public void tearDown() {
        if (_controller != null) {
            _controller.pause().stop().destroy();
        }
        _main.pause().stop().destroy();
    }

    /**
     * setup() runs create, start, resume and visible, so the picker is resumed at once; the test
     * at 133 stops after start instead.
     */
    private void openColoringBook() throws Exception {
        _controller = Robolectric.buildActivity(ColoringActivity.class, tapColoringTile()).setup();
        _activity = _controller.get();
    }

    /** Registers a ghost through the splash, taps the coloring tile and returns what it starts. */
    private Intent tapColoringTile() throws Exception {
        // Registers a new user through the splash so that home shows its tiles.
        _main = Screens.launchHome();
        Screens.tapTile(_main.get(), "learnAndEarn:coloring");
        // The intent recorded for the tile tap carries whatever extras the coloring activity is
        // built with.
        return shadowOf(_main.get()).getNextStartedActivity();
    }

    /**
     * Requires both the right fragment type and isResumed, so the fragment's views exist before
     * the caller looks them up; the cast then cannot fail.
     */
    private <T extends Fragment> T waitForGameScreen(Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), () -> type.isInstance(screen()) && screen().isResumed());
        return type.cast(screen());
    }

    /**
     * May return null before any fragment is added; type.isInstance(null) is false, so waiting
     * callers simply keep waiting.
     */
    private Fragment screen() {
        return _activity.getSupportFragmentManager().findFragmentById(R.id.game_container);
    }

    /** The picker, once all three overlays of the stand-in gallery are listed. */
    private RecyclerView waitForOverlays() throws Exception {
        waitForGameScreen(ColoringOverlaySelectorFragment.class);
        // The list is looked up once, so it must already be in the view tree when the picker is
        // resumed.
        RecyclerView list = (RecyclerView) _activity.findViewById(R.id.list);
        // getChildCount counts rows laid out on screen, so reaching 3 also means every overlay row
        // has been bound.
        waitFor("overlays", () -> list.getChildCount() == 3);
        return list;
    }

    /** Taps the first overlay, colours the middle of the picture blue and taps Done. */
    private void colorAPicture() throws Exception {
        // Opens the workspace for the first overlay of the gallery.
        waitForOverlays().getChildAt(0).performClick();
        // The canvas exists only once the workspace has replaced the picker, so its lookup is
        // waited for.
        waitFor("workspace", () -> _activity.findViewById(R.id.coloringCanvas) != null);
        // Selects the colour BLUE that the finished picture is checked for at 149.
        tapButton("Blue");
        View canvas = _activity.findViewById(R.id.coloringCanvas);
        // DOWN and UP share one time and the canvas centre, so the canvas sees a single tap there;
        // the 200-pixel bitmap at 148 is checked at (100, 100), its centre.
        long now = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, canvas.getWidth() / 2f, canvas.getHeight() / 2f, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, canvas.getWidth() / 2f, canvas.getHeight() / 2f, 0));
        _activity.findViewById(R.id.coloringDoneButton).performClick();
        // Done leaves the workspace for the share screen; callers can use its views once this
        // returns.
        waitForGameScreen(ColoringShareFragment.class);
    }

    /**
     * findViewsWithText searches the whole window for views showing this text; the first match is
     * tapped, and get(0) throws IndexOutOfBoundsException when nothing matches.
     */
    private void tapButton(String text) {
        ArrayList<View> found = new ArrayList<>();
        _activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void thePickerListsTheOverlayGalleryUnderItsHeader() throws Exception {
        openColoringBook();
        RecyclerView list = waitForOverlays();
        // Each of the three rows must have its thumbnail drawable set.
        for (int i = 0; i < 3; i++) {
            assertNotNull(((ImageView) list.getChildAt(i).findViewById(R.id.overlayImage)).getDrawable());
        }
        // Row 1 lies to the right of row 0 and row 2 lies below it: the rows sit side by side and
        // then wrap.
        assertTrue(list.getChildAt(1).getLeft() > list.getChildAt(0).getLeft());
        assertTrue(list.getChildAt(2).getTop() > list.getChildAt(0).getTop());
        // The header image is awaited separately because its drawable may arrive after the list
        // does.
        waitFor("header", () -> ((ImageView) _activity.findViewById(R.id.coloringHeader)).getDrawable() != null);
    }

    @Test
    public void overlaysAnsweredBeforeThePickerIsResumedAreStillListed() throws Exception {
        // Builds the activity only as far as start, so the picker is not yet resumed when the
        // gallery reply comes in.
        _controller = Robolectric.buildActivity(ColoringActivity.class, tapColoringTile()).create().start();
        _activity = _controller.get();
        // The picker has asked for the gallery; the stand-in answers well within this time.
        Thread.sleep(1000);
        // Completes what setup() would have done; the overlays must still appear even though the
        // reply arrived while paused.
        _controller.resume().visible();
        waitForOverlays();
    }

    @Test
    public void aTappedOverlayIsColouredAndDoneShowsTheFinishedPicture() throws Exception {
        openColoringBook();
        colorAPicture();
        // The cast to BitmapDrawable throws ClassCastException if the final image is shown some
        // other way.
        Bitmap shown = ((BitmapDrawable) ((ImageView) _activity.findViewById(R.id.coloringFinalImage)).getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth());
        // The pixel at the tapped centre must carry the exact BLUE value.
        assertEquals(BLUE, shown.getPixel(100, 100));
    }

    @Test
    public void theShareScreenPostsThePhotoThenItsButtonsShareItAndStartAgainReturnsToThePicker() throws Exception {
        openColoringBook();
        colorAPicture();
        // Waits for the dialog titled "Photo sharing", not just any dialog that is showing.
        waitFor("sharing question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Photo sharing".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Answers the sharing question with its negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        View facebook = _activity.findViewById(R.id.facebook);
        // The Facebook button turns on only when the share screen is ready.
        waitFor("share buttons", facebook::isEnabled);
        // After the "no" answer, the posted photo must be marked private.
        assertTrue(StandInServer.received().contains("\"IsPrivate\":true"));
        // Waits until an asset upload for a numeric photo id shows up in the received requests.
        waitFor("upload", () -> StandInServer.received().matches("(?s).*POST /prod/photo/\\d+/asset.*"));
        // A picture that others may not see is left out of the gallery, and shared by its own link.
        Matcher upload = Pattern.compile("(?s).*POST /prod/photo/(\\d+)/asset.*").matcher(StandInServer.received());
        assertTrue(upload.matches());
        // Reads the user's gallery fresh from the server; the new photo's quoted id must be absent
        // from it.
        assertFalse(MobileAPI.getWithoutCache("PhotoGallery/MyPhotos/PhotosPaged?skip=0&take=1000").contains("\"" + upload.group(1) + "\""));

        // Clearing these static fields first means each wait below can only end because of the tap
        // that follows it.
        ShareDialog.lastShownContent = null;
        TweetComposer.lastComposedText = null;
        facebook.performClick();
        waitFor("facebook share", () -> ShareDialog.lastShownContent != null);
        // The shared link must end in /photo/<id>/image for the uploaded id.
        assertTrue(ShareDialog.lastShownContent.getContentUrl().toString().endsWith("/photo/" + upload.group(1) + "/image"));
        assertEquals("My coloring page from the circus", ShareDialog.lastShownContent.getContentTitle());
        _activity.findViewById(R.id.twitter).performClick();
        waitFor("tweet", () -> TweetComposer.lastComposedText != null);
        assertTrue(TweetComposer.lastComposedText.startsWith("My coloring page from the circus"));
        // Storage permission is granted before Save, which needs it to write the picture.
        shadowOf(_activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        _activity.findViewById(R.id.save).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("'Circus' album"));
        _activity.findViewById(R.id.email).performClick();
        // Email starts a chooser; the email intent itself sits in the chooser's EXTRA_INTENT.
        Intent email = shadowOf(_activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My coloring page from the circus", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // Start again must bring back the picker with all three overlays.
        _activity.findViewById(R.id.startAgainButton).performClick();
        waitForOverlays();
    }

    /** Waits for the sharing question and answers it "NO". */
    private void answerSharingQuestion() throws Exception {
        // Accepts any dialog that is showing, without checking its title.
        waitFor("sharing question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void aFinalPictureThatIsGoneLeavesTheShareButtonsOffWhenThePhotoIsPosted() throws Exception {
        openColoringBook();
        waitForOverlays();
        // Puts the share screen up directly with a path under the files directory where nothing
        // was written, so there is no final picture.
        _activity.switchFragment(ColoringShareFragment.newInstance(new File(_activity.getFilesDir(), "gone.png").getPath()),
                "ColoringShareFragment", false);
        waitForGameScreen(ColoringShareFragment.class);
        // Registered after the screen's own receiver, so it hears the reply once the screen has handled it.
        AtomicBoolean posted = new AtomicBoolean();
        // Listens on the local notification action that the share screen's receiver also hears.
        LocalBroadcastManager.getInstance(_activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The OR keeps the flag true once a POSTDATAITEM reply has been seen, even if
                // other notifications come later.
                posted.set(posted.get() || "com.pelvalia.commlib.action.POSTDATAITEM".equals(intent.getStringExtra("com.pelvalia.commlib.command")));
            }
        }, new IntentFilter("com.pelvalia.commlib.NOTIFICATION"));
        answerSharingQuestion();
        waitFor("photo posted", posted::get);
        // With no picture file, the Facebook button must stay off after the post reply.
        assertFalse(_activity.findViewById(R.id.facebook).isEnabled());
    }

    @Test
    public void aRecreatedShareScreenDoesNotAskAgain() throws Exception {
        openColoringBook();
        colorAPicture();
        answerSharingQuestion();
        waitFor("share buttons", _activity.findViewById(R.id.facebook)::isEnabled);
        // Keeps the answered dialog so it can be compared after the activity is recreated.
        AlertDialog answered = ShadowAlertDialog.getLatestAlertDialog();
        _controller.recreate();
        _activity = _controller.get();
        // Running the main looper lets any dialog the recreated share screen would open appear
        // before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The latest dialog is still the answered one, so the recreated screen opened no new
        // question.
        assertSame(answered, ShadowAlertDialog.getLatestAlertDialog());
    }
}
