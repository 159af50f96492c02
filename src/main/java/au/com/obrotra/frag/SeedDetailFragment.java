/*
 * Shows the details of the seed passed as this fragment's argument and drives the actions a user
 * can take on it. onViewCreated fills the text and image views once, showing each optional info
 * row only when its value is non-empty. onResume rebuilds the related-products list and switches
 * between the add and remove shopping-list buttons. To add the seed to a garden, the two
 * addSeedToPlot overloads chain together: a new plot is created by name, the seed is added by plot
 * id, and then the plots are fetched again so the completion dialog can show the updated one.
 */
package au.com.obrotra.frag;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.obrotra.MainActivity;
import au.com.obrotra.R;
import au.com.obrotra.api.RedAntAPI.Product;
import au.com.obrotra.api.RedAntAPI.SeedDetails;
import au.com.obrotra.api.SelvetoAPI;
import au.com.obrotra.api.SelvetoAPI.ShoppingListItem;
import au.com.obrotra.dialog.AddToPlotCompleteDialog;
import au.com.obrotra.dialog.AddToPlotDialog;

import com.nostra13.universalimageloader.core.ImageLoader;

public class SeedDetailFragment extends BaseFragment<SeedDetails> implements OnItemClickListener, OnClickListener {

    /**
     * Exactly one of these two buttons is visible after onResume, depending on whether the seed is
     * already in the shopping list.
     */
    private View btnShoppingRemove;
    private View btnShoppingAdd;
    private ListView relatedList;
    private SeedDetails seed;

