/*
 * Shows one problem's name, description, symptoms and image, with an expandable list below of
 * related products grouped by plant type. The list adapter is rebuilt from the ProblemDetails
 * argument on each resume, and each product row is tagged with its Product so a click can open
 * that product's details. Only one group stays open at a time, and a lone group opens by itself.
 * animateIn slides and fades the parts of the screen into place and returns the animator of the
 * content area.
 */
package au.com.obrotra.frag;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import au.com.obrotra.R;
import au.com.obrotra.api.RedAntAPI.ProblemDetails;
import au.com.obrotra.api.RedAntAPI.Product;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProblemDetailFragment extends BaseFragment<ProblemDetails>
        implements ExpandableListView.OnChildClickListener, View.OnClickListener, ExpandableListView.OnGroupExpandListener {

    private ExpandableListView relatedList;
    private ProblemDetails problem;
    private SimpleExpandableListAdapter relatedAdapter;

    public ProblemDetailFragment() {
        super(R.layout.frag_problem_detail);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept in a field so the adapter's getChildView can look up a Product by group and child
        // position.
        problem = getArgs();

        ((TextView) view.findViewById(R.id.ribbon)).setText(problem.name);
        ((TextView) view.findViewById(R.id.description)).setText(problem.description);
        ((TextView) view.findViewById(R.id.symptoms)).setText(problem.symptoms);

        ImageLoader.getInstance().displayImage(problem.image_url.medium, (ImageView) view.findViewById(R.id.image));

        // The related panel shows only when there is at least one group, and the symptoms panel
        // only when symptoms are present.
        view.findViewById(R.id.panel_related).setVisibility(problem.related_products != null && problem.related_products.length > 0 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.panel_symptoms).setVisibility(problem.symptoms != null ? View.VISIBLE : View.GONE);

        relatedList = (ExpandableListView) view.findViewById(R.id.list_related);
        relatedList.setOnChildClickListener(this);
        relatedList.setOnGroupExpandListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        relatedList.setAdapter(createRelatedProductsAdapter());
        // The built-in indicators are removed because getGroupView draws its own arrow.
        relatedList.setGroupIndicator(null);
        relatedList.setChildIndicator(null);
        relatedList.setDivider(getResources().getDrawable(R.drawable.btn_menu_item_seperator));
        relatedList.setChildDivider(getResources().getDrawable(R.drawable.btn_menu_item_seperator));

        // Auto-expand the related products when there is only one group
        if (relatedList.getExpandableListAdapter().getGroupCount() == 1) {
            relatedList.expandGroup(0);
        }
    }

    private ExpandableListAdapter createRelatedProductsAdapter() {
        ProblemDetails details = getArgs();

        // groups and children are parallel lists: entry i of children holds the product rows of
        // group i.
        List<Map<String, String>> groups = new ArrayList<>();
        List<List<Map<String, String>>> children = new ArrayList<>();

        // Each group is one plant type, and its children are the products for that plant type.
        // Group and child positions match the indexes into related_products and products. A
        // problem without related products has no groups.
        for (ProblemDetails.RelatedProducts related : details.related_products != null ? details.related_products : new ProblemDetails.RelatedProducts[0]) {
            Map<String,String> group = new HashMap<>();
            // The header text is built here, e.g. plant type "Tomato" becomes "For Tomato".
            group.put("plant_type", "For "+ related.plant_type);
            groups.add(group);

            List<Map<String, String>> related_products = new ArrayList<>();

            for (Product product : related.products) {
                Map<String,String> item = new HashMap<>();
                item.put("name", product.name);
                item.put("description", product.description);
                // The image URL goes into the row map but not into the bound fields, so
                // getChildView loads it by hand.
                item.put("image", product.image_url);
                related_products.add(item);
            }

            children.add(related_products);
        }

        relatedAdapter = new SimpleExpandableListAdapter(getBaseActivity(), groups,
                R.layout.list_group_related,
                new String[]{ "plant_type" }, new int[]{ android.R.id.text1 },
                children, R.layout.list_item_related, new String[]{ "name", "description" }, new int[]{ R.id.name, R.id.description }) {

            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                View view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
                // Only name and description are bound by the base class; the image is loaded from
                // the row map here.
                Map<String,String> item = (Map<String,String>) relatedAdapter.getChild(groupPosition, childPosition);
                ImageLoader.getInstance().displayImage(item.get("image"), (ImageView) view.findViewById(R.id.image));
                // The row is tagged with the Product at the same indexes, which holds because the
                // groups were built in related_products order; onChildClick reads this tag.
                view.setTag(R.id.TAG_ITEM, problem.related_products[groupPosition].products[childPosition]);
                return view;
            }

            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                View view = super.getGroupView(groupPosition, isExpanded, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setCompoundDrawablesWithIntrinsicBounds(0, 0, isExpanded ? R.drawable.btn_menu_arrow_up : R.drawable.btn_menu_arrow_down, 0);
                return view;
            }
        };

        return relatedAdapter;
    }

    @Override
    public ViewPropertyAnimator animateIn() {
        View view = getView();

        DecelerateInterpolator interpolator = new DecelerateInterpolator();

        // Fade in the title
        View title = view.findViewById(R.id.title);
        // The title starts invisible and fades in.
        title.setAlpha(0f);
        title.animate().alpha(1f);

        // Fly in the ribbon
        View ribbon = view.findViewById(R.id.ribbon);
        // The ribbon starts one full screen width off to the left and slides back into place.
        ribbon.setTranslationX(-getResources().getDisplayMetrics().widthPixels);
        ribbon.animate().translationX(0);

        // Spin in the panel
        View panel = view.findViewById(R.id.panel);
        // The panel starts turned 90 degrees about its vertical axis and turns back to face the
        // user.
        panel.setRotationY(-90);
        panel.animate().rotationY(0);

        View content = view.findViewById(R.id.misc_content);
        // The content starts half a screen height lower; only its animator gets ANIM_TIME and the
        // decelerating curve, and it is returned so the caller can chain onto it.
        content.setTranslationY(getResources().getDisplayMetrics().heightPixels / 2);
        return content.animate().translationY(0).setDuration(ANIM_TIME).setInterpolator(interpolator);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        Product selected = (Product) v.getTag(R.id.TAG_ITEM);
        redant().getProductDetails(selected.id, new ProductDetailFragment());
        // Returning true marks the click as handled.
        return true;
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // Collapses every other open group so only the newly expanded one stays open.
        for (int i = 0; i < relatedList.getExpandableListAdapter().getGroupCount(); i++) {
            if (i != groupPosition && relatedList.isGroupExpanded(i)) {
                relatedList.collapseGroup(i);
            }
        }
    }
}
