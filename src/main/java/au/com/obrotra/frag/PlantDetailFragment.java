/*
 * Shows one plant's details, passed in as the argument, with its name, description, image, growth
 * facts and a list of related products. Text and image are bound when the view is created. The
 * related-products adapter is set on each resume. Tapping a product starts a product details
 * request. The shopping button adds the plant to the shopping list and switches to it.
 */
package au.com.obrotra.frag;

import android.os.Bundle;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.obrotra.MainActivity;
import au.com.obrotra.R;
import au.com.obrotra.api.SelvetoAPI;

import com.nostra13.universalimageloader.core.ImageLoader;

public class PlantDetailFragment extends BaseFragment<SelvetoAPI.PlantDetails> implements AdapterView.OnItemClickListener, View.OnClickListener {
  private SelvetoAPI.PlantDetails plant;
  private ListView listRelated;
  
  public PlantDetailFragment() {
    super(R.layout.frag_plant_detail);
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    this.plant = getArgs();
    System.err.println("PLANT: " + plant);
    
    ((TextView)view.findViewById(R.id.ribbon)).setText(plant.commonName);
    ((TextView)view.findViewById(R.id.description)).setText(plant.description);
    ImageLoader.getInstance().displayImage(plant.imageUrl, (ImageView)view.findViewById(R.id.image));

    // The related panel is hidden when relatedProducts is null or empty, and shown otherwise.
    view.findViewById(R.id.panel_related).setVisibility(
      plant.relatedProducts == null || plant.relatedProducts.length <= 0 ? View.GONE : View.VISIBLE);
    listRelated = (ListView)view.findViewById(R.id.list_related);
    listRelated.setOnItemClickListener(this);
    view.findViewById(R.id.btn_shopping_add).setOnClickListener(this);

    ((TextView)view.findViewById(R.id.txt_spread)).setText(plant.spread);
    ((TextView)view.findViewById(R.id.txt_height)).setText(plant.height);
    ((TextView)view.findViewById(R.id.txt_climate)).setText(plant.climate);
    ((TextView)view.findViewById(R.id.txt_placement)).setText(plant.placement);
    ((TextView)view.findViewById(R.id.txt_water_use)).setText(plant.waterUse);
    ((TextView)view.findViewById(R.id.txt_growth_type)).setText(plant.growthType);
  }
  
  @Override
  public void onResume() {
    super.onResume();

    SelvetoAPI.PlantDetails plantDetails = getArgs();
    // The object array pairs each item property name with the view id that shows it.
    listRelated.setAdapter(createListAdapter(getBaseActivity(), plantDetails.relatedProducts, R.layout.list_item_related, new Object[] {
      "imageUrl",   R.id.image,
      "name",       R.id.name,
      "description", R.id.description
    }));
  }

  /**
   * Runs four entrance effects at once. The title fades in, the ribbon slides in from one full
   * screen width to the left, the panel turns from -90 degrees on the Y axis, and the misc content
   * rises from half a screen height below. Only the last animator gets ANIM_TIME and the
   * decelerate interpolator, and it is the one returned. The other three keep the default
   * duration.
   */
  @Override
  public ViewPropertyAnimator animateIn() {
    View root = getView();
    DecelerateInterpolator interp = new DecelerateInterpolator();
    
    View tempView = root.findViewById(R.id.title);
    tempView.setAlpha(0);
    tempView.animate().alpha(1);

    tempView = root.findViewById(R.id.ribbon);
    tempView.setTranslationX(-getResources().getDisplayMetrics().widthPixels);
    tempView.animate().translationX(0);
    
    tempView = root.findViewById(R.id.panel);
    tempView.setRotationY(-90);
    tempView.animate().rotationY(0);

    tempView = root.findViewById(R.id.misc_content);
    tempView.setTranslationY(getResources().getDisplayMetrics().heightPixels / 2);
    return tempView.animate().translationY(0).setDuration(ANIM_TIME).setInterpolator(interp);
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    SelvetoAPI.Product product = (SelvetoAPI.Product)view.getTag(R.id.TAG_ITEM);
    // Product details come from redant(), not selveto() like the rest of this class.
    redant().getProductDetails(product.id, new ProductDetailFragment());
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_shopping_add:
        MainActivity activity = getMainActivity();
        // The shopping list item is built from the full plant details argument, not from a field
        // of it.
        activity.addToShoppingList(SelvetoAPI.ShoppingListItem.create(getArgs()));
        activity.showShoppingList(view);
        break;
    }
  }
}