    public SeedDetailFragment() {
        super(R.layout.frag_seed_detail);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The argument must be a SeedDetails whose plant_time and info are non-null, because both
        // are dereferenced below without checks.
        seed = getArgs();

        System.err.println("SEED: " + seed);

        ((TextView) v.findViewById(R.id.ribbon)).setText(seed.name);

        ((TextView) v.findViewById(R.id.description)).setText(seed.description);

        ImageLoader.getInstance().displayImage(seed.image_url, ((ImageView) v.findViewById(R.id.image)));

        // The panel is hidden when related_products is null or empty, but onResume still sets an
        // adapter on the list inside it.
        v.findViewById(R.id.panel_related).setVisibility(seed.related_products != null && seed.related_products.length > 0 ? View.VISIBLE : View.GONE);

        btnShoppingAdd = v.findViewById(R.id.btn_shopping_add);
        btnShoppingAdd.setOnClickListener(this);

        btnShoppingRemove = v.findViewById(R.id.btn_shopping_remove);
        btnShoppingRemove.setOnClickListener(this);

        v.findViewById(R.id.btn_add_to_garden).setOnClickListener(this);

        relatedList = (ListView) v.findViewById(R.id.list_related);
        relatedList.setOnItemClickListener(this);

        ((TextView) v.findViewById(R.id.sow_cool)).setText(seed.plant_time.cool);
        ((TextView) v.findViewById(R.id.sow_subtropical)).setText(seed.plant_time.subtropical);
        ((TextView) v.findViewById(R.id.sow_temperate)).setText(seed.plant_time.temperate);

        ((TextView) v.findViewById(R.id.sow_how)).setText(seed.info.sow_how);
        ((TextView) v.findViewById(R.id.sow_care)).setText(seed.info.sow_care);
        ((TextView) v.findViewById(R.id.sow_hint)).setText(seed.info.sow_hint);

        // A null or empty value leaves the row's visibility as the layout set it, because this
        // code only ever switches rows to VISIBLE.
        if (!TextUtils.isEmpty(seed.info.height)) {
            v.findViewById(R.id.row_height).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.txt_height)).setText(seed.info.height);
        }

        if (!TextUtils.isEmpty(seed.info.plant_space)) {
            v.findViewById(R.id.row_plant_space).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.txt_plant_space)).setText(seed.info.plant_space);
        }

        if (!TextUtils.isEmpty(seed.info.row_space)) {
            v.findViewById(R.id.row_row_space).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.txt_row_space)).setText(seed.info.row_space);
        }

        if (!TextUtils.isEmpty(seed.info.position)) {
            v.findViewById(R.id.row_position).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.txt_position)).setText(seed.info.position);
        }

        if (!TextUtils.isEmpty(seed.info.sow_depth)) {
            v.findViewById(R.id.row_sow_depth).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.txt_sow_depth)).setText(seed.info.sow_depth);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SeedDetails seed = getArgs();

        // The adapter is rebuilt on every resume. The Object array pairs a field name with the
        // view that shows it, so "name" fills R.id.name.
        relatedList.setAdapter(createListAdapter(
                getBaseActivity(),
                seed.related_products,
                R.layout.list_item_related,
                new Object[] {
                        "image_url", R.id.image,
                        "name", R.id.name,
                        "description", R.id.description }));

        // Membership is checked on every resume, so the buttons also reflect changes made to the
        // list while this fragment was paused.
        boolean inShoppingList = getBaseActivity().isInShoppingList(ShoppingListItem.create(getArgs()));

        btnShoppingAdd.setVisibility(inShoppingList ? View.GONE : View.VISIBLE);
        btnShoppingRemove.setVisibility(inShoppingList ? View.VISIBLE : View.GONE);
    }

    /**
     * The title fades in, the ribbon slides in from one screen width to the left, and the panel
     * turns from -90 to 0 degrees. On a 1080 px wide screen the ribbon starts at x = -1080. Only
     * the misc animator gets ANIM_TIME and the decelerate interpolator, and it is the one
     * returned; the other three keep their default settings.
     */
    @Override
    public ViewPropertyAnimator animateIn() {

        View frag = getView();
        DecelerateInterpolator interpolator = new DecelerateInterpolator();

        View title = frag.findViewById(R.id.title);
        title.setAlpha(0f);
        title.animate().alpha(1f);

        View ribbon = frag.findViewById(R.id.ribbon);
        ribbon.setTranslationX(-getResources().getDisplayMetrics().widthPixels);
        ribbon.animate().translationX(0f);

        View panel = frag.findViewById(R.id.panel);
        panel.setRotationY(-90);
        panel.animate().rotationY(0);

        View misc = frag.findViewById(R.id.misc_content);
        // Integer half of the screen height, so on a 1920 px screen the content starts 960 px
        // lower.
        misc.setTranslationY(getResources().getDisplayMetrics().heightPixels / 2);

        return misc.animate()
                .translationY(0f)
                .setDuration(ANIM_TIME)
                .setInterpolator(interpolator);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The row view must carry its Product under TAG_ITEM. The new ProductDetailFragment is
        // passed as the callback that receives the fetched details.
        Product product = (Product) view.getTag(R.id.TAG_ITEM);
        ProductDetailFragment frag = new ProductDetailFragment();

        redant().getProductDetails(product.id, frag);
    }

    @Override
    public void onClick(View v) {

        MainActivity activity = getMainActivity();

        switch (v.getId()) {
        case R.id.btn_add_to_garden:
            // The AddToPlotDialog is the callback that receives the user's plot list.
            selveto().getPlots(new AddToPlotDialog());
            break;
        case R.id.btn_shopping_add:
            // Both shopping-list actions build the item from this seed's arguments and then open
            // the shopping list from the clicked button.
            activity.addToShoppingList(ShoppingListItem.create(getArgs()));
            activity.showShoppingList(v);
            break;
        case R.id.btn_shopping_remove:
            activity.removeFromShoppingList(ShoppingListItem.create(getArgs()));
            activity.showShoppingList(v);
            break;
        }
    }

    /**
     * Creates a plot with the given name and then adds the seed to the new plot's id. handleError
     * ends the chain when the creation fails.
     */
    public void addSeedToPlot(String name) {

        selveto().createPlot(name, (activity, result, error) -> {

            if (handleError(activity, error))
                return;

            addSeedToPlot(result.id);
        });
    }

    public void addSeedToPlot(int plotId) {

        // After the seed is added, all plots are fetched again, because the completion dialog is
        // given the full updated Plot and not just its id.
        selveto().addSeedToPlot(plotId, getArgs().id, null, (activity, result, error) -> {

            if (handleError(activity, error))
                return;

            // query for the modified plot to show the user.
            selveto().getPlots((activity2, plots, error2) -> {

                if (handleError(activity2, error2))
                    return;

                // When no fetched plot has plotId, nothing is shown.
                for (SelvetoAPI.Plot plot : plots) {
                    if (plot.id == plotId) {
                        new AddToPlotCompleteDialog().onResponse(activity2, plot, error2);
                        return;
                    }
                }
            });
        });
    }
}
