/*
 * Loads the signed-in user's account details into an edit form and sends changes back through the
 * Selveto API. The user comes from the fragment arguments when present; otherwise it is fetched
 * once the view exists. Either way, populate fills the form and the field user holds the object
 * that will be saved. Saving copies the form back into that same user object, posts it, and hands
 * the reply to a new AccountEditCompleteFragment, which shows itself unless handleError takes the
 * error.
 */
package au.com.obrotra.frag;

import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import au.com.obrotra.MainActivity;
import au.com.obrotra.R;
import au.com.obrotra.api.SelvetoAPI;
import au.com.obrotra.dialog.MessageDialog;

/**
 * A fragment to edit an existing account.
 */
public class AccountEditFragment extends BaseFragment<SelvetoAPI.User> implements MainActivity.AddressListener,
        View.OnClickListener {

    private TextView txtFirstName;
    private EditText editEmail;
    private EditText editPostcode;
    private Spinner spinClimate;
    private ToggleButton chkAlertToDo;
    private ToggleButton chkAlertDrought;
    /**
     * Set only once the details are known, from the arguments or from the fetch. It stays null
     * while the fetch is pending, and onClick checks for that before saving.
     */
    private SelvetoAPI.User user;

    public AccountEditFragment() {
        super(R.layout.frag_account_edit);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_location).setOnClickListener(this);
        view.findViewById(R.id.btn_save).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_logout).setOnClickListener(this);

        txtFirstName = (TextView) view.findViewById(R.id.txt_first_name);
        editEmail = (EditText) view.findViewById(R.id.edit_email);
        editPostcode = (EditText) view.findViewById(R.id.edit_postcode);
        spinClimate = (Spinner) view.findViewById(R.id.spin_climate);
        chkAlertToDo = (ToggleButton) view.findViewById(R.id.chk_alert_todo);
        chkAlertDrought = (ToggleButton) view.findViewById(R.id.chk_alert_drought);

        user = getArgs();
        if (user == null) {
            // The lambda's user parameter shadows the field, so the field is set explicitly below.
            // Nothing is filled in when handleError reports the error as handled.
            selveto().getUserInfo((activity, user, error) -> {
                if (!handleError(activity, error)) {
                    setArgs(user);
                    // Reads the user back through the arguments, so the field holds what the
                    // bundle returns. A later view creation then finds it in getArgs and skips the
                    // fetch.
                    this.user = getArgs();
                    populate(this.user);
                }
            });
        } else {
            populate(user);
        }
    }

    /**
     * Expects user.options to be non-null. The climate spinner is matched on item text ignoring
     * case, so a stored value that differs from an item only in letter case still selects it. With
     * no match, the current selection stays.
     */
    private void populate(SelvetoAPI.User user) {
        txtFirstName.setText(user.firstname);
        editEmail.setText(user.email);
        editPostcode.setText(user.postcode);
        chkAlertToDo.setChecked(user.options.toDoAlerts);
        chkAlertDrought.setChecked(user.options.frostAndDroughtAlerts);
        for (int i = 0; i < spinClimate.getCount(); i++) {
            if (spinClimate.getItemAtPosition(i).toString().equalsIgnoreCase(user.climate)) {
                spinClimate.setSelection(i);
                break;
            }
        }
    }

    @Override
    public void onAddressFound(Address address, Location location) {
        // The view is looked up again because the address may arrive after the view is gone. In
        // that case, or when no address was found, nothing changes.
        View view = getView();
        if (address != null && view != null) {
            EditText postcodeText = (EditText) view.findViewById(R.id.edit_postcode);
            postcodeText.setText(address.getPostalCode());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_location:
                break;
            case R.id.btn_save:
                // Nothing to save until the user has been fetched.
                if (user != null)
                    updateDetails();
                break;
            case R.id.btn_cancel:
                getBaseActivity().onBackPressed();
                break;
            case R.id.btn_logout:
                MessageDialog.confirm(
                        getBaseActivity(),
                        "Are you sure you want to Logout?", null,
                        "Logout", (() -> getBaseActivity().logOut(false)));
                break;
        }
    }

    /**
     * Writes the form into the shared user object before the request, so the in-memory user
     * carries the edits whether or not the update succeeds.
     */
    private void updateDetails() {
        user.email = editEmail.getText().toString();
        user.postcode = editPostcode.getText().toString();
        user.climate = spinClimate.getSelectedItem().toString();
        user.options.toDoAlerts = chkAlertToDo.isChecked();
        user.options.frostAndDroughtAlerts = chkAlertDrought.isChecked();

        selveto().updateUserInfo(user, (activity, response, error) -> {
            new AccountEditCompleteFragment().onResponse(activity, response, error);
        });
    }

}
