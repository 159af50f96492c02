/*
 * Shows the user's plots in a grid, led by one extra "add plot" cell, and lets them open, create,
 * rename in place or delete plots. The plot array is the fragment's argument. Each resume rebuilds
 * the grid adapter from that array with a null put in front, so adapter positions run one ahead of
 * array indexes. The editMode flag is shared between the edit button, the view customiser and
 * onPause. Taps on a real plot fetch its details into a new detail fragment, and taps on the add
 * cell open the plot creation dialog.
 */
package au.com.obrotra.frag;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import au.com.obrotra.R;
import au.com.obrotra.api.SelvetoAPI;
import au.com.obrotra.dialog.CreatePlotDialog;
import au.com.obrotra.dialog.HelpDialog;
import au.com.obrotra.dialog.MessageDialog;
import au.com.obrotra.widget.PlotView;
import au.com.obrotra.widget.SmartAdapter;

import org.apache.commons.lang3.ArrayUtils;

public class MyGardenFragment
  extends BaseFragment<SelvetoAPI.Plot[]>
  implements AdapterView.OnItemClickListener, View.OnClickListener, Runnable {
  private HelpDialog help;
  private GridView grid;
  private Button btnEdit;
  private boolean editMode;

  private SmartAdapter<SelvetoAPI.Plot> adapter;

  public MyGardenFragment() {
    super(R.layout.frag_my_garden_grid);
  }

  /**
   * The adapter is rebuilt on every resume, so plots added or removed in the argument array while
   * paused show up here.
   */
  @Override
  public void onResume() {
    super.onResume();

    // a leading null item stands for the "add plot" cell
    adapter = createListAdapter(getBaseActivity(),
      ArrayUtils.add(getArgs(), 0, null),
      new int[] { R.layout.plot, R.layout.plot_add },
      new Object[] {
        "name", R.id.name
      });

    adapter.setViewCustomiser(adapter.new ViewCustomiser() {
      @Override
      public View tweakView(int pos, SelvetoAPI.Plot item, View view) {
        // Only PlotView rows get customised. The leading add cell has a null item, so its view
        // must not be a PlotView or item.images would fail.
        if (view instanceof PlotView) {
          PlotView plotView = (PlotView) view;
          plotView.setEditMode(editMode);
          plotView.setSeedImages(item.images);
        }

        return view;
      }
    });

    grid.setAdapter(adapter);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    grid = (GridView) getView().findViewById(R.id.grid);
    grid.setOnItemClickListener(this);

    btnEdit = (Button) view.findViewById(R.id.btn_edit);
    btnEdit.setOnClickListener(this);
  }

  /**
   * Runs the same plot creation dialog as the add cell. This fragment is passed to
   * HelpDialog.showOnce together with the "Yes, create a new plot" label.
   */
  @Override
  public void run() {
    new CreatePlotDialog(this).show(getFragmentManager(), null);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The null check means the help dialog is requested at most once per fragment instance.
    if (help == null) {
      help = HelpDialog.showOnce(getBaseActivity(), "Garden Tracker - Create a Plot", R.drawable.help_my_garden, this, "Yes, create a new plot", "No thanks");
    }
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    SelvetoAPI.Plot plot = (SelvetoAPI.Plot)view.getTag(R.id.TAG_ITEM);

    // A null tag marks the add cell, because its adapter item is the leading null.
    if (plot == null) {
      new CreatePlotDialog(this).show(getFragmentManager(), null);

    } else {
      PlotDetailFragment frag = new PlotDetailFragment();
      // The detail fragment is the response handler for the details request, and its target is set
      // to this fragment.
      frag.setTargetFragment(this, 0);
      selveto().getPlotDetails(plot.id, frag);
    }
  }

  @Override
  public void onPause() {
    // Leaving the screen always drops edit mode, so the next resume rebuilds the grid in normal
    // mode.
    editMode = false;
    btnEdit.setText("Edit");
    super.onPause();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_edit:
        editMode ^= true;
        btnEdit.setText(editMode ? "Done" : "Edit");
        // Redrawing reruns tweakView, which pushes the new editMode into every visible PlotView.
        adapter.notifyDataSetChanged();
        break;
    }
  }

  public void updatePlot(SelvetoAPI.PlotDetails details) {
    for (SelvetoAPI.Plot plot : getArgs()) {
      if (plot.id == details.id) {
        plot.name = details.name;
        plot.planted = details.planted;
      }
    }
  }

  public void addPlot(SelvetoAPI.PlotDetails details) {
    setArgs(ArrayUtils.add(getArgs(), details));
  }

  public void deletePlot(View view) {
    // walk up the view hierarchy until a view tagged with a plot is found
    do {
      final SelvetoAPI.Plot plot = (SelvetoAPI.Plot)view.getTag(R.id.TAG_ITEM);
      view = (View)view.getParent();

      // The loop stops at the first view that carries a plot tag, starting with the view itself,
      // or when there is no parent left.
      if (plot != null || view == null) {
        if (plot != null) {
          Runnable deleteRunnable = () -> selveto().deletePlot(plot.id, (activity, response, e) -> {
            if (!handleError(activity, e)) {
              // The array index is the adapter position minus one because of the leading add cell.
              // For example, a plot at adapter position 3 is removed from array index 2. Removal
              // happens only when handleError returns false.
              setArgs(ArrayUtils.remove(getArgs(), adapter.indexOfId(plot.id) - 1));
              adapter.remove(plot);
            }
          });

          MessageDialog.confirm(getBaseActivity(),
            "Are you sure you want to delete this plot?",
            "Delete Plot",
            "Delete",
            deleteRunnable);
        }

        break;
      }
    } while (true);
  }
}
