/*
 * Shows one garden plot as a list under two tabs: a seeds tab with the plot's seeds after a
 * leading "add seed" row, and a care tab with related products that are fetched the first time
 * that tab is built. The PlotDetails held in the fragment arguments is the shared state, and each
 * server handler either replaces or edits it and then rebuilds the list through createListAdapter.
 * Adding a seed runs in order: an AddSeedsDialog result stores the chosen product or name, then a
 * PlantingDateDialog result sends the create request, and its handler reloads the whole plot. Edit
 * mode shows the rename box and the per-seed delete buttons; leaving it sends any new name to the
 * server and passes the updated plot to the target MyGardenFragment.
 */
package au.com.obrotra.frag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import au.com.obrotra.BaseActivity;
import au.com.obrotra.R;
import au.com.obrotra.api.JsonAPI;
import au.com.obrotra.api.RedAntAPI;
import au.com.obrotra.api.SelvetoAPI;
import au.com.obrotra.api.SelvetoAPI.PlotDetails;
import au.com.obrotra.api.SelvetoAPI.Seed;
import au.com.obrotra.api.SelvetoAPI.UserSeed;
import au.com.obrotra.dialog.AddSeedsDialog;
import au.com.obrotra.dialog.HelpDialog;
import au.com.obrotra.dialog.MessageDialog;
import au.com.obrotra.dialog.PlantingDateDialog;
import au.com.obrotra.widget.SmartAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PlotDetailFragment extends BaseFragment<PlotDetails>
        implements RadioGroup.OnCheckedChangeListener, View.OnTouchListener, View.OnClickListener, TextView.OnEditorActionListener, AdapterView.OnItemClickListener, Runnable {

    /**
     * Request codes only tell onActivityResult which dialog returned, so the values just have to
     * differ from each other.
     */
    private static final int REQ_ADD_SEEDS = 5330, REQ_DATE = 4173, REQ_UPDATE = 9173;

    private RadioGroup tabs;
    /**
     * Seed whose planting date is being changed; set by showPlantingDate and read when the
     * REQ_UPDATE result arrives.
     */
    private Seed updatedSeed;
    /**
     * The custom name and the catalogue product picked in AddSeedsDialog are kept between the
     * REQ_ADD_SEEDS and REQ_DATE results; a null selectedSeed means a seed is created from
     * newSeedName instead.
     */
    private String newSeedName;
    /**
     * Null means the products have not been requested yet; an empty array means the request
     * finished with nothing, so no second request is made.
     */
    private SelvetoAPI.Product[] relatedProducts;
    /**
     * Read by the seeds view customiser, so it only takes effect on rows redrawn after a
     * notifyDataSetChanged.
     */
    private boolean editMode;
    private Button btnEdit;
    private EditText editPlotName;
    private TextView txtPlotName;
    private SmartAdapter adapter;
    /**
     * Non-null once showOnce has been called, which keeps this fragment from calling it again.
     */
    private HelpDialog helpSeeds, helpCare;
    private RedAntAPI.Product selectedSeed;

    public PlotDetailFragment() {
        super(0, R.layout.frag_plot_details);
    }

    /**
     * getSeedStatus returns the ordinal as the icon image level, so the order matters: PLANTING is
     * 1, SEEDLING 2, HARVESTING 3.
     */
    private enum TrackerStatus {
        PLANNED, PLANTING, SEEDLING, HARVESTING, UNPLANTED
    }

    /**
     * Replaces the cached plot with the server copy and rebuilds the list for whichever tab is
     * checked.
     */
    JsonAPI.ResponseHandler<PlotDetails> refreshHandler = (a, p, e) -> {
        if (!handleError(a, e)) {
            setArgs(p);
            setListAdapter(createListAdapter(a));
        }
    };

    /**
     * The returned seed is not merged in; the whole plot is fetched again and refreshHandler
     * redraws it.
     */
    JsonAPI.ResponseHandler<UserSeed> newSeedHandler = (a, s, e) -> {
        if (!handleError(a, e)) {
            selveto().getPlotDetails(getArgs().id, refreshHandler);
        }
    };

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabs = (RadioGroup) view.findViewById(R.id.radio_tabs);
        tabs.setOnCheckedChangeListener(this);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Every tab child gets the touch listener so the shared background can show a pressed
            // state for any tab.
            tabs.getChildAt(i).setOnTouchListener(this);
        }

        btnEdit = (Button) view.findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(this);

        txtPlotName = (TextView) view.findViewById(R.id.txt_plot_name);
        txtPlotName.setText(getArgs().name);

        editPlotName = (EditText) view.findViewById(R.id.edit_plot_name);
        editPlotName.setOnEditorActionListener(this);

        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The background level is the checked tab's index times ten, e.g. the second tab gives 10;
        // onTouch adds a pressed offset on top.
        tabs.getBackground().setLevel(tabs.indexOfChild(tabs.findViewById(checkedId)) * 10);
        // Rebuilding on every switch is what triggers the products fetch the first time the care
        // tab is chosen.
        setListAdapter(adapter = createListAdapter(getBaseActivity()));

        if (tabs.getCheckedRadioButtonId() == R.id.tab_care && helpCare == null) {
            helpCare = HelpDialog.showOnce(getBaseActivity(), "Garden Tracker - Care", R.drawable.help_care, null);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Checked and touched tabs are both turned into child indexes so they can be packed into
        // one level.
        int checkedIndex = tabs.indexOfChild(tabs.findViewById(tabs.getCheckedRadioButtonId()));
        int touchedIndex = tabs.indexOfChild(v);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // While a finger is down the offset is the touched index plus one, so with the
                // second tab checked and the first pressed the level is 11; on release it falls
                // back to 10.
                touchedIndex++;
                break;
            default:
                touchedIndex = 0;
        }

        tabs.getBackground().setLevel((checkedIndex * 10) + touchedIndex);
        // Returning false leaves the event to the radio button so it still gets checked.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_edit) {
            editPlot();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setEmptyView(null);

        if (helpSeeds == null) {
            // Passing this as the Runnable makes accepting the help call run(), which opens the
            // add-seed dialog.
            helpSeeds = HelpDialog.showOnce(getBaseActivity(), "Garden Tracker - Add a Seed", R.drawable.help_add_seeds, this, "Yes, add a seed now", "No thanks");
        }

        Bundle args = getArguments();
        // A payload arrives when PlotNotificationFragment opened this screen with its arguments.
        if (args.containsKey("payload")) {
            try {
                JSONObject payload = new JSONObject(args.getString("payload"));
                // Removing the key from the fragment's own arguments means the notification is
                // fetched and shown only once, even if the fragment is recreated later.
                args.remove("payload");

                // The payload's "detail" value picks the notification, whose text is shown in a
                // plain alert.
                selveto().getNotification(payload.getString("detail"), (a, s, e) -> {
                    if (!handleError(a, e)) {
                        new AlertDialog.Builder(a).setTitle(R.string.app_name).setMessage(s).setPositiveButton(android.R.string.ok, null).show();
                    }
                });
            } catch (JSONException e) {
                // A malformed payload is only logged, and the plot is still shown.
                e.printStackTrace();
            }
        }
    }

    protected void editPlot() {
        // Toggles edit mode; entering copies the current name into the box, and leaving hands over
        // to renamePlot.
        editMode ^= true;

        if (editMode) {
            btnEdit.setText("Done");
            editPlotName.setText(txtPlotName.getText());
            editPlotName.setVisibility(View.VISIBLE);
            editPlotName.setEnabled(true);
        } else {
            renamePlot();
        }

        // Redraws rows so the delete buttons appear or disappear with the mode.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Leaves edit mode as the Done button does.
        editMode = false;
        renamePlot();
        // Rows are redrawn here too, so the delete buttons hide the same way they do when the Done
        // button is used.
        adapter.notifyDataSetChanged();
        return true;
    }

    private void renamePlot() {
        // Disabled first so the text can't change while a rename request is pending.
        editPlotName.setEnabled(false);

        // An unchanged name closes the editor with no server call.
        if (editPlotName.getText().toString().equals(txtPlotName.getText().toString())) {
            btnEdit.setText("Edit");
            editPlotName.setVisibility(View.GONE);
            getBaseActivity().hideKeyboard(editPlotName);
        } else {
            selveto().renamePlot(getArgs().id, editPlotName.getText().toString(), (a, r, e) -> {
                getBaseActivity().setEnabled(true);

                if (e == null) {
                    btnEdit.setText("Edit");
                    // The name is read from the box when the response arrives; the box stays
                    // disabled in between, so it matches what was sent.
                    final String name = editPlotName.getText().toString();
                    final PlotDetails details = getArgs();
                    // Also stores the name in the cached PlotDetails, so later refreshes and the
                    // garden list keep it.
                    txtPlotName.setText(details.name = name);
                    editPlotName.setVisibility(View.GONE);
                    getBaseActivity().hideKeyboard(editPlotName);
                    // The target fragment, when one is set, gets the updated plot so its own list
                    // matches.
                    MyGardenFragment garden = (MyGardenFragment) getTargetFragment();
                    if (garden != null) {
                        garden.updatePlot(details);
                    }
                } else {
                    MessageDialog.show(getBaseActivity(), e.getMessage(), "Error");
                    // On failure the box is enabled again, so the user can retry while edit mode
                    // stays on.
                    editPlotName.setEnabled(true);
                }
            });
        }
    }

    JsonAPI.ResponseHandler<SelvetoAPI.Product[]> relatedProductsHandler = (a, p, e) -> {
        a.setEnabled(true);
        // A failed request gives a null array, which becomes empty so the next build shows the
        // blank panel rather than requesting again.
        relatedProducts = p == null ? new SelvetoAPI.Product[0] : p;
        setListAdapter(createListAdapter(a));
    };

    @Override
    protected SmartAdapter<? extends JsonAPI.IdResponse> createListAdapter(final BaseActivity context) {
        final PlotDetails plot = getArgs();

        // Before the view exists tabs is null, so the first build is always the seeds list.
        if (tabs != null && tabs.getCheckedRadioButtonId() == R.id.tab_care) {
            // A single null entry fills the list while products load or when there are none; it is
            // replaced only by a non-empty result.
            SelvetoAPI.Product[] addTextPanel = new SelvetoAPI.Product[]{ null };
            if (relatedProducts == null) {
                selveto().getRelatedProducts(plot.id, relatedProductsHandler);
            } else if (relatedProducts.length > 0) {
                addTextPanel = relatedProducts;
            }

            // The layouts are given as a pair, and the object array pairs each item field name
            // with the view id it fills.
            adapter = createListAdapter(context, addTextPanel,
                    new int[]{R.layout.list_item_product, R.layout.list_item_blank_panel},
                    new Object[]{ "name", R.id.name, "description", R.id.description, "imageUrl", R.id.image });
        } else {
            adapter = createSeedsAdapter(context, plot.seeds);
        }

        return adapter;
    }

    private SmartAdapter<Seed> createSeedsAdapter(final BaseActivity context, final Seed[] seeds) {
        // Add a stub for the "Add Seed" row
        final SmartAdapter<Seed> adapter = createListAdapter(context, ArrayUtils.add(seeds, 0, null),
                new int[]{R.layout.list_item_plot_seed, R.layout.list_item_add_seeds},
                new Object[]{ "name", R.id.name, "description", R.id.description, "imageUrl", R.id.image, "status", R.id.status });

        adapter.setViewCustomiser(adapter.new ViewCustomiser() {
            @Override
            public View tweakView(int position, final Seed seed, final View view) {
                // The null stub row is the add-seed row and is left as it is.
                if (seed != null) {
                    // Parse the plantedDate if available
                    Date plantedDate = null;

                    // An empty or unparseable date counts as not planted; a parse error is only
                    // logged.
                    if (!TextUtils.isEmpty(seed.plantedDate)) {
                        try {
                            plantedDate = serverDateFormat.parse(seed.plantedDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    ((TextView) view.findViewById(R.id.txt_date_planted)).setText(
                            plantedDate == null ? null : "Planted\n" + displayDateFormat.format(plantedDate));

                    // Show the planting button only while no planted date is set
                    view.findViewById(R.id.btn_plant).setVisibility(plantedDate == null ? View.VISIBLE : View.INVISIBLE);

                    // Delete buttons are only shown in edit mode
                    view.findViewById(R.id.btn_delete).setVisibility(editMode ? View.VISIBLE : View.GONE);

                    ((ImageView) view.findViewById(R.id.icon_status)).setImageLevel(getSeedStatus(seed.status));

                    // The two digit images show a countdown, each image level being one decimal
                    // digit.
                    ImageView leftDigit = (ImageView) view.findViewById(R.id.tracker_digit_left);
                    ImageView rightDigit = (ImageView) view.findViewById(R.id.tracker_digit_right);
                    TextView description = (TextView) view.findViewById(R.id.tracker_description);

                    // The germination countdown takes priority; the maturity countdown only shows
                    // once germination is at zero.
                    if (seed.daysUntilGermination > 0) {
                        description.setText(Html.fromHtml("days until\n<b>Germination</b>"));
                        // Capped at 99 because there are two digits: 123 days shows 9 and 9, and 7
                        // days shows 0 and 7.
                        int number = (int) Math.min(99, seed.daysUntilGermination);
                        leftDigit.setImageLevel(number / 10);
                        rightDigit.setImageLevel(number % 10);
                        leftDigit.setVisibility(View.VISIBLE);
                        rightDigit.setVisibility(View.VISIBLE);
                    } else if (seed.daysUntilMaturity > 0) {
                        // Flowers count down to Bloom and other seeds to Harvest.
                        description.setText(Html.fromHtml("days until\n<b>" + (seed.isFlower ? "Bloom" : "Harvest") + "</b>"));
                        int number = (int) Math.min(99, seed.daysUntilMaturity);
                        leftDigit.setImageLevel(number / 10);
                        rightDigit.setImageLevel(number % 10);
                        leftDigit.setVisibility(View.VISIBLE);
                        rightDigit.setVisibility(View.VISIBLE);
                    } else {
                        // With both counts at zero there is no countdown, so the digits and label
                        // are hidden.
                        leftDigit.setVisibility(View.GONE);
                        rightDigit.setVisibility(View.GONE);
                        description.setText(null);
                    }

                    // A seed with no seedId was created from a typed name, and its status panel
                    // and divider are hidden.
                    boolean hideStatus = seed.seedId == null;
                    view.findViewById(R.id.panel_status).setVisibility(hideStatus ? View.GONE : View.VISIBLE);
                    view.findViewById(R.id.divider_status).setVisibility(hideStatus ? View.GONE : View.VISIBLE);
                }

                return view;
            }
        });

        return adapter;
    }

    /**
     * Show dialog with available seed selector
     */
    public void addNewSeed(View v) {
        // The dialog's result comes back to onActivityResult as REQ_ADD_SEEDS; the view argument
        // is not used, and run passes null.
        final AddSeedsDialog dialog = new AddSeedsDialog();
        dialog.setTargetFragment(this, REQ_ADD_SEEDS);
        dialog.show(getFragmentManager(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            // The Planting Date dialog for a new seed was closed
            case REQ_DATE:
                Date date = null;
                if (resultCode == Activity.RESULT_OK) {
                    // A cancelled date dialog leaves the date null, and the seed is still added
                    // with no planting date.
                    date = (Date) data.getSerializableExtra("date");
                }

                // Add the seed
                if (selectedSeed == null) {
                    // No catalogue product was picked, so a user seed is created from the typed
                    // name.
                    selveto().createUserSeed(getArgs().id, newSeedName, toServerDate(date), newSeedHandler);
                } else {
                    selveto().addSeedToPlot(getArgs().id, selectedSeed.id, toServerDate(date), newSeedHandler);
                }

                break;

            // The Planting Date dialog for an existing seed was okayed
            case REQ_UPDATE:
                if (resultCode == Activity.RESULT_OK) {
                    // Cancelling here changes nothing; a new date updates the seed, and the name
                    // is sent only for seeds without a seedId.
                    date = (Date) data.getSerializableExtra("date");
                    // Update the seed
                    selveto().updateSeed(updatedSeed.id, getArgs().id, updatedSeed.seedId,
                            updatedSeed.seedId == null ? updatedSeed.name : null, toServerDate(date), newSeedHandler);
                }
                break;

            // The AddSeedsDialog was okayed, now let the user pick a date
            case REQ_ADD_SEEDS:
                if (resultCode == Activity.RESULT_OK) {
                    // This seed may be null! If it is, then name will be the custom seed name to create
                    selectedSeed = (RedAntAPI.Product) data.getSerializableExtra("seed");
                    newSeedName = data.getStringExtra("name");

                    PlantingDateDialog dialog = new PlantingDateDialog();
                    // The date dialog is preset to the current date.
                    dialog.setArgs(new Date());
                    dialog.setTargetFragment(this, REQ_DATE);
                    dialog.show(getFragmentManager(), null);
                }
                break;
        }
    }

    private String toServerDate(final Date date) {
        // A null date stays null; any other date becomes year-month-day text for the server.
        return date == null ? null : serverDateFormat.format(date);
    }

    private SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
    /**
     * The server format uses Locale.US so digits and separators do not follow the device language,
     * while the display format uses the default locale.
     */
    private SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Load seed planting date dialog so the user can choose the date that this seed was planted.
     * @param view The clicked view.
     */
    public void showPlantingDate(View view) {
        // Find the seed that this button is part of
        do {
            // Walks up from the clicked button through its parents until a view tagged with a seed
            // is found, stopping at the root.
            updatedSeed = (Seed) view.getTag(R.id.TAG_ITEM);
            view = (View) view.getParent();
        } while (updatedSeed == null && view != null);

        // If no parent carries a seed, no dialog opens, though updatedSeed has been set to null.
        if (updatedSeed != null) {
            PlantingDateDialog dialog = new PlantingDateDialog();
            dialog.setArgs(new Date());
            dialog.setTargetFragment(this, REQ_UPDATE);
            dialog.show(getFragmentManager(), null);
        }
    }

    // When an item is clicked, we show details about that item.
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // For a product from the Care tab, we want to show details about the product
        switch (tabs.getCheckedRadioButtonId()) {
            case R.id.tab_care:
                // The null entry on the care tab is the blank panel, so clicking it does nothing.
                SelvetoAPI.Product product = (SelvetoAPI.Product) adapter.getItemAtPosition(position);
                if (product != null) {
                    redant().getProductDetails(product.id, new ProductDetailFragment());
                }
                break;

            case R.id.tab_seeds:
                Seed seed = (Seed) adapter.getItemAtPosition(position);
                // The null add-seed row and seeds without a seedId have no catalogue entry to
                // open.
                if (seed != null && seed.seedId != null) {
                    redant().getSeedDetails(seed.seedId, new SeedDetailFragment());
                }
                break;
        }
    }

    public void deleteSeed(View v) {
        Seed seed;
        do {
            // Finds the row's seed with the same walk up the view parents as showPlantingDate.
            seed = (Seed) v.getTag(R.id.TAG_ITEM);
            v = (View) v.getParent();
        } while (seed == null && v != null);

        if (seed != null) {
            final Seed tag = seed;
            // The delete request is sent only after the user confirms in the dialog below.
            Runnable onConfirmed = () -> selveto().deleteUserSeed(tag.id, (a, r, e) -> {
                if (!handleError(a, e)) {
                    PlotDetails plot = getArgs();
                    // On success the seed is dropped from the cached array rather than the plot
                    // being fetched again; only the first entry with that id is removed.
                    for (int i = 0; i < plot.seeds.length; i++) {
                        if (plot.seeds[i].id == tag.id) {
                            plot.seeds = ArrayUtils.remove(plot.seeds, i);
                            break;
                        }
                    }
                    setListAdapter(createListAdapter(a));
                }
            });
            MessageDialog.confirm(getBaseActivity(), "Are you sure you want to delete this seed?", "Delete Seed", "Delete", onConfirmed);
        }
    }

    @Override
    public void run() {
        // Called when the user accepts adding a seed from the help dialog
        addNewSeed(null);
    }

    private int getSeedStatus(final String status) {
        // The status text is matched to the enum ignoring case, e.g. "seedling" gives SEEDLING and
        // level 2; a value that matches no name makes valueOf throw.
        TrackerStatus trackerStatus = TrackerStatus.valueOf(status.toUpperCase(Locale.US));

        switch (trackerStatus) {
            case PLANNED:
            case UNPLANTED:
                // Planned and unplanted seeds share level 0.
                return 0;

            case PLANTING:
            case SEEDLING:
            case HARVESTING:
                return trackerStatus.ordinal();
        }

        return 0;
    }

    /**
     * Checked tab id saved in onPause; 0 means nothing has been saved yet.
     */
    private int selectedTab;

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A first creation falls back to the seeds tab; checking it fires onCheckedChanged, which
        // rebuilds the list.
        tabs.check(selectedTab == 0 ? R.id.tab_seeds : selectedTab);
    }

    @Override
    public void onPause() {
        selectedTab = tabs.getCheckedRadioButtonId();
        super.onPause();
    }
}
