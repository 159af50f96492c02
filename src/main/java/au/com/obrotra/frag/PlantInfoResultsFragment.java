/*
 * Lists plant search results, passed in as the argument array, under a header that gives the
 * count. Tapping a row records that row and requests the plant's details into a new
 * PlantDetailFragment. The recorded row then drives the exit animation: the other rows fade out
 * while the tapped one slides up under the title and turns away.
 */
package au.com.obrotra.frag;

import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.obrotra.BaseActivity;
import au.com.obrotra.R;
import au.com.obrotra.api.SelvetoAPI;

public class PlantInfoResultsFragment extends BaseFragment<SelvetoAPI.Plant[]> {
  private View clickedItem;

  public PlantInfoResultsFragment() {
    super(R.layout.frag_plant_info_results_empty, R.layout.frag_plant_info_results_header);
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    
    TextView txtNumPlants = (TextView)view.findViewById(R.id.txt_num_plants);
    // A null result array counts as zero plants. getQuantityString picks the plural form for that
    // count and puts the number into it.
    int numPlants = getArgs() == null ? 0 : getArgs().length;

    txtNumPlants.setText(getResources().getQuantityString(R.plurals.num_plants, numPlants, numPlants));
  }

  @Override
  protected ListAdapter createListAdapter(BaseActivity activity) {
    return createListAdapter(activity, getArgs(), R.layout.list_item_product, new Object[] {
      "commonName",   R.id.name,
      "imageUrl", R.id.image,
      "botanicName",  R.id.variety,
      "description",  R.id.description});
  }
  
  /**
   * This runs only once per click, because clickedItem is cleared on the way in. With no recorded
   * click it returns null.
   */
  @Override
  public ViewPropertyAnimator animateOut() {
    View clickedItem = this.clickedItem;
    this.clickedItem = null;

    if (clickedItem == null) {
      return null;
    }
    
    View miscContent = getView().findViewById(R.id.misc_content);
    ListView list = getListView();
    
    miscContent.animate().setDuration(ANIM_TIME).alpha(0);
    
    for (int i = 0; i < list.getChildCount(); i++) {
      View view = list.getChildAt(i);
      
      if (view != clickedItem) {
        view.animate().setDuration(ANIM_TIME).alpha(0);
      }
    }

    // slide the clicked item up to just below the title, then flip it away
    Rect rect = new Rect();
    list.getLocalVisibleRect(rect);
    // The target shift moves the row's top to title_height below the top of the list's visible
    // area. For example, a row at y 400 with rect.top 0 and a title of 56 moves by -344.
    ObjectAnimator.ofFloat(clickedItem, "translationY", 
      0,
      -clickedItem.getY() + rect.top + getResources().getDimension(R.dimen.title_height))
      .setDuration(ANIM_TIME)
      .start();

    return clickedItem.animate().setDuration(ANIM_TIME).setStartDelay(200).rotationY(90)
      .setInterpolator(new AccelerateInterpolator());
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // The row is recorded before the details request so that animateOut knows which row to keep.
    clickedItem = v;
    SelvetoAPI.Plant plant = (SelvetoAPI.Plant)v.getTag(R.id.TAG_ITEM);
    System.err.println("LOOKING UP PRODUCT " + plant);
    selveto().getPlantDetails(plant.id, new PlantDetailFragment());
  }
}
