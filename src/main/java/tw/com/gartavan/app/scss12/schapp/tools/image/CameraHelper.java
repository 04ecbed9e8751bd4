/*
 * Wraps ImageTools for an activity: openCamera starts the capture into a new file, and
 * handleCapturedFile is then given that same file, after the result has come back, to turn the
 * photo upright.
 */
package tw.com.gartavan.app.scss12.schapp.tools.image;

import android.app.Activity;

import java.io.File;

/**
 * Takes photos with the camera app for a screen: opens the camera on a new file of the app and,
 * once the photo is taken (request code 9981), turns it upright.
 */
public class CameraHelper {
    private final ImageTools imageTools;

    public CameraHelper(Activity activity) {
        // All camera, file and orientation work is done by this one ImageTools, built for the
        // given activity.
        this.imageTools = new ImageTools(activity);
    }

    /**
     * Opens the camera app writing into a new file; returns that file (null without camera
     * permission, camera app or file), whose photo arrives with request code 9981.
     */
    public File openCamera() {
        return imageTools.captureImage();
    }

    /** Rotates the taken photo in place as its EXIF orientation says. */
    public void handleCapturedFile(File file) {
        imageTools.fixOrientation(file);
    }
}
