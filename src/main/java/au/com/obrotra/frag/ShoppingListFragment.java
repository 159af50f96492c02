/*
 * Lists the activity's shopping list and opens the detail screen for whichever row is tapped.
 * onListItemClick remembers the tapped row. animateOut uses that row once for a transition: the
 * header and the other rows fade out, while the tapped row slides up under the title and turns
 * away. The static showShoppingItem picks the detail request from the item's type, so it can also
 * be called from outside this fragment.
 */
package au.com.obrotra.frag;

import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListAdapter;
import android.widget.ListView;

import au.com.obrotra.BaseActivity;
import au.com.obrotra.R;
import au.com.obrotra.api.SelvetoAPI.ShoppingListItem;
import au.com.obrotra.widget.SmartAdapter;

public class ShoppingListFragment extends BaseFragment {

    /**
     * Kept so the adapter built over the activity's shopping list stays reachable from this
     * fragment.
     */
    private SmartAdapter<ShoppingListItem> adapter;

    /**
     * Set in onListItemClick and read once by animateOut, which clears it again.
     */
    private View clickedItem;

    public ShoppingListFragment() {
        super(R.layout.frag_shopping_list_empty, R.layout.frag_shopping_list_header);
    }

    @Override
    protected ListAdapter createListAdapter(BaseActivity activity) {

        adapter = createListAdapter(
                activity,
                activity.getShoppingList(),
                R.layout.list_item_product,
                new Object[] {
                        "name", R.id.name,
                        "variety", R.id.variety,
                        "description", R.id.description,
                        "imageUrl", R.id.image });

        return adapter;
    }

    @Override
    public ViewPropertyAnimator animateOut() {

        // The row is taken and cleared, so it drives only one transition. When no row was clicked,
        // null is returned and no custom exit animation runs.
        View clicked = clickedItem;
        clickedItem = null;
        if (clicked == null)
            return null;

        // fade out the header and all list items, except the clicked one.
        getView().findViewById(R.id.misc_content).animate().setDuration(ANIM_TIME).alpha(0f);

        ListView list = getListView();
        for (int i = 0; i < list.getChildCount(); i ++) {
            View child = list.getChildAt(i);
            if (child != clicked) {
                child.animate().setDuration(ANIM_TIME).alpha(0f);
            }
        }

        // move the clicked item up to just below the title, then rotate it out.
        Rect listRect = new Rect();
        list.getLocalVisibleRect(listRect);

        // The target offset places the row just below the title. A row at y = 400, with the list's
        // visible top at 0 and a title height of 56, moves by -344.
        ObjectAnimator.ofFloat(clicked, "translationY", 0f, -clicked.getY() + listRect.top + getResources().getDimension(R.dimen.title_height))
            .setDuration(ANIM_TIME)
            .start();

        // The turn starts 200 ms after the slide, so the two overlap.
        return clicked.animate()
                .setDuration(ANIM_TIME)
                .setStartDelay(200)
                .rotationY(90f)
                .setInterpolator(new DecelerateInterpolator());
    }

    @Override
    public void onListItemClick(ListView listView, View itemView, int position, long id) {

        clickedItem = itemView;
        ShoppingListItem item = (ShoppingListItem) listView.getItemAtPosition(position);

        showShoppingItem(getBaseActivity(), item);
    }

    public static void showShoppingItem(BaseActivity activity, ShoppingListItem item) {

        // The sliding menu is closed first, because this method is also used outside the list.
        activity.closeSlidingMenu();

        // For RedAnt products, plants and seeds, the fetched details go to a new detail fragment
        // with a null error. When the response is null, the copy stored on the item is shown
        // instead.
        switch (item.type) {
        case Product_RedAnt:
            activity.getRedAntAPI().getProductDetails(item.id,
                    (caller, response, error) -> {

                        new ProductDetailFragment().onResponse(caller, response == null ? item.originalRedAntProduct : response, null);
                    });
            break;
        case Product_Selveto:
            activity.getRedAntAPI().getProductDetails(item.id,
                    (caller, response, error) -> {
                    });
            break;
        case Plant:
            activity.getSelvetoAPI().getPlantDetails(item.id,
                    (caller, response, error) -> {

                        new PlantDetailFragment().onResponse(caller, response == null ? item.originalPlantDetails : response, null);
                    });
            break;
        case Seed:
            activity.getRedAntAPI().getSeedDetails(item.id,
                    (caller, response, error) -> {

                        new SeedDetailFragment().onResponse(caller, response == null ? item.originalSeedDetails : response, null);
                    });
            break;
        }
    }
}
