/*
 * Registration form. The location button asks the activity for the current address, and
 * onAddressFound puts its postcode into the form. The register button requires the terms checkbox,
 * builds a User from the fields and sends it. On success it saves the token and user, then shows
 * SignUpCompleteFragment with the response. The exit animation turns the view to 90 degrees.
 */
package au.com.obrotra.frag;

import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;

import au.com.obrotra.MainActivity;
import au.com.obrotra.R;
import au.com.obrotra.api.SelvetoAPI;
import au.com.obrotra.dialog.MessageDialog;

public class SignUpFragment extends BaseFragment implements MainActivity.AddressListener, View.OnClickListener {

    private CheckBox chkTerms;
    private EditText editEmail;
    private EditText editLastName;
    private EditText editFirstName;
    private EditText editPostcode;

    public SignUpFragment() {
        super(R.layout.frag_signup);
    }

    @Override
    public ViewPropertyAnimator animateOut() {

        return getView().animate()
                .rotationY(90f)
                .setDuration(ANIM_TIME)
                .setInterpolator(new AccelerateInterpolator());
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        editFirstName = (EditText) v.findViewById(R.id.edit_first_name);
        editLastName = (EditText) v.findViewById(R.id.edit_last_name);
        editEmail = (EditText) v.findViewById(R.id.edit_email);
        editPostcode = (EditText) v.findViewById(R.id.edit_postcode);
        chkTerms = (CheckBox) v.findViewById(R.id.chk_terms);

        v.findViewById(R.id.btn_location).setOnClickListener(this);
        v.findViewById(R.id.btn_register).setOnClickListener(this);
    }

    @Override
    public void onAddressFound(Address address, Location location) {

        View frag = getView();
        // The address lookup reports back asynchronously, so its result is dropped when there is
        // no address or the view has already been destroyed.
        if (address == null || frag == null)
            return;

        editPostcode.setText(address.getPostalCode());
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.btn_location:
            getBaseActivity().getCurrentAddress(this);
            break;
        case R.id.btn_register:
            // The terms checkbox is the only check; the text fields are sent as typed, even when
            // empty.
            if (!chkTerms.isChecked()) {
                MessageDialog.show(getBaseActivity(), "Please agree to the terms & conditions");
                return;
            }

            final SelvetoAPI.User user = new SelvetoAPI.User();
            user.firstname = editFirstName.getText().toString();
            user.lastname = editLastName.getText().toString();
            user.email = editEmail.getText().toString();
            user.postcode = editPostcode.getText().toString();
            // The climate is fixed, whatever postcode is entered.
            user.climate = "Sub-Tropical";

            selveto().registerUser(user, (activity, response, error) -> {

                if (handleError(activity, error))
                    return;

                // Credentials are saved before the completion screen is shown, because that screen
                // reads the email from the saved user info.
                activity.saveCredentials(response.accessToken, user);

                activity.showFragment(v, new SignUpCompleteFragment().setArgs(response));
            });
            break;
        }
    }
}
