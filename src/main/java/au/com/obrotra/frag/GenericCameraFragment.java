package au.com.obrotra.frag;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import au.com.obrotra.BaseActivity;
import au.com.obrotra.R;

/**
 * Camera screen that hands the saved image URI either back to a target fragment or on to a new
 * fragment whose class is passed in as this fragment's args.
 */
public class GenericCameraFragment extends BaseCameraFragment {
  public GenericCameraFragment() {
    super(R.layout.frag_camera);
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public void onImageSaved(Uri imageUri) {
    try {
      BaseActivity activity = getBaseActivity();
      // The args are taken to be a BaseFragment subclass; if they hold anything else this cast
      // fails only when the class is used.
      Class<? extends BaseFragment> nextFrag = getArgs();
      Fragment targetFrag = getTargetFragment();
      if (targetFrag != null) {
        // if there's a target fragment, return the result to it by setting the image uri in an intent
        targetFrag.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent(null, imageUri));
        // The result is delivered before popping, so the target already has the URI when it
        // becomes visible again.
        activity.onBackPressed();
      } else if (nextFrag != null) {
        // if there's no target fragment but there IS a next fragment, pop the camera and push the
        // new fragment and pass it the image uri to do with as it pleases
        activity.onBackPressed();
        // newInstance needs a public no-arg constructor; if it has none, the exceptions below are
        // only logged and nothing is shown.
        BaseFragment frag = nextFrag.newInstance();
        frag.setArgs(imageUri.toString());
        activity.showFragment(null, frag);
      } // otherwise, no target or next fragment - we're done
    } catch (java.lang.InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }
}
