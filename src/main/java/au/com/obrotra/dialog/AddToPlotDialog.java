/*
 * Lets the user add a seed to a garden, either by typing a name or by picking one of the plots
 * passed in as the argument. Both paths dismiss the dialog and call addSeedToPlot on the hosting
 * MainActivity.
 */
package au.com.obrotra.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import au.com.obrotra.R;
import au.com.obrotra.api.SelvetoAPI;
import au.com.obrotra.widget.SmartAdapter;

/**
 * 'Add garden' dialog
 */
public class AddToPlotDialog extends BaseDialog<SelvetoAPI.Plot[]> implements View.OnClickListener, AdapterView.OnItemClickListener {

    private EditText editPlotName;
    private SmartAdapter<SelvetoAPI.Plot> adapter;

    public AddToPlotDialog() {
        super(R.layout.dialog_add_to_plot);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_save).setOnClickListener(this);
        editPlotName = (EditText) view.findViewById(R.id.edit_plot_name);
        ListView listPlots = (ListView) view.findViewById(R.id.list_plots);

        // The plot array must have been set with setArgs before showing; an empty array hides the
        // 'add to garden' heading.
        SelvetoAPI.Plot[] plots = getArgs();
        if (plots.length == 0) {
            view.findViewById(R.id.title_add_to_garden).setVisibility(View.GONE);
        }
        // Each row binds the plot's "name" field to the view with id name.
        adapter = createListAdapter(getBaseActivity(), plots, R.layout.list_item_plot, "name", R.id.name);
        listPlots.setAdapter(adapter);
        listPlots.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View view) {
        dismiss();
        // Save passes the typed text; cancel only dismisses.
        if (view.getId() == R.id.btn_save)
            getMainActivity().addSeedToPlot(editPlotName.getText().toString());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
        dismiss();
        // Row position i indexes the same array the adapter was built from, so rows and plots line
        // up; the plot's id is passed, not its name.
        getMainActivity().addSeedToPlot(getArgs()[i].id);
    }
}
