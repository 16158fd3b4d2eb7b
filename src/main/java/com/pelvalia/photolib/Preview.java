/*
 * Runs a camera preview on a SurfaceHolder, opening the front camera when the surface is created,
 * starting the preview when the surface changes and releasing the camera when it is destroyed.
 * takePicture starts an autofocus, whose callback takes a JPEG; the picture callback decodes it,
 * turns it upright from its EXIF orientation, mirrors it for the front camera and merges it with
 * the frame bitmap shown in the ImageView before passing it to the listener. mCamera,
 * currentCameraId and the static zoom level are shared by the surface callbacks, flipCamera and
 * the zoom buttons. surfaceCreated must run before any call that uses mCamera, and none may follow
 * surfaceDestroyed until the surface is created again.
 */
package com.pelvalia.photolib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ZoomControls;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Preview extends SurfaceView implements SurfaceHolder.Callback {
    Context mContext;
    SurfaceHolder mHolder;
    Camera mCamera;
    /**
     * -100 matches neither facing constant, so until surfaceCreated sets an id, no mirroring is
     * applied and the front-camera rotation branch is chosen.
     */
    int currentCameraId = -100;
    private CameraInterface mListener;
    Boolean doitonce = true;
    ImageView mImageView;
    /**
     * currentZoomLevel is static, so all Preview instances share one level, and it carries over
     * camera switches, where setCameraDisplayOrientation clamps it to the new camera's maximum.
     */
    View rootView; static int currentZoomLevel = 0; ZoomControls zoomControls;
    private Camera.AutoFocusCallback initAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
        }
    };
    /**
     * Chains focus into capture: the picture is taken whether or not focusing succeeded, and only
     * the JPEG callback is given.
     */
    private Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            mCamera.takePicture(null, null,
                    myPictureCallback_JPG);
        }
    };
    Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Bitmap bitmapPicture = null, orientedPicture = null;

            // A second stream over the same bytes, read only for the EXIF tags, so reading
            // metadata doesn't disturb the decode below.
            InputStream is = new ByteArrayInputStream(data);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes the JPEG at full resolution.
            options.inSampleSize = 1;
            bitmapPicture = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // Any exception while reading the tags, including a missing IFD0 directory, is ignored
            // and leaves orientedPicture null, so the copy below is used.
            try {
                Metadata metadata = ImageMetadataReader.readMetadata(is);
                ExifIFD0Directory exifIFDirectory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                if (exifIFDirectory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                    int orientation = exifIFDirectory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                    Matrix matrix = new Matrix();
                    // Each EXIF value maps to a rotation, sometimes followed by a horizontal flip.
                    // ORIENTATION_NORMAL and any unlisted value keep the identity matrix, so the
                    // copy keeps the decoded orientation.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_NORMAL:
                            break;
                        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                            matrix.postScale(-1, 1);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.postRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                            matrix.postRotate(180);
                            matrix.postScale(-1, 1);
                            break;
                        case ExifInterface.ORIENTATION_TRANSPOSE:
                            matrix.postRotate(90);
                            matrix.postScale(-1, 1);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.postRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_TRANSVERSE:
                            matrix.postRotate(270);
                            matrix.postScale(-1, 1);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.postRotate(270);
                            break;
                    }
                    // With a 90 or 270 degree rotation the copy swaps its sides, e.g. a 4000x3000
                    // decode becomes 3000x4000.
                    orientedPicture = Bitmap.createBitmap(bitmapPicture, 0, 0, bitmapPicture.getWidth(), bitmapPicture.getHeight(), matrix, false);
                }
            } catch (Exception e) {
            }
            // Reached when there is no orientation tag or reading failed; an identity copy still
            // gives orientedPicture a bitmap for the steps below.
            if (orientedPicture == null) {
                int width = bitmapPicture.getWidth();
                int height = bitmapPicture.getHeight();
                Matrix matrix = new Matrix();
                orientedPicture = Bitmap.createBitmap(bitmapPicture, 0, 0, width, height, matrix, false);
            }
            //如果是前置摄像头，需要水平镜像
            if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                Matrix matrix = new Matrix();
                matrix.preScale(-1.0f, 1.0f);  // 水平镜像
                // The source rectangle uses the decoded sizes, which fit orientedPicture only if
                // it was not turned by 90 or 270 degrees. Example: 4000x3000 decoded and rotated
                // to 3000x4000; asking for 4000 columns throws, and the retry uses 3000x4000.
                try {
                    orientedPicture = Bitmap.createBitmap(
                            orientedPicture,
                            0,
                            0,
                            bitmapPicture.getWidth(),
                            bitmapPicture.getHeight(),
                            matrix,
                            false);
                } catch (Exception e) {
                    orientedPicture = Bitmap.createBitmap(
                            orientedPicture,
                            0,
                            0,
                            bitmapPicture.getHeight(),
                            bitmapPicture.getWidth(),
                            matrix,
                            false);
                }
            }
            //end - 如果是前置摄像头，需要水平镜像
            Bitmap frame = ((BitmapDrawable) mImageView.getDrawable()).getBitmap();
            // The ImageView's drawable must be a BitmapDrawable for the cast; overlay recycles
            // orientedPicture, so only the merged result is passed on.
            mListener.pictureWasTaken(overlay(mContext, orientedPicture, frame));
        }
    };
    /**
     * Only registers this object as the holder's callback; no camera is opened until
     * surfaceCreated.
     */
    Preview(Context context, SurfaceHolder surfaceHolder, ImageView mImageView, CameraInterface listener, View rootView) {
        super(context);
        mContext = context;
        mHolder = surfaceHolder;
        mListener = listener;
        this.mImageView = mImageView;
        this.rootView  = rootView;
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Works only while mCamera is open, between surfaceCreated and surfaceDestroyed.
     */
    public void setCameraAutoFocus(Camera.AutoFocusCallback autoFocus) {
        mCamera.autoFocus(autoFocus);
    }

    /**
     * Always opens the front camera, whatever id was used before the surface was last destroyed.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, acquire the camera and tell it where
        // to draw.
        currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        mCamera = Camera.open(currentCameraId);

        setCameraDisplayOrientation();

        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        zoomControls = (ZoomControls)rootView.findViewById(R.id.zoomControls);
        // Read after setCameraDisplayOrientation, so committing these parameters at the end keeps
        // the JPEG rotation and the clamped zoom set there.
        final Camera.Parameters params = mCamera.getParameters();
        zoomControls.setIsZoomInEnabled(true);
        zoomControls.setIsZoomOutEnabled(true);
        // Each click reads fresh parameters from mCamera, because flipCamera may have replaced the
        // camera since these listeners were installed.
        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            public void onClick(View v){
                // Keeps the level within 0..the maximum zoom of the camera open now.
                if (currentZoomLevel < mCamera.getParameters().getMaxZoom()) {
                    Camera.Parameters params = mCamera.getParameters();
                    if (params.isZoomSupported()) {
                        currentZoomLevel++;
                        params.setZoom(currentZoomLevel);
                        mCamera.setParameters(params);
                    }
                }
            }
        });
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            public void onClick(View v){
                // Stops at 0, the lowest zoom level.
                if (currentZoomLevel>0) {
                    Camera.Parameters params = mCamera.getParameters();
                    if (params.isZoomSupported()) {
                        currentZoomLevel--;
                        params.setZoom(currentZoomLevel);
                        mCamera.setParameters(params);
                    }
                }
            }
        });
        // Carries the shared level to the newly opened camera; without zoom support the buttons
        // are removed from the layout.
        if (params.isZoomSupported()) {
            params.setZoom(currentZoomLevel);
        } else {
            zoomControls.setVisibility(View.GONE);
        }
        // Stops and starts the preview; this is the first start after opening, and surfaceChanged
        // starts it again.
        fixCameraForSamsungDevices();
        if (params.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        // One call commits the zoom and, where supported, continuous-picture focus.
        mCamera.setParameters(params);
    }

    /**
     * After this mCamera is null, so takePicture, flipCamera and the zoom buttons fail until
     * surfaceCreated opens a camera again.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview.
        // Because the CameraDevice object is not a shared resource, it's very
        // important to release it when the activity is paused.
        mCamera.stopPreview();
        mCamera.release();

        mCamera = null;
        Log.d("DEBUG", "surface destroyed");
    }
    /**
     * The current camera is released before the other one is opened. Any id other than the back
     * camera, the front one included, switches to the back camera.
     */
    public void flipCamera() {
        mCamera.stopPreview();
        mCamera.release();
        if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        mCamera = Camera.open(currentCameraId);
        setCameraDisplayOrientation();
        final Camera.Parameters params = mCamera.getParameters();
        if (!params.isZoomSupported()) {
            // Unlike surfaceCreated, INVISIBLE keeps the controls' space in the layout so they can
            // be shown again for a camera that zooms.
            zoomControls.setVisibility(View.INVISIBLE);
        } else {
            zoomControls.setVisibility(View.VISIBLE);
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The preview starts before focus mode is set, and parameters are only committed again
        // when continuous-picture focus is supported.
        mCamera.startPreview();
        if (params.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(params);
        }
    }
    //samsung devices
    public void fixCameraForSamsungDevices() {
        mCamera.stopPreview();
        mCamera.startPreview();
    }

    /**
     * The values are fixed: JPEG rotation 90 for the back camera and 270 otherwise, display
     * rotation 90 for both. They don't depend on the device's current rotation.
     */
    public void setCameraDisplayOrientation() {
        Camera.Parameters parameters = mCamera.getParameters();
        if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            parameters.setRotation(90);
            mCamera.setDisplayOrientation(90);
        } else {
            parameters.setRotation(270);
            mCamera.setDisplayOrientation(90);
        }
        // The shared zoom level is first kept within this camera's maximum. If the parameters are
        // rejected, the JPEG rotation is lost with them. The display orientation has already been
        // set.
        try {
            // Example: a level of 30 carried over to a camera whose maximum is 20 becomes 20.
            currentZoomLevel = Math.min(currentZoomLevel, parameters.getMaxZoom());
            parameters.setZoom(currentZoomLevel);
            mCamera.setParameters(parameters);
        } catch (Exception e) {
        }
    }

    public void setCameraFocus(Camera.AutoFocusCallback autoFocus) {
        mCamera.autoFocus(autoFocus);
    }

    /**
     * Only starts autofocus; capture, decoding and the listener call all follow through
     * myAutoFocusCallback and myPictureCallback_JPG.
     */
    public void takePicture() {
        setCameraFocus(myAutoFocusCallback);
    }


    /**
     * bmp1 is the photo and bmp2 the frame. If the photo is null the frame is returned, and if the
     * frame is null the photo is returned unchanged. Otherwise the frame is fitted inside the
     * photo, centered, drawn on top, and the result cropped to the frame's area. Example: photo
     * 3000x4000, frame 1080x1920: the frame scales to 2250x4000, startx = |1500-1125| = 375,
     * starty = 0, so the result is 2250x4000 from x 375.
     */
    public static Bitmap overlay(Context context, Bitmap bmp1, Bitmap bmp2) {
        if (bmp1 == null) { bmp1 = bmp2;
            Log.d("DEBUG", "bmp1 null");
        } else if (bmp2 == null){
            Log.d("DEBUG", "bmp2 null");
        } else {
            int width = bmp1.getWidth();
            int height = bmp1.getHeight();
            int startx;
            int starty;
            Bitmap bmOverlay = Bitmap.createBitmap(width, height, bmp1.getConfig());
            Canvas canvas = new Canvas(bmOverlay);
            Bitmap bitmap = resize(bmp2, width, height);
            canvas.drawBitmap(bmp1, null, new Rect(0, 0, width, height), null);
            startx = Math.abs(width/2 - bitmap.getWidth()/2);
            starty = Math.abs(height/2 - bitmap.getHeight()/2);
            int bmp2W = bitmap.getWidth(), bmp2H = bitmap.getHeight();
            canvas.drawBitmap(bitmap, startx, starty, null);
            // The caller's photo and the scaled frame copy are recycled here, so the photo bitmap
            // must not be used after this call; bmp2 itself is not recycled here.
            bmp1.recycle(); bitmap.recycle();
            // Crop the composed image to the area covered by the centered overlay
            bmOverlay = Bitmap.createBitmap(bmOverlay, startx, starty, bmp2W, bmp2H);
            bmp1 = bmOverlay;
        }
        return bmp1;
    }
    /**
     * Fits the height for a box wider than the image's aspect ratio and the width otherwise, so the
     * result stays inside the box with the image's aspect ratio. Example: a 2000x1000 image in a
     * 1080x1920 box becomes 1080x540. A box with a zero or negative side returns the same bitmap.
     */
    private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();

            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            if (ratioMax > ratioBitmap) {
                // The cast truncates: a 1000x3000 image in a 1000x1000 box gets width (int)(1000 *
                // 0.3333) = 333.
                finalWidth = (int) (maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) (maxWidth / ratioBitmap);
            }
            image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
            return image;
        }
        return image;
    }
    /**
     * Runs on every size change, reapplying the rotation and zoom before starting the preview.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Now that the size is known, set up the camera parameters and begin
        // the preview.
        setCameraDisplayOrientation();
        mCamera.startPreview();
    }

}
