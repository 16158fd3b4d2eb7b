/*
 * Walks the home menu's content screens under Robolectric, with each test starting from a fresh
 * home activity built in setUp. A test taps a home tile by its key, follows menu rows into a
 * screen, and asserts on texts, images, video playback, the requests StandInServer.received()
 * shows, saved preferences and the analytics records. The small helpers list, text and
 * waitForImage look views up by id on the current activity. answer taps a trivia option by its
 * label and returns the message of the dialog the tap opens. The FAQ test tears the activity down
 * itself and relaunches, so tearDown then destroys the new one.
 */
package com.torritor.circusapp;

import static com.torritor.circusapp.Screens.launchHome;
import static com.torritor.circusapp.Screens.playVideo;
import static com.torritor.circusapp.Screens.tapItem;
import static com.torritor.circusapp.Screens.tapTile;
import static com.torritor.circusapp.Screens.waitFor;
import static com.torritor.circusapp.Screens.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;
import com.pelvalia.menulib.NavMenuFragment;
import com.torritor.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The home menu's content screens, each reached by taps from home, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

    /**
     * First question of the trivia set that Next level opens after the first set is scored.
     */
    private static final String NEXT_SET_FIRST_QUESTION = "Who swings high above the ring?";

    private ActivityController<MainActivity> _controller;
    private MainActivity _activity;

    /**
     * Each test starts on the home screen with a new user registered.
     */
    @Before
    public void setUp() throws Exception {
        _controller = launchHome();
        _activity = _controller.get();
    }

    @After
    public void tearDown() {
        _controller.pause().stop().destroy();
    }

    /**
     * The cast fails if the id names a view that is not a RecyclerView.
     */
    private RecyclerView list(int id) {
        return (RecyclerView) _activity.findViewById(id);
    }

    private String text(int id) {
        // Throws NullPointerException if no view with this id is in the current layout.
        return ((TextView) _activity.findViewById(id)).getText().toString();
    }

    /**
     * The id is final so the anonymous Callable can capture it.
     */
    private void waitForImage(final int id) throws Exception {
        waitFor("image", new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) _activity.findViewById(id)).getDrawable() != null;
            }
        });
    }

    /** Taps the answer labelled label and returns the dialog's message, advancing with its button. */
    private String answer(final String label) throws Exception {
        // Closes the dialog with its own button rather than Back.
        return answer(label, false);
    }

    /** Likewise, closing the dialog with Back when back is true. */
    private String answer(final String label, boolean back) throws Exception {
        // The option list is looked up once; its rows are then searched on every check.
        final RecyclerView options = list(R.id.triviaQuestionResponseOptionList);
        waitFor("option " + label, new Callable<Boolean>() {
            // Rows are bound asynchronously, so the search repeats until a row with exactly this
            // label exists; it is clicked on the check that finds it, and the condition then
            // reports true.
            public Boolean call() {
                for (int i = 0; i < options.getChildCount(); i++) {
                    View option = options.getChildAt(i);
                    if (((TextView) option.findViewById(R.id.triviaQuestionResponseOptionText)).getText().toString().equals(label)) {
                        option.performClick();
                        return true;
                    }
                }
                return false;
            }
        });
        // The latest dialog is the one the tapped answer opened; its message is read before the
        // dialog is closed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
        if (back) {
            // Back closes the dialog, and running the main looper lets the posted move to the next
            // question happen before the caller reads it.
            dialog.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            // The dialog's own button moves on to the next question.
            dialog.findViewById(R.id.button).performClick();
        }
        return message;
    }

    @Test
    public void aboutTheShowShowsItsTextAndPlaysItsVideo() throws Exception {
        // Tiles are found by their menu key; this one opens the About the Show menu.
        tapTile(_activity, "menu-type-content-gallery:AboutTheShow");
        waitForScreen(_activity, NavMenuFragment.class);
        tapItem(list(R.id.navMenuItemlist), 0);
        waitForScreen(_activity, AboutShowFragment.class);
        assertTrue(text(R.id.Show_Description_Text).startsWith("Clowns, acrobats"));
        // The play image is awaited before it is tapped, since its drawable loads asynchronously.
        waitForImage(R.id.Clickable_Image_To_Play_Video);

        _activity.findViewById(R.id.Clickable_Image_To_Play_Video).performClick();
        waitForScreen(_activity, MediaViewerFragment.class);
        // Back before the video is ready takes the spinner away.
        _activity.onBackPressed();
        waitForScreen(_activity, AboutShowFragment.class);
        // The main spinner must be hidden after backing out early.
        assertEquals(View.GONE, _activity.findViewById(R.id.main_spinner).getVisibility());
        _activity.findViewById(R.id.Clickable_Image_To_Play_Video).performClick();
        // playVideo plays the named video; afterwards the show screen must be back.
        playVideo(_activity, "video.mp4");
        waitForScreen(_activity, AboutShowFragment.class);

        // Opens the performers menu from the show screen.
        _activity.findViewById(R.id.Clickable_Image_To_Performers).performClick();
        waitForScreen(_activity, NavMenuFragment.class);
        tapItem(list(R.id.navMenuItemlist), 0);
        waitForScreen(_activity, PerformerFragment.class);
        assertEquals("Coco the clown", text(R.id.performerName));
        // Without the unlock preference the unlocked-content button stays hidden.
        assertEquals(View.GONE, _activity.findViewById(R.id.performerAccessUnlockedContent).getVisibility());
        waitForImage(R.id.performerPicture2);
        // Tapping the second picture opens it in the media viewer, which must then show its image.
        _activity.findViewById(R.id.performerPicture2).performClick();
        waitForScreen(_activity, MediaViewerFragment.class);
        waitForImage(R.id.mediaViewerImageView);
    }

    @Test
    public void anUnlockedPerformerPagePlaysItsVideo() throws Exception {
        // Sets the unlock flag before any navigation, so the performer page reads it when it
        // opens.
        PreferenceManager.getDefaultSharedPreferences(_activity).edit().putBoolean("Clown_ContentUnlocked", true).apply();
        tapTile(_activity, "menu-type-content-gallery:AboutTheShow");
        waitForScreen(_activity, NavMenuFragment.class);
        tapItem(list(R.id.navMenuItemlist), 0);
        waitForScreen(_activity, AboutShowFragment.class);
        _activity.findViewById(R.id.Clickable_Image_To_Performers).performClick();
        waitForScreen(_activity, NavMenuFragment.class);
        tapItem(list(R.id.navMenuItemlist), 0);
        waitForScreen(_activity, PerformerFragment.class);

        // With content unlocked, the placeholder is hidden.
        assertEquals(View.GONE, _activity.findViewById(R.id.performerUnlockableContentPlaceholder).getVisibility());
        _activity.findViewById(R.id.performerAccessUnlockedContent).performClick();
        // The unlocked-content button plays the performer's own video.
        playVideo(_activity, "performer_video.mp4");
        waitForScreen(_activity, PerformerFragment.class);
    }

    @Test
    public void performerInteractionButtonPlaysThePagesVideo() throws Exception {
        tapTile(_activity, "menu-type-content-gallery:PerformerInteraction1");
        waitForScreen(_activity, NavMenuFragment.class);
        tapItem(list(R.id.navMenuItemlist), 0);
        waitForScreen(_activity, PerformerInteractionFragment.class);
        waitForImage(R.id.performerInteractionButton);

        // The interaction button plays the page's video and returns to the same page.
        _activity.findViewById(R.id.performerInteractionButton).performClick();
        playVideo(_activity, "interaction_video.mp4");
        waitForScreen(_activity, PerformerInteractionFragment.class);
    }

    @Test
    public void faqAnswersToggleAndTheHiddenSwitchChangesTheEnvironment() throws Exception {
        tapTile(_activity, "faq");
        waitForScreen(_activity, FAQListFragment.class);
        // Taps the first FAQ row before its title is toggled.
        tapItem(list(R.id.faqList), 0);
        final View first = list(R.id.faqList).getChildAt(0);
        // The first title tap shows its answer and the second hides it again.
        first.findViewById(R.id.faqTitle).performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.faqDescription).getVisibility());
        first.findViewById(R.id.faqTitle).performClick();
        assertEquals(View.GONE, first.findViewById(R.id.faqDescription).getVisibility());

        View header = _activity.findViewById(R.id.faqHeader);
        // The header's long press shows or hides the environment switch: after the first press it
        // is hidden, after the second it shows Prod.
        header.performLongClick();
        assertEquals(View.GONE, _activity.findViewById(R.id.environment).getVisibility());
        header.performLongClick();
        assertEquals("Prod", text(R.id.environment));
        // Each tap on the switch moves to the next environment: Prod, then Dev, then JLS.
        _activity.findViewById(R.id.environment).performClick();
        assertEquals("Dev", text(R.id.environment));
        _activity.findViewById(R.id.environment).performClick();
        assertEquals("JLS", text(R.id.environment));
        // Applying the choice finishes the activity and removes the saved access token.
        _activity.findViewById(R.id.changeEnvironmentButton).performClick();

        assertTrue(_activity.isFinishing());
        assertNull(PreferenceManager.getDefaultSharedPreferences(_activity).getString("access_token", null));
        // Destroys the finished activity before starting another one.
        tearDown();
        // Relaunches without going through home; with no token left, the splash screen shows.
        _controller = Screens.launch();
        _activity = _controller.get();
        waitForScreen(_activity, com.pelvalia.loginlib.SplashScreenFragment.class);
        // The next user is registered on the chosen environment's server.
        _activity.findViewById(R.id.splashScreen_LaterButton).performClick();
        waitForScreen(_activity, CustomHomeFragment.class);
        assertTrue(StandInServer.received().contains("POST /jls/Account/GhostRegistration"));
    }

    @Test
    public void triviaAsksEachQuestionThenScoresTheSet() throws Exception {
        tapTile(_activity, "menu-type-trivia:Trivia");
        waitForScreen(_activity, NavMenuFragment.class);
        tapItem(list(R.id.navMenuItemlist), 0);
        waitForScreen(_activity, TriviaSetFragment.class);
        // The question text is filled asynchronously, so it is awaited before anything is
        // answered.
        waitFor("the first question", new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.triviaQuestionText).equals("How many rings does a classic circus have?");
            }
        });

        // Back on the answer's dialog goes on as its button does.
        assertEquals(" ", answer("Three", true));
        assertEquals("What does a ringmaster do?", text(R.id.triviaQuestionText));
        // An incorrect answer names the right one as its button shows it.
        assertEquals("The right answer is Leads the show", answer("Sells tickets"));
        // The third answer is counted right, making the score 2/3 checked below.
        answer("A circus tent");

        waitForScreen(_activity, TriviaScoreFragment.class);
        assertEquals("You answered 2/3 correctly!", text(R.id.triviaScore_ScoreText));
        // The points text fills in later than the score, so it is awaited until it contains 20.
        waitFor("points", new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.triviaScore_PointsEarnedText).contains("20");
            }
        });
        // Next level opens the following set, whose first question is NEXT_SET_FIRST_QUESTION.
        _activity.findViewById(R.id.triviaScore_NextLevelButton).performClick();
        waitForScreen(_activity, TriviaSetFragment.class);
        waitFor("the next set", new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.triviaQuestionText).equals(NEXT_SET_FIRST_QUESTION);
            }
        });
    }

    @Test
    public void pollAnswerReachesTheServerAndShowsTheSummary() throws Exception {
        tapTile(_activity, "menu-type-poll:CircusPoll");
        waitForScreen(_activity, NavMenuFragment.class);
        tapItem(list(R.id.navMenuItemlist), 0);
        waitForScreen(_activity, PollQuestionFragment.class);
        assertEquals("Which act did you like best?", text(R.id.pollQuestionText));

        // The second option of the poll is tapped, and the summary screen must follow.
        tapItem(list(R.id.pollResponseOptionList), 1);
        waitForScreen(_activity, PollResponseSummaryFragment.class);
        waitFor("poll response", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The exact posted body must name the question Poll1 and the value acrobats.
                return StandInServer.received().contains("POST /prod/PollResponse {\"PollQuestionId\":\"Poll1\",\"Value\":\"acrobats\"}");
            }
        });
    }

    @Test
    public void anOfferOpensItsLink() throws Exception {
        tapTile(_activity, "menu-type-offer-collection:CircusOffers");
        waitForScreen(_activity, NavMenuFragment.class);
        // The second offer row opens its link outside the app instead of another screen.
        tapItem(list(R.id.navMenuItemlist), 1);
        Intent offer = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, offer.getAction());
        // The message argument shows the actual URL if its ending does not match.
        assertTrue(offer.getDataString(), offer.getDataString().endsWith("Asset?container=offers&name=offer2.png"));
    }

    @Test
    public void eventsListRegistersASelectedEventAndTheProfileShowsItsQRCode() throws Exception {
        // Another registration's code, cached before, gives way to this one's.
        PreferenceManager.getDefaultSharedPreferences(_activity).edit()
                .putString("PlatformEventRegistrationQRCodeURL", "earlier-registration/QRCode").apply();
        tapTile(_activity, "menu-type-platform-event-list:Events");
        waitForScreen(_activity, CustomPlatformEventFragment.class);
        final RecyclerView events = list(R.id.platformEventItemlistRecyclerView);
        // The events load asynchronously, so the list is awaited until it has a row.
        waitFor("events", new Callable<Boolean>() {
            public Boolean call() {
                return events.getChildCount() > 0;
            }
        });
        View row = events.getChildAt(0);
        assertEquals("Matinee", ((TextView) row.findViewById(R.id.platformEventTitle)).getText().toString());
        assertEquals("Big Top Arena", ((TextView) row.findViewById(R.id.platformEventLocationName)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.platformEventLocationAddress)).getText().toString().startsWith("1 Circus Way, Gate B, Springfield"));
        // The event's date must be shown in month/day/year form.
        assertEquals("06/01/2030", ((TextView) row.findViewById(R.id.platformEventDate)).getText().toString());

        row.findViewById(R.id.platformEventSelectBtn).performClick();
        // Selecting the event opens its QR code screen; the registration id is kept to compare
        // with the second selection.
        String registration = waitForScreen(_activity, CustomPlatformEventQRCodeFragment.class).platformEventRegistration.Id;
        waitForImage(R.id.platformEventQrCodeForScanImageView);

        _activity.onBackPressed();
        waitForScreen(_activity, CustomPlatformEventFragment.class);
        // The list is looked up again because the screen came back with new views.
        final RecyclerView again = list(R.id.platformEventItemlistRecyclerView);
        waitFor("events again", new Callable<Boolean>() {
            public Boolean call() {
                return again.getChildCount() > 0;
            }
        });
        // Registering again brings the same registration, and the user's one code shows.
        again.getChildAt(0).findViewById(R.id.platformEventSelectBtn).performClick();
        // Selecting the same event again must bring back the same registration id.
        assertEquals(registration, waitForScreen(_activity, CustomPlatformEventQRCodeFragment.class).platformEventRegistration.Id);
        waitForImage(R.id.platformEventQrCodeForScanImageView);
        _activity.onBackPressed();
        // A null name with flag 1 (POP_BACK_STACK_INCLUSIVE) pops the whole back stack, returning
        // to home.
        _activity.getSupportFragmentManager().popBackStackImmediate(null, 1);
        waitForScreen(_activity, CustomHomeFragment.class);
        tapTile(_activity, "userProfileWithQRCode");
        CustomPlatformEventQRCodeFragment qrCode = waitForScreen(_activity, CustomPlatformEventQRCodeFragment.class);
        // The profile's QR screen must show a registration code ending in /QRCode.
        assertTrue(qrCode.platformEventRegistration.PelvaliaEventPlatformRegCode.endsWith("/QRCode"));
        waitForImage(R.id.platformEventQrCodeForScanImageView);
    }

    @Test
    public void eachMenuTapReachesBothAnalytics() throws Exception {
        tapTile(_activity, "faq");
        waitForScreen(_activity, FAQListFragment.class);

        // Only the last recorded hit is checked, so it must belong to the FAQ tap.
        Map<String, String> hit = Tracker.sentHits.get(Tracker.sentHits.size() - 1);
        assertEquals("faq", hit.get("label"));
        assertEquals("go_to_view", hit.get("action"));
        // The Facebook event is checked the same way: the last one logged must be the navigation
        // to faq.
        AppEventsLogger.Event event = AppEventsLogger.loggedEvents.get(AppEventsLogger.loggedEvents.size() - 1);
        assertEquals("navigation", event.name);
        assertEquals("faq", event.parameters.getString("fb_content_id"));
    }
}
