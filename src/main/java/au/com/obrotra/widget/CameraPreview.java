package au.com.obrotra.widget;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Live preview of the default camera. The camera is opened when the surface is created and
 * released when it is destroyed, so it is only held while the preview is on screen.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, CameraView {

	/**
	 * Non-null only between surfaceCreated and surfaceDestroyed.
	 */
	private Camera camera;

	public CameraPreview(Context context) {
		super(context);
		// The surface's own lifecycle drives this view, and that lifecycle is what opens and
		// releases the camera.
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	/**
	 * Only the JPEG callback is given, so the picture arrives as JPEG data.
	 */
	@Override
	public void takePicture(Camera.PictureCallback callback) {
		// Call this only while the surface exists, because camera is null outside it.
		camera.takePicture(null, null, callback);
	}
}
