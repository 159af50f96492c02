/*
 * Opens a plot from a notification by reading plotId from the JSON payload argument, loading that
 * plot, then showing a PlotDetailFragment with the loaded details and all of this fragment's
 * arguments, so the detail screen also gets the payload and shows the notification text.
 */
package au.com.obrotra.frag;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class PlotNotificationFragment extends BaseFragment {

    public PlotNotificationFragment() {
        super(0, 0, 0);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle args = getArguments();

        try {
            final JSONObject payload = new JSONObject(args.getString("payload"));
            selveto().getPlotDetails(payload.getInt("plotId"), (a, p, e) -> {
                if (!handleError(a, e)) {
                    PlotDetailFragment details = new PlotDetailFragment();

                    // Carry over the original arguments, including the payload
                    details.getArguments().putAll(args);
                    details.setArgs(p);

                    a.showFragment(true, details);
                }
            });
        } catch (JSONException e) {
            // A malformed payload is only logged, and nothing is shown.
            e.printStackTrace();
        }
    }
}
