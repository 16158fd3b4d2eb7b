package com.pelvalia.photolib;

import android.graphics.Bitmap;

/**
 * Receives the picture that Preview took, framed by its overlay.
 */
public interface CameraInterface {
    void pictureWasTaken(Bitmap picture);
}
