/*
 * Runs the app's start, splash, sign-up, login, password reset, registration and home menu as a
 * new user meets them, through the Screens helpers. start launches MainActivity against
 * StandInServer and keeps its controller and activity in fields. tap and type act on views by id
 * in that activity, and waitForHome waits until the first home tile is filled. tearDown destroys
 * whichever controller start set last, so every test must leave one alive. Preferences such as the
 * access token outlast restart within a test, which the social login and stored-token tests rely
 * on.
 */
package com.torritor.circusapp;

import static com.torritor.circusapp.Screens.launch;
import static com.torritor.circusapp.Screens.waitFor;
import static com.torritor.circusapp.Screens.waitForDialog;
import static com.torritor.circusapp.Screens.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalia.loginlib.ForgotPasswordFragment;
import com.pelvalia.loginlib.LoginFragment;
import com.pelvalia.loginlib.LoginHelper;
import com.pelvalia.loginlib.RegistrationFragment;
import com.pelvalia.loginlib.SignUpFragment;
import com.pelvalia.loginlib.SplashScreenFragment;
import com.pelvalia.menulib.NavMenuItemRecyclerViewAdapter;
import com.pelvalia.mobileapilib.models.Asset;
import com.pelvalia.mobileapilib.models.NavMenuItem;
import com.pelvalia.mobileapilib.models.User;
import com.pelvalia.mobileapilib.models.UserLocation;
import com.torritor.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;

