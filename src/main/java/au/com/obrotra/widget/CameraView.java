package au.com.obrotra.widget;

import android.hardware.Camera;

/**
 * A view that can take a picture with the camera it shows.
 */
public interface CameraView {

	/**
	 * The callback receives the picture data once the shot is taken.
	 */
	void takePicture(Camera.PictureCallback callback);
}
