/*
 * Shared base for the retailer search screens held by FindRetailerFragment. Each finds its
 * postcode box and location button and routes their events to that parent, which runs the search.
 * The parent must be set as target fragment before the view is created.
 */
package au.com.obrotra.frag;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import au.com.obrotra.R;
import au.com.obrotra.api.RedAntAPI;

abstract class FindRetailerBaseFragment extends BaseFragment<RedAntAPI.Retailer[]> {

    private EditText editPostcode;

    protected FindRetailerFragment parentFrag;

    public FindRetailerBaseFragment(int layoutId) {
        super(layoutId);
    }

    protected FindRetailerBaseFragment(int layoutId, int headerLayoutId) {
        super(layoutId, headerLayoutId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The target fragment must be the FindRetailerFragment, or this cast fails.
        parentFrag = (FindRetailerFragment) getTargetFragment();
        editPostcode = (EditText) view.findViewById(R.id.edit_postcode);
        editPostcode.setOnEditorActionListener(parentFrag);
        view.findViewById(R.id.btn_location).setOnClickListener(parentFrag);
        // The tabs get their views after the search has started; they show the place searched.
        setPostcode(parentFrag.searchLocation);
    }

    public String getPostcode() {
        // Null until the view exists.
        return editPostcode == null ? null : editPostcode.getText().toString();
    }

    public void setPostcode(String postcode) {
        // Skips the write when the view is not created yet or the text already matches. A null
        // postcode clears a non-empty box.
        if (editPostcode != null && !editPostcode.getText().toString().equals(postcode)) {
            editPostcode.setText(postcode);
        }
    }
}
