/*
 * Takes framed pictures and turns each into a shareable photo. Once camera permission is held,
 * startPreview builds a Preview on the surface and wires the shutter and flip buttons. Preview
 * hands each picture back through pictureWasTaken, which keeps the bitmap and posts a new "photo"
 * data item. The server's answer arrives as a local broadcast, handled only between onStart and
 * onStop: the kept bitmap is written to a JPEG named by the returned id, posted as the asset, and
 * passed with its id to ShareView. A later share reply for that id gives ShareView its link and
 * opens the share.
 */
package com.pelvalia.photolib;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvalia.mobileapilib.MobileAPI;
import com.pelvalia.shareViewLib.ShareView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera: Preview shows it behind the frame overlay. Each framed picture is posted as a
 * "photo" (it joins the user's gallery), kept as photo/<id>.jpg under the external files dir,
 * uploaded, and offered through ShareView.
 */
public class CameraFragment extends Fragment implements CameraInterface {

    /**
     * onRequestPermissionsResult never compares against this code, so any granted first result
     * starts the preview.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 1;

    private View _view;
    /**
     * Null until permission is granted; the shutter and flip listeners are set only after it
     * exists.
     */
    private Preview _preview;
    private ShareView _sharing;
    /**
     * The latest picture, held until the server returns its photo id.
     */
    private Bitmap _picture;
    /**
     * Id of the latest posted photo, used to recognise its "photo/<id>/share" reply.
     */
    private String _photoId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_camera, container, false);
        _sharing = (ShareView) _view.findViewById(R.id.sharing);
        _sharing.setSource("Camera");
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startPreview();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
        }
        return _view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request gives an empty grantResults, which the length check guards. Only
        // the camera was asked for, so the first entry is the only one checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startPreview();
        }
    }

    /**
     * The surface shows only now, so Preview, already listening to its holder, opens the camera
     * when the surface is created.
     */
    private void startPreview() {
        SurfaceView surface = (SurfaceView) _view.findViewById(R.id.cameraSurface);
        // This fragment is passed as the CameraInterface that receives each framed picture.
        _preview = new Preview(getContext(), surface.getHolder(), (ImageView) _view.findViewById(R.id.cameraFrame), this, _view);
        surface.setVisibility(View.VISIBLE);
        _view.findViewById(R.id.cameraShutter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _preview.takePicture();
            }
        });
        _view.findViewById(R.id.cameraFlip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _preview.flipCamera();
            }
        });
    }

    @Override
    public void pictureWasTaken(Bitmap picture) {
        _picture = picture;
        // The camera stops its preview for a picture; this starts it again for the next one.
        _preview.fixCameraForSamsungDevices();
        HashMap<String, Object> photoMetadata = new HashMap<>();
        photoMetadata.put("Caption", "Camera");
        photoMetadata.put("Source", "Android");
        // No result is returned here; success comes back as a POSTDATAITEM notification to the
        // receiver below.
        MobileAPI.postDataItem(getContext(), "photo", photoMetadata, true);
    }

    /**
     * The new photo's id ("<id>:photo/<id>/asset"), then the share link ShareView asked for.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("com.pelvalia.commlib.command");
            String dataItemType = intent.getStringExtra("com.pelvalia.commlib.extra.DATAITEMTYPE");
            String dataItemData = intent.getStringExtra("com.pelvalia.commlib.data");
            String result = intent.getStringExtra("com.pelvalia.commlib.result");
            // Other commands and failed posts are ignored.
            if (!"com.pelvalia.commlib.action.POSTDATAITEM".equals(command) || !"com.pelvalia.commlib.SUCCESS".equals(result)) {
                return;
            }
            try {
                if (dataItemType.equals("photo")) {
                    // For data "42:photo/42/asset", splitting on ":" gives "42", so the file
                    // becomes photo/42.jpg.
                    _photoId = dataItemData.split(":")[0];
                    File file = new File(context.getExternalFilesDir(null), "photo/" + _photoId + ".jpg");
                    // Creates the photo directory, so that opening the stream does not fail on a
                    // missing parent.
                    file.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    _picture.compress(Bitmap.CompressFormat.JPEG, 60, out);
                    out.close();
                    MobileAPI.postDataItemAsset(context, "photo", _photoId);

                    _sharing.setPhotoId(_photoId);
                    _sharing.setPhotoFilename(file.getPath());
                    // enableButtons() toggles: only the first picture turns the buttons on.
                    if (_sharing.getVisibility() != View.VISIBLE) {
                        _sharing.setVisibility(View.VISIBLE);
                        _sharing.enableButtons();
                    }
                } else if (dataItemType.equalsIgnoreCase("photo/" + _photoId + "/share")) {
                    // A missing photoShareUrl throws JSONException, which the catch below handles.
                    _sharing.setPhotoUrl(new JSONObject(dataItemData).getString("photoShareUrl"));
                    _sharing.launchShare();
                    _sharing.enableButtons();
                }
            } catch (IOException | JSONException e) {
                // Failures are only logged, and _photoId keeps the new id.
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Notifications sent while the fragment is stopped are not received.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("com.pelvalia.commlib.NOTIFICATION"));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onStop();
    }
}
