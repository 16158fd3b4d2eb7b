/*
 * Checks the heard-sound pages, the light show and the geo-fence reactions on a running
 * MainActivity. startHome stores an access_token before launch, so the app opens on
 * CustomHomeFragment. Heard sounds are played in by calling broadcastMsg on an
 * AcousticControllerService built with Robolectric.setupService, then idling the main looper so
 * the app's receivers run. The fence test finds the PendingIntent the app registered and sends it
 * with entering or leaving extras. It then checks the toasts and the requests StandInServer
 * received. tearDown needs every test to have set _controller.
 */
package com.torritor.circusapp;

import static com.torritor.circusapp.Screens.launch;
import static com.torritor.circusapp.Screens.waitFor;
import static com.torritor.circusapp.Screens.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelvalia.acousticlib.AcousticControllerService;
import com.pelvalia.lightshowlib.LightshowFragment;
import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.ScaleModifier;
import com.torritor.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Behind the acoustic licence check, broadcasts stand for what the service would send; proximity
 * alerts are delivered as their PendingIntent would be.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundLightAndGeoFenceTest {

    /**
     * The launched activity runs in this application, so permissions granted and preferences
     * written through it are what the app sees.
     */
    private final Application _app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> _controller;
    private MainActivity _activity;

    @After
    public void tearDown() {
        // _controller is set only in startHome or, in the fence test, from launchHome.
        _controller.pause().stop().destroy();
    }

    private void startHome() throws Exception {
        // apply updates the in-memory preferences at once, so launch already finds the token.
        PreferenceManager.getDefaultSharedPreferences(_app).edit().putString("access_token", "stored-token").apply();
        _controller = launch();
        _activity = _controller.get();
        waitForScreen(_activity, CustomHomeFragment.class);
    }

    private static void idle(long ms) {
        // Moves the main looper's clock on by ms and runs whatever falls due; idle(0) runs only
        // what is already due, such as a broadcast just sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aHeardSoundCodeUnlocksAndOpensItsPageButNotWhileTheSoundMenuPlays() throws Exception {
        shadowOf(_app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        startHome();
        // The heard codes below are sent through this instance's broadcastMsg, with a channel
        // constant and a payload.
        AcousticControllerService service = Robolectric.setupService(AcousticControllerService.class);

        Screens.tapTile(_activity, "menu-type-nav-menu:SoundInteractionMenu");
        waitForScreen(_activity, CustomNoAcousticFragment.class);
        // Position 0 of the sound menu's list must start a VIEW intent whose data ends with the
        // tone1.mp3 asset query.
        Screens.tapItem((RecyclerView) _activity.findViewById(R.id.navMenuItemlist), 0);
        Intent play = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertTrue(play.getDataString(), play.getDataString().endsWith("/Asset?container=sound&name=tone1.mp3"));
        // Sent while the sound menu is on screen, where the test's name says a heard code must not
        // act. idle(0) runs its receiver before the back press.
        service.broadcastMsg(AcousticControllerService.ACSCH1LONGMSGRCVD, "042");
        idle(0);

        _activity.onBackPressed();
        waitForScreen(_activity, CustomHomeFragment.class);
        // Sent once home is back on screen; this code must lead through the media viewer to
        // PerformerFragment.
        service.broadcastMsg(AcousticControllerService.ACSCH1LONGMSGRCVD, "117");
        // The page opens and plays the performer's video at once.
        Screens.playVideo(_activity, "performer_video.mp4");
        waitForScreen(_activity, PerformerFragment.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_app);
        // The acrobat's own page, as "Meet the performers" shows it.
        assertEquals("Ada the acrobat", ((TextView) _activity.findViewById(R.id.performerName)).getText().toString());
        // Only the acrobat's flag may be set in the default preferences after the code heard at
        // home.
        assertTrue(prefs.getBoolean("Acrobat_ContentUnlocked", false));
        assertFalse(prefs.getBoolean("Clown_ContentUnlocked", false));
        assertEquals(View.VISIBLE, _activity.findViewById(R.id.performerAccessUnlockedContent).getVisibility());
    }

    @Test
    public void theLightShowTakesDigitsAndRgbMessagesAsColoursAndBeatsAsBursts() throws Exception {
        shadowOf(_app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        startHome();
        Screens.tapTile(_activity, "lightshow");
        waitForScreen(_activity, LightshowFragment.class);
        // Back from the background, the light show asks for its notifications after the activity.
        _controller.pause().stop().start().resume();
        List<Intent> requests = shadowOf(_app).getAllStartedServices();
        assertTrue(requests.get(requests.size() - 1).getBooleanExtra(AcousticControllerService.ACSBEATDETECTED, false));
        View light = _activity.findViewById(R.id.imageView);
        AcousticControllerService service = Robolectric.setupService(AcousticControllerService.class);

        // colours[digit - 1] is the expected colour: digit 1 gives red, digits 4 and 9 give black,
        // and digit 6 gives white.
        int[] colours = {Color.rgb(255, 0, 0), Color.rgb(114, 0, 255), Color.rgb(18, 255, 0), Color.BLACK,
                Color.rgb(0, 182, 241), Color.WHITE, Color.rgb(0, 18, 255), Color.rgb(255, 102, 0), Color.BLACK};
        // For each digit, idle(0) reads the first flash frame and idle(100) the next; one must be
        // black and the other the digit's colour, in either order. After 6000 ms more the light
        // must rest on that colour.
        for (int digit = 1; digit <= 9; digit++) {
            service.broadcastMsg(AcousticControllerService.ACSCH1SHORTMSG, digit);
            // The flash shows black and the colour by turns, 100 ms each.
            idle(0);
            // The list is wrapped in an ArrayList because Arrays.asList has a fixed size and the
            // add below would throw.
            List<Integer> flash = new ArrayList<>(Arrays.asList(((ColorDrawable) light.getBackground()).getColor()));
            idle(100);
            flash.add(((ColorDrawable) light.getBackground()).getColor());
            assertTrue(flash.contains(Color.BLACK) && flash.contains(colours[digit - 1]));
            idle(6000);
            assertEquals(colours[digit - 1], ((ColorDrawable) light.getBackground()).getColor());
        }

        // Read as three three-digit groups, "255128000" gives red 255, green 128 and blue 0, the
        // colour asserted below.
        service.broadcastMsg(AcousticControllerService.ACSCH1LONGMSGRCVD, "255128000");
        idle(0);
        assertEquals(Color.rgb(255, 128, 0), ((ColorDrawable) light.getBackground()).getColor());

        // The counter is compared with its value before the beat rather than with zero, so earlier
        // bursts do not change the outcome.
        int bursts = ParticleSystem.oneShotCount;
        service.broadcastMsg(AcousticControllerService.ACSBEATDETECTED, 2000.0);
        idle(0);
        assertEquals(bursts + 1, ParticleSystem.oneShotCount);
        assertEquals(R.id.imageView, ParticleSystem.lastEmitterId);
        // The strongest beats make particles as big as strong ones do.
        service.broadcastMsg(AcousticControllerService.ACSBEATDETECTED, 5000.0);
        idle(0);
        // A delta of 0f demands exactly 1.8f, the final scale that strong beats also get.
        assertEquals(1.8f, ((ScaleModifier) ParticleSystem.lastModifiers.get(0)).finalValue, 0f);

        // Left while it flashes, the light show stops flashing.
        service.broadcastMsg(AcousticControllerService.ACSCH1SHORTMSG, 6);
        idle(0);
        _activity.onBackPressed();
        waitForScreen(_activity, CustomHomeFragment.class);
        int left = ((ColorDrawable) light.getBackground()).getColor();
        idle(100);
        assertEquals(left, ((ColorDrawable) light.getBackground()).getColor());
    }

    @Test
    public void aNewUserEnteringAndLeavingAFenceGetsItsActionsAndTheServerHearsOfIt() throws Exception {
        shadowOf(_app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        _controller = Screens.launchHome();
        _activity = _controller.get();

        // FLAG_NO_CREATE returns null until the app has made a PendingIntent with request code 1
        // and an intent matching this action. The wait therefore ends once the fence is
        // registered.
        final Intent alert = new Intent(GeoFenceTransponder.PROXIMITY_ALERT_INTENT);
        waitFor("proximity alert", () -> PendingIntent.getBroadcast(_app, 1, alert, PendingIntent.FLAG_NO_CREATE) != null);
        PendingIntent arena = PendingIntent.getBroadcast(_app, 1, alert, PendingIntent.FLAG_NO_CREATE);
        int shown = ShadowToast.shownToastCount();
        // The sent intent's KEY_PROXIMITY_ENTERING extra is filled into the registered one, as a
        // location update would deliver it; idle(0) then runs the receiver.
        arena.send(_app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        idle(0);
        // Counting from shown ignores earlier toasts: entering must add exactly two toasts and
        // leaving one more, three in all.
        assertEquals(shown + 2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("Welcome to the show") && ShadowToast.showedToast("Programs and popcorn: gate B"));
        arena.send(_app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
        idle(0);
        assertEquals(shown + 3, ShadowToast.shownToastCount());
        assertEquals("Thanks for coming, see you soon", ShadowToast.getTextOfLatestToast());

        // The transition logs go out in the background, so received() is polled until both the
        // entered and the exited POST have arrived.
        waitFor("transitions logged", () -> StandInServer.received().contains("POST /prod/AppAction/GeoFence_Arena_Entered")
                && StandInServer.received().contains("POST /prod/AppAction/GeoFence_Arena_Exited"));
    }
}
