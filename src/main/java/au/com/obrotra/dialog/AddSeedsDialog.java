/*
 * Collects a seed name and reports it to the target fragment through onActivityResult with
 * RESULT_OK and a "name" extra, or hands the search over to a WhatToGrowFragment that inherits the
 * same target and request code. Every button and the keyboard action dismiss the dialog first, and
 * a target fragment must be set before the dialog is shown.
 */
package au.com.obrotra.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import au.com.obrotra.R;
import au.com.obrotra.api.SelvetoAPI;
import au.com.obrotra.frag.WhatToGrowFragment;

/**
 * 'Add seeds' dialog
 */
public class AddSeedsDialog extends BaseDialog<SelvetoAPI.UserSeed> implements View.OnClickListener, TextView.OnEditorActionListener {

    private EditText editName;

    public AddSeedsDialog() {
        super(R.layout.dialog_add_seeds);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_save).setOnClickListener(this);
        view.findViewById(R.id.btn_find_seeds).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        editName = (EditText) view.findViewById(R.id.edit_name);
        // The editor action reuses onClick with the text field itself, whose id is listed beside
        // the save button.
        editName.setOnEditorActionListener(this);
    }

    @Override
    public void onClick(View baseView) {
        dismiss();
        // Cancel has no case here, so it only dismisses.
        switch (baseView.getId()) {
            case R.id.btn_find_seeds:
                WhatToGrowFragment frag = new WhatToGrowFragment();
                // Passing the target on lets the search screen answer the original requester
                // directly.
                frag.setTargetFragment(getTargetFragment(), getTargetRequestCode());
                getBaseActivity().showFragment(baseView, frag);
                break;
            case R.id.btn_save:
            case R.id.edit_name:
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtra("name", editName.getText().toString()));
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        onClick(textView);
        return true;
    }
}
