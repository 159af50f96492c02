/*
 * Shows the search results as a list of retailer name, address and phone, with a count line and
 * search controls above it. The same layout is inflated both as the content and as the list
 * header, so the controls exist in two places. updateUI picks the copy inside the empty view when
 * there are no results. Results arrive from the parent through onResponse, which rebuilds the
 * adapter.
 */
package au.com.obrotra.frag;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import au.com.obrotra.BaseActivity;
import au.com.obrotra.R;
import au.com.obrotra.api.RedAntAPI;

/**
 * Lists the retailers found by the search.
 */
public class FindRetailerResultsListFragment extends FindRetailerBaseFragment {

    public FindRetailerResultsListFragment() {
        super(R.layout.frag_find_retailer_results_list, R.layout.frag_find_retailer_results_list);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clears the list's layout animation.
        getListView().setLayoutAnimation(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume so the count and listeners match the stored results.
        updateUI();
    }

    @Override
    protected ListAdapter createListAdapter(BaseActivity activity) {
        return createListAdapter(activity, getArgs(), R.layout.list_item_retailer, new Object[] {
                "name", R.id.name,
                "address", R.id.address,
                "phone", R.id.phone,
        });
    }

    @Override
    public void onResponse(BaseActivity activity, RedAntAPI.Retailer[] response, Throwable error) {
        setArgs(response);
        setListAdapter(createListAdapter(activity));
        updateUI();
    }

    private void updateUI() {
        RedAntAPI.Retailer[] retailers = getArgs();
        int numRetailers = retailers == null ? 0 : retailers.length;

        View v = getView();
        // With no results, lookups go inside the empty view, which holds its own copy of the
        // controls.
        if (numRetailers == 0) {
            v = v.findViewById(android.R.id.empty);
        }

        Resources res = getResources();
        // Example: 3 retailers and a search for 3000 pick the plural form for 3 and fill it with 3
        // and 3000. A device-location search passes "you".
        String s = res.getQuantityString(R.plurals.num_retailers, numRetailers, numRetailers, parentFrag.getSearchLocation());
        TextView txtNumText = (TextView) v.findViewById(R.id.txt_num_retailers);
        txtNumText.setText(s);

        EditText editPostcode = (EditText) v.findViewById(R.id.edit_postcode);
        editPostcode.setOnEditorActionListener(parentFrag);

        v.findViewById(R.id.btn_location).setOnClickListener(parentFrag);
        v.findViewById(R.id.tab_map).setOnClickListener(parentFrag);
    }

    @Override
    public void setPostcode(String postcode) {
        super.setPostcode(postcode);
        View view = getView();
        if (view != null) {
            // The base class updates one postcode box; this also updates the copy under the empty
            // view, skipping it when the text already matches.
            EditText editPostcode = (EditText) view.findViewById(android.R.id.empty).findViewById(R.id.edit_postcode);
            if (editPostcode != null && !editPostcode.getText().toString().equals(postcode)) {
                editPostcode.setText(postcode);
            }
        }
    }
}
