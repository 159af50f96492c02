/*
 * Coordinates a retailer search across three child fragments, a start screen, a results map and a
 * results list, of which only one is visible at a time. A search starts from the user's saved
 * postcode, a typed postcode or the device location. redant() calls back into onResponse here,
 * which stores the results, switches from the start screen to the map on the first results, and
 * forwards them to both result fragments. The children live in the activity's fragment manager
 * under R.id.content: onCreate builds them, onResume adds them and shows the active one, and
 * onPause removes them again.
 */
package au.com.obrotra.frag;

import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.obrotra.BaseActivity;
import au.com.obrotra.MainActivity;
import au.com.obrotra.R;
import au.com.obrotra.api.RedAntAPI;
import au.com.obrotra.api.SelvetoAPI;

public class FindRetailerFragment extends BaseFragment<RedAntAPI.Retailer[]> implements
        TextView.OnEditorActionListener,
        MainActivity.AddressListener,
        View.OnClickListener
{
    private SelvetoAPI.User user;
    /**
     * The place last searched by text, or null when searching by device location. Children read it
     * when their views are created.
     */
    String searchLocation;

    /**
     * Whichever child displayFrag showed last; the start screen at first.
     */
    private FindRetailerBaseFragment activeFrag;
    private FindRetailerBaseFragment startFrag;
    private FindRetailerBaseFragment mapFrag;
    private FindRetailerBaseFragment listFrag;

    public FindRetailerFragment() {
        super(0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The children's views may not exist yet, so these setPostcode calls can do nothing. Each
        // child also copies searchLocation when its view is created.
        user = getBaseActivity().getUserInfo();
        if (user != null) {
            searchLocation = user.postcode;
            mapFrag.setPostcode(searchLocation);
            listFrag.setPostcode(searchLocation);
            startFrag.setPostcode(searchLocation);
            redant().findRetailers(searchLocation, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Add new fragments.
            startFrag = new FindRetailerStartFragment();
            startFrag.setTargetFragment(this, 0);

            mapFrag = new FindRetailerResultsMapFragment();
            mapFrag.setTargetFragment(this, 0);
            mapFrag.setArgs(null);

            listFrag = new FindRetailerResultsListFragment();
            listFrag.setTargetFragment(this, 0);
            listFrag.setArgs(null);

            activeFrag = startFrag;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Add the fragments again. They may have been removed in onPause.
        getFragmentManager().beginTransaction()
                .add(R.id.content, startFrag)
                .add(R.id.content, mapFrag)
                .add(R.id.content, listFrag)
                .commit();

        displayFrag(activeFrag);
    }

    private void displayFrag(FindRetailerBaseFragment frag) {
        // The postcode is read from the outgoing fragment before activeFrag changes, so text typed
        // there follows to the next screen. For example, 3000 typed on the start screen is copied
        // to the map and list when the map is shown.
        String postcode = activeFrag == null ? null : activeFrag.getPostcode();
        activeFrag = frag;
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // Show only the active fragment, carrying the postcode over to all of them.
        for (FindRetailerBaseFragment f : new FindRetailerBaseFragment[] { startFrag, mapFrag, listFrag }) {
            f.setPostcode(postcode);
            if (f == activeFrag) {
                ft.show(f);
            } else {
                ft.hide(f);
            }
        }

        ft.commit();
    }

    @Override
    public void onPause() {
        // Remove the child fragments while in the background; onResume adds them again.
        getFragmentManager().beginTransaction()
                .remove(startFrag)
                .remove(mapFrag)
                .remove(listFrag)
                .commit();
        // The removal is committed before the superclass call.
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The child fragments provide the views.
        return null;
    }

    @Override
    public void onClick(View view) {
        getBaseActivity().hideKeyboard(view);
        switch (view.getId()) {
            case R.id.btn_location:
                // The postcode boxes are cleared because this search uses the device location. The
                // address arrives later in onAddressFound.
                startFrag.setPostcode(null);
                mapFrag.setPostcode(null);
                listFrag.setPostcode(null);
                getBaseActivity().getCurrentAddress(this);
                break;
            case R.id.tab_list:
                displayFrag(listFrag);
                break;
            case R.id.tab_map:
                displayFrag(mapFrag);
                // Apply the transaction right away.
                getFragmentManager().executePendingTransactions();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        getBaseActivity().hideKeyboard(v);
        searchLocation = v.getText().toString();
        redant().findRetailers(searchLocation, this);
        return true;
    }

    @Override
    public void onAddressFound(Address address, Location location) {
        BaseActivity activity = getBaseActivity();
        // Progress and input are reset whether or not a location was found. With no location, no
        // search runs.
        activity.showProgress(false);
        activity.setEnabled(true);
        if (location != null) {
            // Null makes getSearchLocation report "you".
            searchLocation = null;
            redant().findRetailers(location, this);
        }
    }

    @Override
    public void onResponse(BaseActivity activity, RedAntAPI.Retailer[] response, Throwable error) {
        setArgs(response);
        if (!handleError(activity, error)) {
            if (activeFrag == startFrag) {
                displayFrag(mapFrag);
            }
            // Children get a null error because this method has already handled it.
            mapFrag.onResponse(activity, response, null);
            listFrag.onResponse(activity, response, null);
        }
    }

    public String getSearchLocation() {
        // Used in the result count text.
        return searchLocation == null ? "you" : searchLocation;
    }
}
