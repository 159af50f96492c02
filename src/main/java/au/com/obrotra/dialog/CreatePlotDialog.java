/*
 * Asks for a new garden name and creates a plot through the Selveto API with itself as the
 * response handler. It then loads the new plot's details, adds them to the garden fragment given
 * to the constructor and opens them in a PlotDetailFragment.
 */
package au.com.obrotra.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import au.com.obrotra.BaseActivity;
import au.com.obrotra.R;
import au.com.obrotra.api.JsonAPI;
import au.com.obrotra.api.SelvetoAPI;
import au.com.obrotra.frag.MyGardenFragment;
import au.com.obrotra.frag.PlotDetailFragment;

/**
 * 'Create garden' dialog
 */
public class CreatePlotDialog extends BaseDialog<SelvetoAPI.PlotResponse> implements View.OnClickListener, JsonAPI.ResponseHandler<SelvetoAPI.PlotResponse> {

    private EditText editPlotName;
    private MyGardenFragment gardenFrag;

    public CreatePlotDialog(MyGardenFragment frag) {
        super(R.layout.dialog_create_plot);
        this.gardenFrag = frag;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_save).setOnClickListener(this);
        editPlotName = (EditText) view.findViewById(R.id.edit_plot_name);
    }

    @Override
    public void onClick(View view) {
        dismiss();
        // Only save creates a plot; cancel just dismisses.
        if (view.getId() == R.id.btn_save)
            getBaseActivity().getSelvetoAPI().createPlot(editPlotName.getText().toString(), this);
    }

    /**
     * Overrides the base behaviour so the dialog is not stored and shown again when the reply
     * arrives; the reply is used only for its id.
     */
    @Override
    public void onResponse(BaseActivity activity, SelvetoAPI.PlotResponse response, Throwable cause) {
        if (!handleError(activity, cause)) {
            activity.getSelvetoAPI().getPlotDetails(response.id, (act, result, exception) -> {
                if (!handleError(act, exception)) {
                    gardenFrag.addPlot(result);
                    // The details go to a new PlotDetailFragment through its own response handler,
                    // as if it had requested them.
                    new PlotDetailFragment().onResponse(act, result, exception);
                }
            });
        }
    }
}