/**
 * The start, the login screens and the home menu, tried as a new user would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    private ActivityController<MainActivity> _controller;
    private MainActivity _activity;

    @After
    public void tearDown() {
        // socialButtonsSendANewUserToRegistrationAndAKnownOneHome destroys its own controllers and
        // calls start() once more at its end, so there is always one live controller to tear down.
        _controller.pause().stop().destroy();
    }

    private void start() throws Exception {
        _controller = launch();
        _activity = _controller.get();
    }

    private void restart() throws Exception {
        // The running activity is destroyed before the next launch, so only one MainActivity is
        // live at a time.
        _controller.pause().stop().destroy();
        start();
    }

    private void tap(int id) {
        // performClick runs the listener at once, but any work the listener starts still needs a
        // wait.
        _activity.findViewById(id).performClick();
    }

    /**
     * Sets the text directly, with no focus change or key events.
     */
    private void type(int id, String text) {
        ((TextView) _activity.findViewById(id)).setText(text);
    }

    /** The home menu, once its tiles have their images. Its first tile is the profile. */
    private View waitForHome() throws Exception {
        waitForScreen(_activity, CustomHomeFragment.class);
        final RecyclerView tiles = (RecyclerView) _activity.findViewById(R.id.navMenuItemlist);
        waitFor("home tiles", new Callable<Boolean>() {
            public Boolean call() {
                View first = tiles.getChildAt(0);
                // The row adapter hides menuItemTextView1 while an item's image has not arrived,
                // as aRecycledMenuRowKeepsNothingOfItsLastItem shows. A visible text therefore
                // means the first tile is filled.
                return first != null && first.findViewById(R.id.menuItemTextView1).getVisibility() == View.VISIBLE;
            }
        });
        // getChildAt(0) is the first laid-out row, which is item 0 only while the list has not
        // been scrolled.
        return tiles.getChildAt(0);
    }

    private void register(String firstName) throws Exception {
        waitForScreen(_activity, RegistrationFragment.class);
        type(R.id.registration_FirstNameEditText, firstName);
        type(R.id.registration_LastNameEditText, "Acrobat");
        // Month-day-year with dashes, the form the registration screen shows for a stored date;
        // the dotted form is refused in the sign-up test.
        type(R.id.registration_BirthdateEditText, "03-15-1990");
        type(R.id.registration_ZipCodeEditText, "12345");
        tap(R.id.registration_SignUpButton);
    }

    @Test
    public void firstStartShowsTheSplashWithLoginSignUpAndMaybeLater() throws Exception {
        start();
        waitForScreen(_activity, SplashScreenFragment.class);
        // The loop variable is final so each anonymous Callable can capture its button id; the
        // buttons are waited for one after another.
        for (final int id : new int[]{R.id.splashScreen_LoginButton, R.id.splashScreen_SignupButton, R.id.splashScreen_LaterButton}) {
            waitFor("button image", new Callable<Boolean>() {
                public Boolean call() {
                    return ((ImageButton) _activity.findViewById(id)).getDrawable() != null;
                }
            });
        }
    }

    @Test
    public void maybeLaterRegistersAGhostAndShowsHome() throws Exception {
        start();
        waitForScreen(_activity, SplashScreenFragment.class);
        // A second tap sends a second request; both answers come before the screen changes.
        tap(R.id.splashScreen_LaterButton);
        tap(R.id.splashScreen_LaterButton);
        // Sleeping does not idle the looper, so no queued screen change can run between the two
        // answers.
        Thread.sleep(1500);

        View profile = waitForHome();
        assertEquals("Welcome!", ((TextView) profile.findViewById(R.id.menuItemTextView1)).getText().toString());
        // received() holds entries such as "POST /prod/Account/GhostRegistration", sometimes
        // followed by the request body.
        assertTrue(StandInServer.received().contains("POST /prod/Account/GhostRegistration"));
        // The token goes to the default preferences under the same key that a stored-token start
        // reads.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(_activity).getString("access_token", null));
    }

    @Test
    public void emailSignUpChecksTheFormThenRegistersAndTheProfileTileShowsTheName() throws Exception {
        start();
        waitForScreen(_activity, SplashScreenFragment.class);
        tap(R.id.splashScreen_SignupButton);
        waitForScreen(_activity, SignUpFragment.class);

        // The form is first sent empty, then with two different passwords. Then come three
        // matching passwords that each lack something "Tumble1!" has: a capital and a symbol, a
        // digit, or length.
        tap(R.id.signUp_EmailSignUpButton);
        waitForDialog("Required Fields Empty");
        // nanoTime makes the address new on every run.
        type(R.id.signUp_EmailEditText, "tumbler" + System.nanoTime() + "@circus.example");
        type(R.id.signUp_PasswordEditText, "Tumble1!");
        type(R.id.signUp_ConfirmPasswordEditText, "Tumble2!");
        tap(R.id.signUp_EmailSignUpButton);
        waitForDialog("Password Mismatch");
        for (String bad : new String[]{"tumble1", "Tumble!", "Tu1!"}) {
            type(R.id.signUp_PasswordEditText, bad);
            type(R.id.signUp_ConfirmPasswordEditText, bad);
            tap(R.id.signUp_EmailSignUpButton);
            waitForDialog("Password Failure");
        }
        type(R.id.signUp_PasswordEditText, "Tumble1!");
        type(R.id.signUp_ConfirmPasswordEditText, "Tumble1!");
        tap(R.id.signUp_EmailSignUpButton);

        // An accepted sign-up opens the registration form. Sent empty, its Required Entry message
        // must name all three required fields. A dotted birthdate is then refused before register
        // fills the form properly.
        waitForScreen(_activity, RegistrationFragment.class);
        tap(R.id.registration_SignUpButton);
        String message = waitForDialog("Required Entry");
        assertTrue(message, message.contains("First name is required.") && message.contains("Birthdate is required.")
                && message.contains("Zip is required."));
        type(R.id.registration_BirthdateEditText, "15.03.1990");
        tap(R.id.registration_SignUpButton);
        assertTrue(waitForDialog("Required Entry").contains("Birthdate is invalid."));
        register("Tina");

        View profile = waitForHome();
        // The profile tile shows the first name given to register and, in its second text, the
        // last name "Acrobat" that register always types.
        assertEquals("Tina", ((TextView) profile.findViewById(R.id.menuItemTextView1)).getText().toString());
        assertEquals("Acrobat", ((TextView) profile.findViewById(R.id.menuItemTextView2)).getText().toString());
    }

    @Test
    public void emailLoginRefusesAWrongPasswordAndTakesTheRightOne() throws Exception {
        start();
        waitForScreen(_activity, SplashScreenFragment.class);
        tap(R.id.splashScreen_LoginButton);
        waitForScreen(_activity, LoginFragment.class);

        type(R.id.login_EmailEditText, "juggler@circus.example");
        type(R.id.login_PasswordEditText, "Juggler2!");
        tap(R.id.login_EmailLoginButton);
        // The wrong password differs from the accepted one only in its digit; the refusal shows as
        // the Login Unsuccessful dialog.
        waitForDialog("Login Unsuccessful");

        type(R.id.login_PasswordEditText, "Juggler1!");
        tap(R.id.login_EmailLoginButton);
        waitForHome();
    }

    @Test
    public void forgotPasswordSendsTheResetRequest() throws Exception {
        start();
        waitForScreen(_activity, SplashScreenFragment.class);
        tap(R.id.splashScreen_LoginButton);
        waitForScreen(_activity, LoginFragment.class);
        type(R.id.login_EmailEditText, "clown@circus.example");
        // The reset screen must open with the email typed on the login screen already in its
        // field.
        tap(R.id.login_ForgotYourPassword);

        waitForScreen(_activity, ForgotPasswordFragment.class);
        assertEquals("clown@circus.example", ((TextView) _activity.findViewById(R.id.forgotPassword_EmailEditText)).getText().toString());
        tap(R.id.forgotPassword_SendButton);
        assertTrue(waitForDialog("Forgot Password").startsWith("A password reset has been sent"));
        waitFor("reset request", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The expected entry includes the JSON body, so the address sent must match
                // exactly.
                return StandInServer.received().contains("POST /prod/Account/ForgotPassword {\"Email\":\"clown@circus.example\"}");
            }
        });
        // Without the server the screen says so.
        StandInServer.stop();
        try {
            tap(R.id.forgotPassword_SendButton);
            assertEquals("Unable to communicate with the application server.", waitForDialog("Forgot Password"));
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void aStoredBirthdateLeavesTheLaterDatesToPick() throws Exception {
        start();
        waitForScreen(_activity, SplashScreenFragment.class);
        User user = new User();
        user.Email = "tina@circus.example";
        user.Address = new UserLocation();
        user.BirthYear = 1990;
        user.BirthMonth = 3;
        user.BirthDay = 15;
        // commitNow replaces the fragment synchronously, so its field can be read on the next line
        // without idling.
        _activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, RegistrationFragment.newInstance(user)).commitNow();
        // The stored parts 1990, 3 and 15 must show as 03-15-1990, so month 3 is shown as March.
        assertEquals("03-15-1990", ((TextView) _activity.findViewById(R.id.registration_BirthdateEditText)).getText().toString());

        tap(R.id.registration_BirthdateEditText);
        Calendar latest = Calendar.getInstance();
        latest.setTimeInMillis(((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMaxDate());
        // The picker's latest date must fall seven years before the current year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 7, latest.get(Calendar.YEAR));
    }

    /** A row rebound to another item shows nothing of the one before, nor opens it. */
    @Test
    public void aRecycledMenuRowKeepsNothingOfItsLastItem() throws Exception {
        start();
        // The three items exercise one reused row: one with a loaded drawable, one whose Asset has
        // no content yet, and one with neither a link nor an Asset.
        NavMenuItem profile = new NavMenuItem();
        profile.LinkURL = "userProfileWithQRCode";
        profile.Asset = new Asset();
        profile.Asset.setDrawableContent(new ColorDrawable(Color.RED));
        NavMenuItem loading = new NavMenuItem();
        loading.LinkURL = "faq";
        loading.Asset = new Asset();
        NavMenuItem bare = new NavMenuItem();
        NavMenuItemRecyclerViewAdapter adapter = new NavMenuItemRecyclerViewAdapter("navmenu", "Home",
                Arrays.asList(profile, loading, bare), _activity);
        // View type 0, with a bare FrameLayout as the parent the row is inflated against. The same
        // holder is then bound to positions 0, 1 and 2 in turn.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(_activity), 0);

        adapter.onBindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.menuItemTextView1).getVisibility());
        adapter.onBindViewHolder(row, 1);
        // Binding item 1 after item 0 must drop item 0's red drawable and hide the text while item
        // 1's content is missing.
        assertNull(((ImageView) row.itemView.findViewById(R.id.menuItemImageView)).getDrawable());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.menuItemTextView1).getVisibility());
        adapter.onBindViewHolder(row, 2);
        assertFalse(row.itemView.hasOnClickListeners());
    }

    @Test
    public void socialButtonsSendANewUserToRegistrationAndAKnownOneHome() throws Exception {
        // For each social button, a first pass signs up and registers a new user, and a second
        // pass logs the same user in and must go straight home.
        for (int button : new int[]{R.id.facebookLoginButton, R.id.twitterLoginButton}) {
            start();
            waitForScreen(_activity, SplashScreenFragment.class);
            tap(R.id.splashScreen_SignupButton);
            waitForScreen(_activity, SignUpFragment.class);
            tap(button);
            register("Sam");
            waitForHome();

            // Logging out before the restart clears the stored login, so the next start shows the
            // splash instead of going home.
            LoginHelper.LogOut(_activity);
            restart();
            waitForScreen(_activity, SplashScreenFragment.class);
            tap(R.id.splashScreen_LoginButton);
            waitForScreen(_activity, LoginFragment.class);
            tap(button);
            waitForHome();
            LoginHelper.LogOut(_activity);
            // Destroyed here, because the next round's start replaces _controller; the start()
            // after the loop leaves tearDown a controller.
            _controller.pause().stop().destroy();
        }
        start();
    }

    @Test
    public void aLaterStartWithAStoredTokenGoesStraightHome() throws Exception {
        // The token is stored before start, and the check right after launch comes with no wait,
        // so the home screen is picked while the activity is set up.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("access_token", "stored-token").apply();
        start();
        assertTrue(Screens.current(_activity) instanceof CustomHomeFragment);
        waitForHome();
    }
}
