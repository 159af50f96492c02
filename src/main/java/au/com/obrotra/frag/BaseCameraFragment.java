/*
 * Puts a camera preview into the layout's camera_holder. When a subclass calls takePicture, the
 * captured bytes are turned into a smaller JPEG in the app's files directory and its Uri is passed
 * to onImageSaved. Save errors are only printed, and onImageSaved is then not called.
 */
package au.com.obrotra.frag;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import au.com.obrotra.R;
import au.com.obrotra.widget.CameraPreview;
import au.com.obrotra.widget.CameraView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base for fragments that show a camera preview and save the pictures taken with the legacy
 * camera API.
 */
public abstract class BaseCameraFragment extends BaseFragment<Class<? extends BaseFragment>> implements
        Camera.PictureCallback {

    private ViewGroup content;
    private View preview;

    protected BaseCameraFragment(int layoutId) {
        super(layoutId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        content = (ViewGroup) view.findViewById(R.id.camera_holder);
        preview = new CameraPreview(getActivity());
        content.addView(preview);
    }

    /**
     * Relies on the preview built in onViewCreated also being a CameraView, so this must not be
     * called before the view exists.
     */
    public void takePicture() {
        ((CameraView) preview).takePicture(this);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        if (data == null) {
            return;
        }
        try {
            // Convert and compress it.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at half width and half height, a quarter of the pixels: a 3264x2448 capture
            // becomes 1632x1224.
            options.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            // Save it under a timestamped name in the app's files directory.
            String fileName = System.currentTimeMillis() + ".jpg";
            Uri uri = Uri.fromFile(new File(getActivity().getFilesDir(), fileName));
            OutputStream stream = getActivity().getContentResolver().openOutputStream(uri, "w");
            // Quality 50 out of 100 trades detail for a smaller file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
            stream.flush();
            stream.close();

            // Hand the saved picture to the subclass.
            onImageSaved(uri);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public abstract void onImageSaved(Uri uri);
}
