/*
 * A fragment with no logic beyond using the retailer start layout.
 */
package au.com.obrotra.frag;

import au.com.obrotra.R;

public class FindRetailerStartFragment extends FindRetailerBaseFragment {

    public FindRetailerStartFragment() {
        super(R.layout.frag_find_retailer);
    }

}
