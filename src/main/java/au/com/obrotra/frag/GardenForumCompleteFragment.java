/*
 * A fragment that only shows the thank-you layout after a forum question is submitted.
 */
package au.com.obrotra.frag;

import au.com.obrotra.R;
import au.com.obrotra.api.RedAntAPI;

public class GardenForumCompleteFragment extends BaseFragment<RedAntAPI.Question[]> {
    public GardenForumCompleteFragment() {
        super(R.layout.frag_garden_forum_thanks);
    }
}
