package au.com.obrotra.frag;

import au.com.obrotra.R;
import au.com.obrotra.api.JsonAPI;

/**
 * Shown after the account details have been updated.
 */
public class AccountEditCompleteFragment extends BaseFragment<JsonAPI.Response> {

    /**
     * Needs a public no-argument constructor so the system can re-create it; the layout is fixed
     * here.
     */
    public AccountEditCompleteFragment() {
        super(R.layout.frag_account_thanks);
    }
}
