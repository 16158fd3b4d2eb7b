/*
 * Shows one photo whose asset arrives as a JSON string in the fragment arguments. onCreate decodes
 * that string with Gson, onCreateView starts an asynchronous content load, and
 * OnAssetContentRetrieved puts the returned drawable into the image view on the UI thread once a
 * response matches this asset. When the photo is shareable, the fragment asks for external storage
 * write permission and gives the ShareView the photo id and the local file path. A local broadcast
 * receiver, registered in onAttach and unregistered in onDetach, waits for a successful post of
 * this photo's share data item, then hands the returned URL to the ShareView and launches sharing.
 */
package com.pelvalia.gallerylib;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.CallbackManager;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;
import com.pelvalia.mobileapilib.Repositories.AssetRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.models.Asset;
import com.pelvalia.mobileapilib.models.Photo;
import com.pelvalia.shareViewLib.ShareView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment showing a single photo, with optional sharing controls.
 */
public class PhotoFragment extends Fragment
{
    /**
     * Argument keys: newInstance writes them and onCreate reads them back.
     */
    private static final String ARG_PHOTO_ID = "photo-id";
    private static final String ARG_IS_SHAREABLE = "is-shareable";
    private static final String ARG_SERIALIZED_PHOTO_ASSET = "serialized-asset";

    /**
     * Passed with the content request in onCreateView and checked again in
     * OnAssetContentRetrieved.
     */
    private static final String ASSET_REQUEST_KEY = "Photo_Fragment_AssetRequest";
    private static final String FRAGMENT_BACKGROUND_REQUEST_KEY = "Photo_Fragment_Background";

    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL = 777;

    private String _photoId;
    private Boolean _isShareable;
    private Asset _photoAsset;
    private String _photoFilename;
    private ShareView _photoSharing;
    private View _galleryItemView;

    private ShareDialog _shareDialog;
    private CallbackManager callbackManager;

    private final Context viewContext = getContext();

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PhotoFragment() {
    }

    /**
     * Packs everything the fragment needs into its argument bundle, so the framework can rebuild
     * it through the empty constructor. Both photo and photo.Asset are dereferenced here, so
     * neither may be null.
     */
    public static PhotoFragment newInstance(Photo photo, Boolean isShareable) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHOTO_ID, photo.Id);
        args.putBoolean(ARG_IS_SHAREABLE, isShareable);

        // The asset is stored as a string, and onCreate turns it back into an Asset with Gson, so
        // safeSerialize must produce JSON that Gson can read into that class.
        String serializedAsset = photo.Asset.safeSerialize();
        args.putString(ARG_SERIALIZED_PHOTO_ASSET, serializedAsset);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field stays null, but onCreateView needs them, so the fragment
        // should be created through newInstance.
        if (getArguments() != null) {
            _photoId = getArguments().getString(ARG_PHOTO_ID);
            // getBoolean gives false when the key is absent, and the result is autoboxed into the
            // Boolean field.
            _isShareable = getArguments().getBoolean(ARG_IS_SHAREABLE);

            Gson gson = new Gson();
            String serializedAsset = getArguments().getString(ARG_SERIALIZED_PHOTO_ASSET);
            _photoAsset = gson.fromJson(serializedAsset, Asset.class);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded to the Facebook callback manager only when one has been set.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The permission request is asynchronous and the view is built whatever the answer. The
        // cast requires the fragment's context to be an Activity.
        if(_isShareable) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) getContext(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL);
            }
        }

        // Inflate the layout for this fragment
        _galleryItemView = inflater.inflate(R.layout.fragment_photo, container, false);
        _photoSharing = (ShareView) _galleryItemView.findViewById(R.id.sharing);

        // Registration comes before the asynchronous request below, so its response has a
        // subscriber to reach.
        EventBus.getDefault().register(this);

        // Initiate asynch load of photo content
        AssetRepository.getAssetContentAsync(getActivity(), _photoAsset, ASSET_REQUEST_KEY, null);
        // Built the same way as the path the list adapter reads cached files from. For example, a
        // files directory "/files" and a relative path "img/p1.jpg" give "/files/img/p1.jpg".
        _photoFilename = getContext().getFilesDir().getPath() + "/" + _photoAsset.getRelativePath();

        if(_isShareable) {
            _photoSharing.setVisibility(View.VISIBLE);
            _photoSharing.enableButtons();
            _photoSharing.setPhotoId(_photoId);
            _photoSharing.setPhotoFilename(_photoFilename);
            _photoSharing.setSource("MyPhotos");
        }
        else {
            // GONE rather than INVISIBLE, so the hidden sharing bar takes no layout space.
            _photoSharing.setVisibility(View.GONE);
        }

        return _galleryItemView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only in-process broadcasts with this action reach the receiver. The registration is
        // paired with the unregister call in onDetach.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("com.pelvalia.commlib.NOTIFICATION"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("com.pelvalia.commlib.command");
            String dataItemType = intent.getStringExtra("com.pelvalia.commlib.extra.DATAITEMTYPE");
            String dataItemData = intent.getStringExtra("com.pelvalia.commlib.data");

            String result = intent.getStringExtra("com.pelvalia.commlib.result");
            // Putting the constant first means a broadcast that lacks either extra simply fails
            // the test.
            if("com.pelvalia.commlib.action.POSTDATAITEM".equals(command) && "com.pelvalia.commlib.SUCCESS".equals(result)) {
                // The comparison ignores case, so for photo id "42" a type of "Photo/42/Share"
                // also matches.
                if(dataItemType.equalsIgnoreCase("photo/" + _photoId + "/share")) {
                    try {
                        // The data must be a JSON object with a "photoShareUrl" string. If it is
                        // malformed or lacks that key, the exception is only printed and sharing
                        // is not launched.
                        JSONObject json = new JSONObject(dataItemData);
                        String photoUrl = json.getString("photoShareUrl");

                        _photoSharing.setPhotoUrl(photoUrl);
                        _photoSharing.launchShare();
                        _photoSharing.enableButtons();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // On first show, onCreateView has already registered the fragment, and EventBus rejects
        // registering the same subscriber twice, so registration here happens only when onStop
        // dropped it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // While the fragment is stopped, bus events are not delivered to it.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * With the default thread mode, this handler runs on the posting thread, which is why the view
     * change is posted to the UI thread.
     */
    @Subscribe
    public void OnAssetContentRetrieved(AssetContentResponse content) {
        {
            String requestKey = content.getRequestKey();
            // Other fragments post asset responses on the same bus, and other photo fragments use
            // the same request key, so only the response for this fragment's asset is handled.
            if(requestKey.equalsIgnoreCase(ASSET_REQUEST_KEY) && content.isForAsset(_photoAsset)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView photoImageView = (ImageView) _galleryItemView.findViewById(R.id.galleryImage);
                        photoImageView.setImageDrawable(content.getDrawableContent());
                    }
                });
            }
        }
    }
}
