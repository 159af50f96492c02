/*
 * Lets a screen toggle a favourite in response to the clicked view.
 */
package au.com.obrotra.frag;

import android.view.View;

public interface ToggleFavourite {

    public void toggleFavourite(View clickView);
}
