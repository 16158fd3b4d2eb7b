package com.pelvalia.gameslib.coloring;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.pelvalia.gameslib.R;
import com.pelvalia.gameslib.common.GameActivity;
import com.pelvalia.mobileapilib.MobileAPI;
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;
import com.pelvalia.mobileapilib.models.MobileAppModuleConfig;
import com.pelvalia.shareViewLib.ShareView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ColoringShareFragment class
 * This the post-game view that displays the final version of the game results.
 * When creating a new instance of this fragment, the final image of the game results must be provided.
 * Use the {@link ColoringShareFragment#newInstance} static factory method to initialize the fragment.
 */
public class ColoringShareFragment extends Fragment {

    /**
     * Bundle key for the final image path passed through newInstance.
     */
    private static final String ARG_FINAL_IMAGE_PATH = "final-image-path";

    /**
     * Arguments key set once the user has answered the sharing dialog, so a recreated fragment
     * does not ask and post the photo again.
     */
    private static final String ARG_SHARING_ANSWERED = "sharing-answered";

    // Final colored image
    private Bitmap finalBitmap;

    private File _finalImage;
    private String _photoId;
    private View _currentView;

    // Required empty public constructor
    public ColoringShareFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param finalImagePath imagery file of the final colored image.
     * @return A new instance of fragment ColoringShareFragment.
     */
    static public ColoringShareFragment newInstance(String finalImagePath) {
        ColoringShareFragment fragment = new ColoringShareFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FINAL_IMAGE_PATH, finalImagePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is shown from onCreate, before the view is inflated, until the user has
        // answered it; the bitmap later saved locally is decoded in onCreateView.
        if (getArguments() != null) {
            String finalImage = getArguments().getString(ARG_FINAL_IMAGE_PATH);
            _finalImage = new File(finalImage);
            if (!getArguments().getBoolean(ARG_SHARING_ANSWERED))
                presentSharingDialog();
        }
    }

    /**
     * Handles inflating the layout for this fragment
     *
     * @param inflater           the layout inflater
     * @param container          the container to inflate into
     * @param savedInstanceState the saved instance state
     * @return the inflated layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _currentView = inflater.inflate(R.layout.fragment_coloring_share, container, false);

        // Load new image into view
        if (_finalImage.exists()) {
            // finalBitmap is set only when the file exists; the receiver later compresses it to the
            // local JPEG copy.
            finalBitmap = BitmapFactory.decodeFile(_finalImage.getAbsolutePath());
            ImageView finalImage = (ImageView) _currentView.findViewById(R.id.coloringFinalImage);
            finalImage.setImageBitmap(finalBitmap);
        }

        Button startButton = (Button) _currentView.findViewById(R.id.startAgainButton);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameActivity gameActivity = (GameActivity) getActivity();
                ColoringOverlaySelectorFragment frag = ColoringOverlaySelectorFragment.newInstance();
                // Returns to a fresh overlay selector under the same tag ColoringActivity uses.
                gameActivity.switchFragment(frag, "ColoringOverlaySelector", false);
            }
        });

        return _currentView;
    }

    /**
     * Presents a sharing dialog to the user
     */
    private void presentSharingDialog() {

        // Retrieve strings to be used on alert dialog from the photo share module config
        MobileAppModuleConfig config = MobileAppRepository.getMobileApp().getModuleConfigOrDefault("photo");
        // The defaults apply when the photo module config has no such setting.
        String title = config.getStringSettingValue("photo_share_screen_permission_prompt_title", "Photo Sharing");
        String message = config.getStringSettingValue("photo_share_screen_permission_prompt_message",
                "Do you want to share your photo for possible inclusion in our public photo gallery?");

        // The dialog is not cancelable, so the photo is posted only after the user picks YES or
        // NO.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.CustomDialogTheme);

        // set title
        alertDialogBuilder.setTitle(title);

        // set dialog message
        alertDialogBuilder
                .setMessage(message)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    // Either answer posts the photo; YES posts it with IsPrivate false, NO with
                    // IsPrivate true.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The photo should be shared
                        ColoringShareFragment.this.addPhotoToPlatform(false);
                        dialog.cancel();
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The photo should not be shared
                        ColoringShareFragment.this.addPhotoToPlatform(true);
                        dialog.cancel();
                    }
                })
                .setCancelable(false);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Posts the final colored photo to the platform
     *
     * @param isPrivate flag indicating whether or not this photo is kept private
     */
    private void addPhotoToPlatform(boolean isPrivate) {

        // Grab latitude & longitude
        double longitude = 0.0;
        // Both stay 0.0 without location permission or a last known fix, so the photo is posted at
        // 0,0.
        double latitude = 0.0;
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE); //To get your current location
        Location location = null;

        // GPS is tried first with fine permission; the network provider is the fallback, needing
        // only coarse permission.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        if (location == null &&
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        if (location != null) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
        }

        HashMap<String, Object> photoMetadata = new HashMap<>();
        photoMetadata.put("Caption", "Coloring Book");
        photoMetadata.put("Source", "Android");
        photoMetadata.put("Latitude", latitude);
        photoMetadata.put("Longitude", longitude);

        Map<String, Object> photoSharing = new HashMap<>();
        photoSharing.put("IsPrivate", isPrivate);
        // New photos are always posted as unreviewed and unapproved.
        photoSharing.put("IsReviewed", false);
        photoSharing.put("IsApproved", false);
        photoMetadata.put("Sharing", photoSharing);

        ArrayList<String> photoTags = new ArrayList<>();
        photoTags.add("ColoringBook");

        photoMetadata.put("Tags", photoTags);

        getArguments().putBoolean(ARG_SHARING_ANSWERED, true);
        // The reply arrives as a POSTDATAITEM broadcast, handled by the receiver while the
        // fragment is resumed.
        MobileAPI.postDataItem(getContext(), "photo", photoMetadata, true);
    }

    /**
     * Communication receiver
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("com.pelvalia.commlib.command");
            String dataItemType = intent.getStringExtra("com.pelvalia.commlib.extra.DATAITEMTYPE");
            String dataItemData = intent.getStringExtra("com.pelvalia.commlib.data");
            String result = intent.getStringExtra("com.pelvalia.commlib.result");
            // The share view is looked up and configured on every broadcast received.
            ShareView shares = (ShareView) _currentView.findViewById(R.id.sharing);
            shares.setConfigModule("learnAndEarnColoring", "coloring_book");

            if ("com.pelvalia.commlib.action.POSTDATAITEM".equals(command)) {

                if (!"com.pelvalia.commlib.SUCCESS".equals(result)) {
                    Log.d("Debug", command + " failed.");
                } else if (dataItemType.equalsIgnoreCase("photo")) {

                    try {
                        // Without a decoded final image there is nothing to save or upload.
                        if (finalBitmap == null)
                            throw new FileNotFoundException(_finalImage.getPath());

                        // Extract the new photo id and save the image locally
                        _photoId = "";
                        // The photo id is the text before the first colon, e.g. "42:abc" gives
                        // "42"; without a colon it stays empty.
                        if (dataItemData != null && dataItemData.contains(":"))
                            _photoId = dataItemData.split(":")[0];

                        // The local copy goes under the app's external files directory, e.g.
                        // .../photo/42.jpg.
                        String dirPath = context.getExternalFilesDir(null).getPath() + "/" + dataItemType;
                        File dir = new File(dirPath);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        String filename = dirPath + "/" + _photoId + ".jpg";
                        File f = new File(filename);
                        if (!f.exists()) {
                            f.createNewFile();
                        }

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // JPEG quality 60 of 100.
                        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                        byte[] pictureBytes = stream.toByteArray();
                        FileOutputStream fos = new FileOutputStream(f);
                        fos.write(pictureBytes);
                        fos.flush();
                        fos.close();

                        // Uploads the image for this id; the result comes back as
                        // POSTDATAITEMASSET, where only failures are logged.
                        MobileAPI.postDataItemAsset(context, dataItemType, _photoId);

                        // Without a photo id the share view is hidden; otherwise its buttons are
                        // enabled for this photo.
                        if (_photoId == null || _photoId.isEmpty()) {
                            shares.setVisibility(View.GONE);
                        } else {
                            shares.setPhotoId(_photoId);
                            shares.setPhotoFilename(filename);
                            shares.setSource("ColoringPage");
                            shares.enableButtons();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else if (dataItemType.equalsIgnoreCase("photo/" + _photoId + "/share")) {
                    try {
                        JSONObject jsonObj = new JSONObject(dataItemData);
                        String photoShareUrl = jsonObj.getString("photoShareUrl");
                        shares.setPhotoUrl(photoShareUrl);
                        shares.launchShare();
                        shares.enableButtons();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if ("com.pelvalia.commlib.action.POSTDATAITEMASSET".equals(command)) {
                if (!"com.pelvalia.commlib.SUCCESS".equals(result)) {
                    Log.d("Debug", command + " failed.");
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause; post replies arriving while paused are not
        // handled.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("com.pelvalia.commlib.NOTIFICATION"));
    }
}
