/*
 * Integration tests that drive MobileAPI and the repositories against StandInServer, which setUp
 * starts before each test. Results come back in two ways. EventBus events are caught by a
 * catch-all subscriber into a blocking queue that next() searches by type. Local NOTIFICATION
 * broadcasts are kept in a list that nextBroadcast() fills by idling the main looper. setUp clears
 * the token and initializes MobileAPI and ScoreTracker before registering both listeners, and
 * tearDown unregisters them so that events from one test do not reach the next.
 */
package com.pelvalia.mobileapilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvalia.mobileapilib.Repositories.AssetRepository;
import com.pelvalia.mobileapilib.Repositories.ContentGalleryRepository;
import com.pelvalia.mobileapilib.Repositories.MenuRepository;
import com.pelvalia.mobileapilib.Repositories.MetricRepository;
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;
import com.pelvalia.mobileapilib.Repositories.PhotoRepository;
import com.pelvalia.mobileapilib.Repositories.PlatformEventRepository;
import com.pelvalia.mobileapilib.Repositories.PollRepository;
import com.pelvalia.mobileapilib.Repositories.TriviaRepository;
import com.pelvalia.mobileapilib.Repositories.UserRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse.EmailLoginResult;
import com.pelvalia.mobileapilib.eventBusMessages.DeleteItemResponse;
import com.pelvalia.mobileapilib.eventBusMessages.EmailSignupResult;
import com.pelvalia.mobileapilib.eventBusMessages.LeaderboardResponse;
import com.pelvalia.mobileapilib.eventBusMessages.LogAppActionResult;
import com.pelvalia.mobileapilib.eventBusMessages.RegistrationResult;
import com.pelvalia.mobileapilib.eventBusMessages.TokenExchangeResult;
import com.pelvalia.mobileapilib.eventBusMessages.TriviaSetResponseSetResult;
import com.google.gson.Gson;
import com.pelvalia.mobileapilib.models.Asset;
import com.pelvalia.mobileapilib.models.ContentGallery;
import com.pelvalia.mobileapilib.models.MobileApp;
import com.pelvalia.mobileapilib.models.NavMenu;
import com.pelvalia.mobileapilib.models.Photo;
import com.pelvalia.mobileapilib.models.ScoreTracker;
import com.pelvalia.mobileapilib.models.TriviaSetResponseSet;
import com.pelvalia.mobileapilib.models.User;
import com.torritor.standin.StandInServer;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * MobileAPI and the repositories against the stand-in server, as the screens use them.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileAPITest {

    /**
     * Compared with the Status fields of results and with the result extra of broadcasts.
     */
    private static final String SUCCESS = "com.pelvalia.commlib.SUCCESS";

    /**
     * EventBus's default mode calls subscribers on the posting thread, which is often a
     * repository's worker, so a thread-safe queue is used.
     */
    private final BlockingQueue<Object> _events = new LinkedBlockingQueue<>();
    /**
     * Filled only when the main looper runs, and that happens on the test thread when
     * nextBroadcast idles it.
     */
    private final List<Intent> _broadcasts = new ArrayList<>();
    private final BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            _broadcasts.add(intent);
        }
    };
    private Application _app;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        _app = RuntimeEnvironment.getApplication();
        MobileAPI.initialize(_app);
        // A null token makes each test begin logged out; registerGhost or a login supplies a new
        // one.
        MobileAPI.setTokenValue(null);
        ScoreTracker.initialize(_app);
        EventBus.getDefault().register(this);
        // The filter matches only the NOTIFICATION action, which is the one postDataItem and
        // postDataItemAsset answer with here.
        LocalBroadcastManager.getInstance(_app).registerReceiver(_receiver, new IntentFilter("com.pelvalia.commlib.NOTIFICATION"));
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(_app).unregisterReceiver(_receiver);
    }

    @Subscribe
    public void onEvent(Object event) {
        _events.add(event);
    }

    @Test
    public void menuGalleryAndImageComeFromTheServer() throws Exception {
        MenuRepository.getMenuAsync(_app, "Home");
        NavMenu menu = next(NavMenu.class);
        assertEquals("userProfileWithQRCode", menu.Items.get(0).LinkURL);
        assertTrue(new File(_app.getFilesDir(), "data/navmenus/Home.json").exists());

        ContentGalleryRepository.getContentGalleryAsync(_app, "Unscrambler");
        ContentGallery gallery = next(ContentGallery.class);
        assertEquals(24, gallery.Pages.get(2).Elements.size());

        // Loads the first menu item's asset under the request key "test"; the response carries
        // that key back.
        AssetRepository.getAssetContentAsync(_app, menu.Items.get(0).Asset, "test", null);
        AssetContentResponse image = next(AssetContentResponse.class);
        // A positive intrinsic width shows that real image data was decoded.
        assertTrue(image.getDrawableContent().getIntrinsicWidth() > 0);
    }

    @Test
    public void signUpThenEmailLoginTakesTheRightPasswordOnly() throws Exception {
        // nanoTime makes the email unique on each run, so the sign-up cannot collide with a user
        // created earlier.
        String email = "visitor" + System.nanoTime() + "@circus.example";
        User user = new User();
        user.Email = email;
        user.Password = "Secret1!";
        MobileAPI.startEmailSignUp(_app, user);
        EmailSignupResult signUp = next(EmailSignupResult.class);
        assertEquals(SUCCESS, signUp.Status);
        assertEquals(email, signUp.User.Email);

        // Clearing the token makes each login stand on its own credentials.
        MobileAPI.setTokenValue(null);
        MobileAPI.startEmailLogin(_app, email, "Wrong1!");
        EmailLoginResult refused = next(EmailLoginResult.class);
        assertEquals("com.pelvalia.commlib.FAILURE", refused.Status);

        MobileAPI.startEmailLogin(_app, email, "Secret1!");
        assertEquals(SUCCESS, next(EmailLoginResult.class).Status);
        // The new token goes with the next request.
        assertTrue(MobileAPI.getWithoutCache("User").contains(email));

        // forgotPassword yields no event here, so the test checks the server's request log:
        // method, path and a JSON body that starts with the email.
        MobileAPI.forgotPassword(email);
        assertTrue(StandInServer.received().contains("POST /prod/Account/ForgotPassword {\"Email\":\"" + email));
    }

    @Test
    public void socialTokenMakesANewUserThenFindsThatUser() throws Exception {
        // A unique token makes the first exchange create a user; the second exchange with the same
        // token must find that user.
        String facebookToken = "facebook" + System.nanoTime();
        MobileAPI.startExchangeToken(_app, "Facebook", facebookToken);
        TokenExchangeResult first = next(TokenExchangeResult.class);
        assertEquals(SUCCESS, first.Status);
        assertTrue(first.IsNewUser);
        assertNotNull(first.User.Email);
        assertNotNull(first.User.Address);

        MobileAPI.startExchangeToken(_app, "Facebook", facebookToken);
        TokenExchangeResult again = next(TokenExchangeResult.class);
        assertFalse(again.IsNewUser);
        assertEquals(first.User.Id, again.User.Id);
    }

    @Test
    public void appActionAndTriviaEarnPointsAndRaiseTheTotal() throws Exception {
        // Ghost registration gives the session a token, so that the points below are credited to a
        // user.
        registerGhost();
        MobileAPI.logAppAction("CompleteMemoryMatchBeginner");
        assertEquals(10, next(LogAppActionResult.class).getPointsEarned());
        // ScoreTracker's total follows the points earned: 10 after this action.
        assertEquals(10, ScoreTracker.getCurrentTotal());

        TriviaSetResponseSet responses = new TriviaSetResponseSet();
        responses.TriviaSetId = "Trivia1";
        responses.Score = 2;
        responses.Attempted = 3;
        // The points for this trivia result come from the server; the total then adds up: 10 + 20
        // = 30.
        MobileAPI.postTriviaSetResponseSet(responses);
        assertEquals(20, next(TriviaSetResponseSetResult.class).getPointsEarned());
        assertEquals(30, ScoreTracker.getCurrentTotal());
    }

    @Test
    public void postedPhotoComesBackByBroadcastAndCanBeSharedAndDeleted() throws Exception {
        registerGhost();
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("Caption", "Coloring Book");
        // postDataItem answers by a NOTIFICATION broadcast rather than an EventBus event.
        MobileAPI.postDataItem(_app, "photo", metadata, true);
        Intent created = nextBroadcast();
        assertEquals("com.pelvalia.commlib.action.POSTDATAITEM", created.getStringExtra("com.pelvalia.commlib.command"));
        assertEquals(SUCCESS, created.getStringExtra("com.pelvalia.commlib.result"));
        assertEquals("photo", created.getStringExtra("com.pelvalia.commlib.extra.DATAITEMTYPE"));
        // The data extra begins with the new item's id; split(":")[0] takes the part before the
        // first colon, so "abc:x" gives "abc".
        String id = created.getStringExtra("com.pelvalia.commlib.data").split(":")[0];

        // The asset upload reads photo/<id>.jpg from the external files dir; a three-byte file is
        // enough for this upload to succeed here.
        FileUtils.writeByteArrayToFile(new File(_app.getExternalFilesDir(null), "photo/" + id + ".jpg"), new byte[] {1, 2, 3});
        MobileAPI.postDataItemAsset(_app, "photo", id);
        assertEquals(SUCCESS, nextBroadcast().getStringExtra("com.pelvalia.commlib.result"));

        PhotoRepository.getPageOfPhotosAsync(_app, "MyPhotos", 0, 5);
        // The first photo on page 0 (up to five photos) is the one just posted.
        assertEquals(id, next(Photo[].class)[0].Id);

        // Sharing is a postDataItem on the path photo/<id>/share with no metadata; its data extra
        // is JSON holding photoShareUrl.
        MobileAPI.postDataItem(_app, "photo/" + id + "/share", null, false);
        String share = nextBroadcast().getStringExtra("com.pelvalia.commlib.data");
        assertTrue(new JSONObject(share).getString("photoShareUrl").contains("photo/" + id + "/"));

        MobileAPI.deleteDataItem(_app, "photo", id);
        DeleteItemResponse deleted = next(DeleteItemResponse.class);
        assertEquals(SUCCESS, deleted.Status);
        assertEquals(id, deleted.Id);
    }

    @Test
    public void repositoriesFallBackToCachedOrBundledCopiesWhenTheServerIsDown() throws Exception {
        // This fetch, made while the server is up, leaves the cached copy that the offline fetch
        // below falls back to.
        MetricRepository.getLeaderboardAsync(_app, "1");
        int leaders = next(LeaderboardResponse.class).getScores().length;
        // The finally block restarts the server even if an assertion fails.
        StandInServer.stop();
        try {
            MetricRepository.getLeaderboardAsync(_app, "1");
            assertEquals(leaders, next(LeaderboardResponse.class).getScores().length);
            // A single file under data/metrics shows that the offline fetch did not write another.
            assertEquals(1, new File(_app.getFilesDir(), "data/metrics").list().length);

            // With the server down, no MobileApp.json is written, so initializeMobileApp still
            // returns an app with PrimaryMetricId "1" from elsewhere.
            MobileAPI.populateMobileAppCache(_app);
            assertFalse(new File(_app.getFilesDir(), "data/MobileApp.json").exists());
            assertEquals("1", MobileAppRepository.initializeMobileApp(_app).PrimaryMetricId);

            // For this path, getWithoutCache gives an empty JSON array when the server cannot be
            // reached.
            assertEquals("[]", MobileAPI.getWithoutCache("PhotoGallery/MyPhotos/PhotosPaged?skip=0&take=5"));
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void eventsGoInBundlesAndAnAppWithoutModulesGivesDefaultConfigs() throws Exception {
        PlatformEventRepository.getPlatformEventMenuAsync(_app, "Events");
        NavMenu menu = next(NavMenu.class);
        // The menu loads the item's image into the event's own asset.
        menu.Items.get(0).Asset.setDrawableContent(new ColorDrawable());
        // After the asset has its drawable, Extras must still write itself to a parcel; a nonzero
        // dataSize shows it wrote something.
        Parcel parcel = Parcel.obtain();
        menu.Items.get(0).Extras.writeToParcel(parcel, 0);
        assertTrue(parcel.dataSize() > 0);
        parcel.recycle();

        // JSON naming no modules must still yield a Login config.
        assertNotNull(new Gson().fromJson("{\"Name\":\"Circus\"}", MobileApp.class).getModuleConfigOrDefault("Login"));
    }

    @Test
    public void anAssetThatCannotBeLoadedStillAnswersItsRequest() throws Exception {
        // An asset pointing at a blob the server does not have.
        Asset missing = new Gson().fromJson("{\"Container\":\"home\",\"Name\":\"missing.png\",\"ContentType\":\"image/png\"}", Asset.class);
        AssetRepository.getAssetContentAsync(_app, missing, "missing", null);
        AssetContentResponse response = next(AssetContentResponse.class);
        assertEquals("missing", response.getRequestKey());
        // The response still arrives with its key, but with a null drawable.
        assertNull(response.getDrawableContent());
    }

    @Test
    public void readersAreClosedAndBadAnswersStayInTheirThreads() throws Exception {
        File data = new File(_app.getFilesDir(), "data");
        // Seeds malformed cache files: User.json holds an array, and the poll and trivia files
        // hold truncated JSON.
        FileUtils.writeStringToFile(new File(data, "User/User.json"), "[]", "UTF-8");
        FileUtils.writeStringToFile(new File(data, "polls/Broken.json"), "{\"Title\":", "UTF-8");
        FileUtils.writeStringToFile(new File(data, "triviasets/triviasets.json"), "[{\"Id\":", "UTF-8");
        MobileAPI.populateMobileAppCache(_app);
        // _currentApp is set back to null by reflection so that initializeMobileApp loads the app
        // again rather than returning the one it already holds.
        Field currentApp = MobileAppRepository.class.getDeclaredField("_currentApp");
        currentApp.setAccessible(true);
        currentApp.set(null, null);
        assertEquals("1", MobileAppRepository.initializeMobileApp(_app).PrimaryMetricId);

        // The repositories' threads join this group, which keeps what escapes them.
        final List<Throwable> escaped = new CopyOnWriteArrayList<>();
        // A thread started without a group joins its creator's group, so every thread the
        // repositories start from caller reports its uncaught exceptions here.
        ThreadGroup group = new ThreadGroup("repositories") {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                escaped.add(e);
            }
        };
        Thread caller = new Thread(group, () -> {
            UserRepository.getCurrentUserAsync(_app);
            PollRepository.getPollMenuAsync(_app, "Broken");
            TriviaRepository.getTriviaSetMenuAsync(_app, "Trivia");
            MetricRepository.getLeaderboardAsync(_app, "1");
        });
        caller.start();
        caller.join();
        // activeCount is only an estimate, hence the spare slots; enumerate returns how many
        // threads it filled, and each one is joined for up to 10 s.
        Thread[] started = new Thread[group.activeCount() + 4];
        for (int i = group.enumerate(started) - 1; i >= 0; i--) {
            started[i].join(10000);
        }
        // An empty list prints as "[]", so any escaped exception shows up in the failure message.
        assertEquals("[]", escaped.toString());
        // Canonical path, because /proc links resolve to real paths and would not match a path
        // through a symlink.
        assertEquals("[]", openFiles(data.getCanonicalPath()).toString());
    }

    /** The files this process holds open whose path starts with prefix (Linux). */
    private static List<String> openFiles(String prefix) {
        List<String> open = new ArrayList<>();
        // Each entry in /proc/self/fd is a symbolic link to a file this process has open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                String target = Files.readSymbolicLink(fd.toPath()).toString();
                if (target.startsWith(prefix)) {
                    open.add(target);
                }
            } catch (IOException e) {
                // Closed meanwhile.
            }
        }
        return open;
    }

    /**
     * Registers a ghost user and asserts success; the token it yields goes with later requests.
     */
    private void registerGhost() throws InterruptedException {
        MobileAPI.startGhostRegistration(_app);
        assertEquals(SUCCESS, next(RegistrationResult.class).Status);
    }

    /** The next event of that type on the EventBus, waiting up to 10 s. */
    private <T> T next(Class<T> type) throws InterruptedException {
        // A single deadline covers all polls, so skipping events of other types does not extend
        // the 10 s wait; skipped events are dropped.
        long end = System.currentTimeMillis() + 10000;
        Object event;
        // Once the remaining time is zero or less, poll returns null at once and the loop ends in
        // the AssertionError.
        while ((event = _events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (type.isInstance(event)) {
                return type.cast(event);
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " posted");
    }

    /** The next NOTIFICATION broadcast, delivered when the main looper runs. */
    private Intent nextBroadcast() throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s, each idling the main looper so queued broadcasts
        // are delivered.
        for (int i = 0; i < 200 && _broadcasts.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("No broadcast", _broadcasts.isEmpty());
        // The oldest broadcast is taken first, so broadcasts are read in the order they arrived.
        return _broadcasts.remove(0);
    }
}
