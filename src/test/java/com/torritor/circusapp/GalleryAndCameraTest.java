/*
 * Tries the user's photo gallery, a single photo with its share buttons, deleting photos, and the
 * camera, with each test starting from a freshly launched home activity. What the list shows is
 * compared with what the server lists: serverIds reads the gallery fresh through
 * MobileAPI.getWithoutCache, and ids reads every photo the adapter holds by binding a new holder
 * for each position. scrollToTheEnd, firstSeedPhoto and pause build on waitFor to drive paging,
 * and answerPermissionDialog feeds a permission result back to the activity. PhoneCamera replaces
 * the camera only in the two tests that name it in @Config, and openCamera grants its permission
 * and runs the surface callbacks by hand.
 */
package com.torritor.circusapp;

import static com.torritor.circusapp.Screens.waitFor;
import static com.torritor.circusapp.Screens.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;
import com.pelvalia.gallerylib.PhotoFragment;
import com.pelvalia.gallerylib.PhotoListFragment;
import com.pelvalia.gallerylib.PhotoListItemRecyclerViewAdapter;
import com.pelvalia.menulib.NavMenuFragment;
import com.pelvalia.mobileapilib.MobileAPI;
import com.pelvalia.mobileapilib.eventBusMessages.DeleteItemResponse;
import com.pelvalia.mobileapilib.models.Photo;
import com.pelvalia.photolib.CameraFragment;
import com.torritor.standin.StandInServer;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The photo galleries, a photo and its sharing, deleting a photo, and the camera, tried as a new
 * user would from the home menu (tiles: 6 photo galleries, 13 camera).
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryAndCameraTest {

    /**
     * Set by startAsNewUser, which every test reaches, so tearDown needs no null check.
     */
    private MainActivity _activity;
    private ActivityController<MainActivity> _controller;

    @After
    public void tearDown() {
        _controller.pause().stop().destroy();
    }

    /**
     * Launches home with a newly registered user; every test reaches this before touching
     * _activity.
     */
    private void startAsNewUser() throws Exception {
        _controller = Screens.launchHome();
        _activity = _controller.get();
    }

    /** Home, Photo galleries, My photos (the user-shareable one): its list of photos. */
    private RecyclerView openMyPhotos() throws Exception {
        startAsNewUser();
        Screens.tapTile(_activity, "menu-type-photo-gallery-list:PhotoGalleries");
        waitForScreen(_activity, NavMenuFragment.class);
        // The first row of the galleries menu is the user's own gallery.
        Screens.tapItem((RecyclerView) _activity.findViewById(R.id.navMenuItemlist), 0);
        waitForScreen(_activity, PhotoListFragment.class);
        // The list is returned as soon as the screen is up, possibly before any page has arrived.
        return (RecyclerView) _activity.findViewById(R.id.list);
    }

    /** The photos the list holds, in order. */
    private static List<String> ids(RecyclerView list) {
        // Binding a new holder for every position reads the adapter's data rather than the rows on
        // screen, so rows scrolled out of view are counted too.
        PhotoListItemRecyclerViewAdapter adapter = (PhotoListItemRecyclerViewAdapter) list.getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            PhotoListItemRecyclerViewAdapter.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            ids.add(holder.mPhoto.Id);
        }
        return ids;
    }

    /**
     * Asks for up to 1000 photos in one request, which the tests treat as the whole gallery in
     * server order.
     */
    private static List<String> serverIds() {
        List<String> ids = new ArrayList<>();
        for (Photo photo : new Gson().fromJson(MobileAPI.getWithoutCache("PhotoGallery/MyPhotos/PhotosPaged?skip=0&take=1000"), Photo[].class)) {
            ids.add(photo.Id);
        }
        return ids;
    }

    /** Scrolls the list to its end until it holds the whole gallery, as the server has it. */
    private void scrollToTheEnd(final RecyclerView list) throws Exception {
        // The server's total is read once, before the list starts paging.
        final int total = serverIds().size();
        waitFor("whole gallery", () -> {
            // Each check scrolls to the last loaded item, so the list asks for its next page, and
            // stops once it holds at least the server's total.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() >= total;
        });
        // The pause lets any extra page arrive; the exact comparison then catches a page fetched
        // twice or items out of order.
        pause(300);
        assertEquals(serverIds(), ids(list));
    }

    /** The row of the gallery's first own (not camera-made) photo, brought into view. */
    private int firstSeedPhoto(final RecyclerView list) throws Exception {
        scrollToTheEnd(list);
        // Gallery ids starting with P mark the own photos; findFirst().get() throws if there is
        // none, and indexOf gives -1 if the list lacks it.
        final int position = ids(list).indexOf(serverIds().stream().filter(id -> id.startsWith("P")).findFirst().get());
        // Scrolls until a holder for the row is bound, so callers can click it or read its photo.
        waitFor("row " + position, () -> {
            list.scrollToPosition(position);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return position;
    }

    private void pause(long millis) throws Exception {
        // Wall-clock based; the wait is done through waitFor like every other wait in the tests.
        final long end = System.currentTimeMillis() + millis;
        waitFor("time", () -> System.currentTimeMillis() > end);
    }

    /** Answers the permission dialog that is up, as the user does; returns what it asked for. */
    private String answerPermissionDialog(int answer) {
        // Robolectric records a permission request as a started activity whose extra holds the
        // permission names.
        Intent request = shadowOf(_activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // On a grant, the application is given the permissions first, so later permission checks
        // agree with the reported result.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(_activity.getApplication()).grantPermissions(names);
        }
        // Each requested permission gets the same answer.
        int[] results = new int[names.length];
        Arrays.fill(results, answer);
        shadowOf(_activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // Returned as text, for example "[android.permission.CAMERA]", for an exact comparison.
        return Arrays.toString(names);
    }

    private static String sharesLogged(String photoId) throws Exception {
        StringBuilder platforms = new StringBuilder();
        // Each request line is matched on its own; a share-log POST for this photo adds its
        // Platform name, so the result reads like "Email Facebook Twitter ".
        for (String line : StandInServer.received().split("\n")) {
            // The photo id goes into the pattern as written, so its characters are read as regex
            // syntax.
            Matcher m = Pattern.compile("POST /prod/photo/" + photoId + "/sharelog .*\"Platform\":\"(\\w+)\".*").matcher(line);
            if (m.matches()) {
                platforms.append(m.group(1)).append(' ');
            }
        }
        return platforms.toString();
    }

    @Test
    public void aGalleryPagesFiveAtATimeToItsEndAndItsColumnButtonsSetTheGrid() throws Exception {
        final RecyclerView list = openMyPhotos();
        scrollToTheEnd(list);
        // A request starting at item 10 with five items shows the gallery was fetched five at a
        // time, at least to its third page.
        assertTrue(StandInServer.received().contains("GET /prod/PhotoGallery/MyPhotos/PhotosPaged?skip=10&take=5"));
        waitFor("thumbnail", () -> ((ImageView) list.getChildAt(0).findViewById(R.id.content)).getDrawable() != null);

        View[] columns = {_activity.findViewById(R.id.imageButton), _activity.findViewById(R.id.imageButton2), _activity.findViewById(R.id.imageButton3)};
        // One column gives a plain list rather than a grid, and its button is fully opaque.
        columns[0].performClick();
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(1.0f, columns[0].getAlpha(), 0);
        // Another column count pages on from there: nothing is fetched twice.
        columns[1].performClick();
        pause(300);
        assertEquals(serverIds(), ids(list));

        // Back from a photo, the grid and its highlighted button are the chosen ones.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitForScreen(_activity, PhotoFragment.class);
        _activity.onBackPressed();
        waitForScreen(_activity, PhotoListFragment.class);
        // The list is looked up again because the screen's views are new after Back.
        assertEquals(2, ((GridLayoutManager) ((RecyclerView) _activity.findViewById(R.id.list)).getLayoutManager()).getSpanCount());
        float[] alphas = new float[3];
        for (int i = 0; i < 3; i++) {
            // Buttons are looked up again by id for the same reason; each must keep its image.
            alphas[i] = _activity.findViewById(columns[i].getId()).getAlpha();
            assertTrue("column button image", ((ImageView) _activity.findViewById(columns[i].getId())).getDrawable() != null);
        }
        // Only the chosen two-column button is fully opaque; the others are at half alpha.
        assertEquals("[0.5, 1.0, 0.5]", Arrays.toString(alphas));
    }

    @Test
    public void aPhotoOfTheUsersGalleryIsSavedEmailedAndSharedThroughTheServersLink() throws Exception {
        // Storage permission is granted before the photo screen opens, so Save can write.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView list = openMyPhotos();
        // An own photo, not a camera-made one, is used for the shares.
        int position = firstSeedPhoto(list);
        Photo photo = ((PhotoListItemRecyclerViewAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position)).mPhoto;
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        waitForScreen(_activity, PhotoFragment.class);
        final ImageView image = _activity.findViewById(R.id.galleryImage);
        waitFor("photo", () -> image.getDrawable() != null);

        _activity.findViewById(R.id.save).performClick();
        // Save copies the photo under Pictures/Circus with its asset name.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Circus/" + photo.Asset.Name).isFile());
        assertEquals("Image saved to the 'Circus' album in the Photo app of your device", ShadowToast.getTextOfLatestToast());

        _activity.findViewById(R.id.email).performClick();
        Intent chooser = shadowOf(_activity).getNextStartedActivity();
        // The email intent is found inside the chooser's EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The attachment must be the copy saved under the Circus album.
        assertTrue(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/Circus/" + photo.Asset.Name));

        // The server's link for this photo, which both the Facebook and Twitter shares must end
        // with.
        final String link = "/prod/photo/" + photo.Id + "/image";
        ShareDialog.lastShownContent = null;
        _activity.findViewById(R.id.facebook).performClick();
        waitFor("Facebook share", () -> ShareDialog.lastShownContent != null);
        assertTrue(ShareDialog.lastShownContent.getContentUrl().toString().endsWith(link));
        TweetComposer.lastComposedText = null;
        _activity.findViewById(R.id.twitter).performClick();
        waitFor("tweet", () -> TweetComposer.lastComposedText != null);
        assertTrue(TweetComposer.lastComposedText.endsWith(link));
        // The lookaheads require Email, Facebook and Twitter to each be logged for this photo, in
        // any order.
        waitFor("share logs", () -> sharesLogged(photo.Id).matches("(?=.*Email)(?=.*Facebook)(?=.*Twitter).*"));
    }

    @Test
    public void aLongPressInTheUsersGalleryAsksAndDeletesOnlyOnYes() throws Exception {
        final RecyclerView list = openMyPhotos();
        // The delete hint shows only in a gallery whose photos may be deleted.
        waitFor("delete hint", () -> _activity.findViewById(R.id.deleteTextView).getVisibility() == View.VISIBLE);
        int position = firstSeedPhoto(list);
        String id = ids(list).get(position);

        // The long press is tried twice, answered No and then Yes.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
            waitFor("Delete photo?", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && "Delete photo?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            pause(300);
            // After No the photo is still listed; after Yes it is gone.
            assertEquals(button == AlertDialog.BUTTON_NEGATIVE, ids(list).contains(id));
        }
        // The server deletes asynchronously, so its listing is polled until the id is gone.
        waitFor("deleted on the server", () -> !serverIds().contains(id));
        assertTrue(StandInServer.received().contains("DELETE /prod/photo/" + id));
        // The list pages on without fetching again what it shows.
        pause(300);
        assertEquals(serverIds(), ids(list));
    }

    @Test
    public void aRecycledRowShowsAndOpensOnlyItsOwnPhoto() throws Exception {
        final RecyclerView list = openMyPhotos();
        waitFor("delete hint", () -> _activity.findViewById(R.id.deleteTextView).getVisibility() == View.VISIBLE);
        // Waits for a row with a thumbnail, so its photo is already in the cache.
        waitFor("thumbnail", () -> list.getChildCount() > 0 && ((ImageView) list.getChildAt(0).findViewById(R.id.content)).getDrawable() != null);
        Photo cached = ((PhotoListItemRecyclerViewAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0)).mPhoto;
        // Names a photo whose file has not been downloaded, and the next one has no asset at all.
        Photo notYetDownloaded = new Gson().fromJson("{\"Id\":\"N1\",\"Asset\":{\"Container\":\"photos\",\"Name\":\"new.png\"}}", Photo.class);
        Photo withoutAsset = new Gson().fromJson("{\"Id\":\"N2\"}", Photo.class);
        // A separate adapter over four photos lets a single holder be bound to each of them in
        // turn.
        PhotoListItemRecyclerViewAdapter adapter = new PhotoListItemRecyclerViewAdapter(
                new ArrayList<>(Arrays.asList(cached, notYetDownloaded, cached, withoutAsset)), (PhotoListFragment) Screens.current(_activity));

        // One row, recycled through the photos in turn.
        PhotoListItemRecyclerViewAdapter.ViewHolder row = adapter.createViewHolder(list, 0);
        // Gives the row a parent, as a row in a list has.
        new FrameLayout(_activity).addView(row.itemView);
        for (int position = 0; position < 4; position++) {
            adapter.bindViewHolder(row, position);
            // Only the cached photo at even positions shows an image; a row rebound to another
            // photo must not keep the previous one's.
            assertEquals("image at " + position, position % 2 == 0, row.mImageView.getDrawable() != null);
        }
        // The row is last bound to the photo with no asset, so neither a click nor a long press
        // may open anything.
        row.itemView.performClick();
        row.itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.current(_activity) instanceof PhotoListFragment);
        // No delete question may have been shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void postFromAnotherThread(Object event) throws Exception {
        // join returns only after the post has finished on the other thread, so the checks after
        // it see its effect.
        Thread poster = new Thread(() -> EventBus.getDefault().post(event));
        poster.start();
        poster.join();
    }

    @Test
    public void aPageOrADeleteChangesTheListOnlyOnTheUIThread() throws Exception {
        RecyclerView list = openMyPhotos();
        scrollToTheEnd(list);
        int count = list.getAdapter().getItemCount();
        // A one-item page holding the gallery's first photo, posted as if a repository had
        // returned it.
        Photo[] page = new Gson().fromJson(MobileAPI.getWithoutCache("PhotoGallery/MyPhotos/PhotosPaged?skip=0&take=1"), Photo[].class);
        DeleteItemResponse deleted = new DeleteItemResponse();
        deleted.Id = page[0].Id;
        deleted.Status = "com.pelvalia.commlib.SUCCESS";

        // Posted from a background thread, as the repositories do; the adapter reads the list meanwhile.
        postFromAnotherThread(page);
        // Until the main looper runs, the adapter's count is unchanged: the change reaches the
        // list only on the UI thread.
        assertEquals(count, list.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        // The page is appended as given, raising the count by one.
        assertEquals(count + 1, list.getAdapter().getItemCount());
        // A successful delete of that id then brings the count back down once the main looper
        // runs.
        postFromAnotherThread(deleted);
        assertEquals(count + 1, list.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, list.getAdapter().getItemCount());
    }

    @Test
    public void twoPhotosShownAtOnceEachShowTheirOwnImage() throws Exception {
        startAsNewUser();
        Photo[] photos = new Gson().fromJson(MobileAPI.getWithoutCache("PhotoGallery/MyPhotos/PhotosPaged?skip=0&take=2"), Photo[].class);
        PhotoFragment first = PhotoFragment.newInstance(photos[0], false);
        PhotoFragment second = PhotoFragment.newInstance(photos[1], false);
        // commitNow adds both photo fragments to the same container at once, so their views exist
        // straight away.
        _activity.getSupportFragmentManager().beginTransaction().add(R.id.main_container, first).add(R.id.main_container, second).commitNow();
        final ImageView firstImage = first.getView().findViewById(R.id.galleryImage);
        final ImageView secondImage = second.getView().findViewById(R.id.galleryImage);
        waitFor("photos", () -> firstImage.getDrawable() != null && secondImage.getDrawable() != null);
        // The two images must be separate drawables, not one shared between the screens.
        assertNotSame(firstImage.getDrawable(), secondImage.getDrawable());
    }

    @Test
    public void aPhotoMissingFromTheCacheIsNeitherSavedNorEmailed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView list = openMyPhotos();
        Screens.tapItem(list, 0);
        Photo photo = ((PhotoListItemRecyclerViewAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0)).mPhoto;
        waitForScreen(_activity, PhotoFragment.class);
        final ImageView image = _activity.findViewById(R.id.galleryImage);
        waitFor("photo", () -> image.getDrawable() != null);
        // Removes the cached file behind the shown photo; delete must succeed for the test to go
        // on.
        assertTrue(new File(_activity.getFilesDir(), photo.Asset.getRelativePath()).delete());

        _activity.findViewById(R.id.save).performClick();
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Circus/" + photo.Asset.Name).exists());
        // Saving without the cached file copies nothing and shows the failure toast.
        assertEquals("Image could not be saved to the 'Circus' album", ShadowToast.getTextOfLatestToast());
        // The next started activity is peeked before Email, so an unchanged value afterwards shows
        // no email was started.
        Intent started = shadowOf(_activity).peekNextStartedActivity();
        _activity.findViewById(R.id.email).performClick();
        assertSame("no email composed", started, shadowOf(_activity).peekNextStartedActivity());
    }

    /**
     * A phone's camera: it zooms (the front one to 4, the back one to 2, beyond which it rejects
     * the parameters) and focuses continuously, focuses at once, takes 3:4 portrait pictures, and
     * hands out copies of its parameters, as a real one does, where Robolectric's gives its own.
     */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        /**
         * Set by each new shadow, so tests reach the camera most recently opened.
         */
        static PhoneCamera latest;
        @RealObject
        private Camera _camera;

        public PhoneCamera() {
            latest = this;
        }

        @Implementation
        protected Camera.Parameters getParameters() {
            // Adds zoom support, a maximum of 4 for the front camera and 2 for any other, and the
            // two focus modes.
            Camera.Parameters params = super.getParameters();
            params.set("zoom-supported", "true");
            params.set("max-zoom", getLastOpenedCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT ? "4" : "2");
            params.set("focus-mode-values", "auto,continuous-picture");
            // Builds a new Parameters bound to the real camera and copies the values through their
            // flattened text, so changes a caller makes count only once passed to setParameters.
            Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class, ReflectionHelpers.ClassParameter.from(Camera.class, _camera));
            copy.unflatten(params.flatten());
            return copy;
        }

        @Implementation
        protected void setParameters(Camera.Parameters params) {
            // Rejects any zoom above the camera's maximum, for example 4 on the back camera whose
            // maximum is 2.
            if (params.getZoom() > params.getMaxZoom()) {
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(params);
        }

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Reports a successful focus at once, on the calling thread.
            callback.onAutoFocus(true, _camera);
        }

        /**
         * Hands the JPEG callback a 480 by 640 black picture, 3:4 in portrait; the shutter and raw
         * callbacks are never called.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            try {
                ByteArrayOutputStream picture = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB), "jpg", picture);
                jpeg.onPictureTaken(picture.toByteArray(), _camera);
            } catch (IOException e) {
                // An encoding failure fails the test instead of being passed on as a checked
                // exception.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Home, then the camera tile, its permission granted: the surface shows now, and the system
     * creates it. Returns what the permission dialog asked for.
     */
    private String openCamera() throws Exception {
        startAsNewUser();
        // A permission request made when home starts is answered with a denial first, so the
        // camera's own request is the next one recorded.
        answerPermissionDialog(PackageManager.PERMISSION_DENIED);
        Screens.tapTile(_activity, "camera");
        waitForScreen(_activity, CameraFragment.class);
        String asked = answerPermissionDialog(PackageManager.PERMISSION_GRANTED);
        // The holder Robolectric gives the surface view does not call its callbacks itself, so
        // surfaceCreated is called on each by hand.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) _activity.findViewById(R.id.cameraSurface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The surface is reported as 480 by 640 in RGBA_8888.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 640);
        return asked;
    }

    @Test
    @Config(shadows = PhoneCamera.class)
    public void theCameraAsksForItsPermissionAndItsFramedPictureJoinsTheUsersGalleryForSharing() throws Exception {
        assertEquals("[android.permission.CAMERA]", openCamera());
        // The front camera opens first.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());

        // Flipped to the back camera after zooming in, the zoom and the upright pictures stay.
        _activity.findViewById(Resources.getSystem().getIdentifier("zoomIn", "id", "android")).performClick();
        // Read before the flip, to check that the zoom carries over to the back camera.
        int zoom = PhoneCamera.latest.getParameters().getZoom();
        _activity.findViewById(R.id.cameraFlip).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        // The back camera keeps the zoom and gets a rotation of 90 for upright pictures.
        assertEquals(zoom + " 90", PhoneCamera.latest.getParameters().getZoom() + " " + PhoneCamera.latest.getParameters().get("rotation"));

        _activity.findViewById(R.id.cameraShutter).performClick();
        final View sharing = _activity.findViewById(R.id.sharing);
        // The share buttons are usable once the sharing panel shows and Twitter is enabled.
        waitFor("share buttons", () -> sharing.getVisibility() == View.VISIBLE && sharing.findViewById(R.id.twitter).isEnabled());
        // The newest photo is the first the server lists; its asset upload must show up in the
        // requests.
        waitFor("upload", () -> StandInServer.received().contains("POST /prod/photo/" + serverIds().get(0) + "/asset"));
        String id = serverIds().get(0);
        // The picture is also kept under the app's external files, named by the photo id.
        assertTrue(new File(_activity.getExternalFilesDir(null), "photo/" + id + ".jpg").length() > 0);

        TweetComposer.lastComposedText = null;
        sharing.findViewById(R.id.twitter).performClick();
        waitFor("tweet", () -> TweetComposer.lastComposedText != null);
        assertTrue(TweetComposer.lastComposedText.endsWith("/prod/photo/" + id + "/image"));
    }

    @Test
    @Config(shadows = PhoneCamera.class)
    public void eachCameraZoomsWithinItsOwnBoundAndAScreenTallFrameCropsAPortraitPicture() throws Exception {
        openCamera();
        View zoomIn = _activity.findViewById(Resources.getSystem().getIdentifier("zoomIn", "id", "android"));
        View zoomOut = _activity.findViewById(Resources.getSystem().getIdentifier("zoomOut", "id", "android"));
        // Five taps on the front camera, whose maximum is 4, must stop at 4 without passing a
        // rejected zoom.
        for (int i = 0; i < 5; i++) {
            zoomIn.performClick();
        }
        assertEquals(4, PhoneCamera.latest.getParameters().getZoom());

        // The back camera zooms to 2 at most: the flip brings the zoom down to that, still upright.
        _activity.findViewById(R.id.cameraFlip).performClick();
        // The flip lowers zoom 4 to the back camera's maximum of 2, still rotated 90.
        assertEquals("2 90", PhoneCamera.latest.getParameters().getZoom() + " " + PhoneCamera.latest.getParameters().get("rotation"));
        zoomIn.performClick();
        zoomOut.performClick();
        // Zoom in at the maximum stays at 2, and zoom out brings it to 1.
        assertEquals(1, PhoneCamera.latest.getParameters().getZoom());

        // A frame of the screen's shape, taller than the 3:4 picture, frames it, and it is posted.
        ((ImageView) _activity.findViewById(R.id.cameraFrame)).setImageBitmap(Bitmap.createBitmap(270, 480, Bitmap.Config.ARGB_8888));
        // The count before the shot, so the wait below looks for exactly one new photo on the
        // server.
        int photos = serverIds().size();
        _activity.findViewById(R.id.cameraShutter).performClick();
        waitFor("photo posted", () -> serverIds().size() == photos + 1);
    }
}
