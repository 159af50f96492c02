/*
 * After registration, shows the user's login details: the email comes from the activity's stored
 * user info and the password from the RegistrationResponse argument. The view turns in from -90
 * degrees.
 */
package au.com.obrotra.frag;

import android.os.Bundle;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import au.com.obrotra.R;
import au.com.obrotra.api.SelvetoAPI;

public class SignUpCompleteFragment extends BaseFragment<SelvetoAPI.RegistrationResponse> {

    public SignUpCompleteFragment() {
        super(R.layout.frag_signup_thanks);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This reads getUserInfo(), so the credentials must already be saved, which SignUpFragment
        // does before it shows this fragment.
        super.onActivityCreated(savedInstanceState);

        View frag = getView();

        ((TextView) frag.findViewById(R.id.txt_username)).setText(getBaseActivity().getUserInfo().email);
        ((TextView) frag.findViewById(R.id.txt_password)).setText(getArgs().password);
    }

    @Override
    public ViewPropertyAnimator animateIn() {
        View frag = getView();
        frag.setRotationY(-90f);

        return frag.animate()
                .rotationY(0f)
                .setDuration(ANIM_TIME)
                .setInterpolator(new DecelerateInterpolator());
    }
}
