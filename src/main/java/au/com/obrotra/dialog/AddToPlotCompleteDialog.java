package au.com.obrotra.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import au.com.obrotra.R;
import au.com.obrotra.api.SelvetoAPI;

/**
 * 'Added to garden' dialog, naming the plot the seed went into
 */
public class AddToPlotCompleteDialog extends BaseDialog<SelvetoAPI.Plot> implements View.OnClickListener {

    /**
     * The layout holds the name text and the OK button that onViewCreated looks up.
     */
    public AddToPlotCompleteDialog() {
        super(R.layout.dialog_add_to_plot_complete);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments are the plot as the server returned it after the seed was added.
        ((TextView) view.findViewById(R.id.name)).setText(getArgs().name);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the OK button has this listener, so every click here simply closes the dialog.
        dismiss();
    }
}
