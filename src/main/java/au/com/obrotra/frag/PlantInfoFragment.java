/*
 * Offers two plant searches, one by typed name and one by filters picked in seven galleries of
 * server enums. It also shows a popup map that can be closed from its own button. Each gallery
 * lists the constants of its enum, with a normal and a selected icon, and starts on the "Any"
 * constant when the enum has one. Both searches hand their results to a new
 * PlantInfoResultsFragment through the protected findPlants wrappers. The popup is kept in a field
 * so that onDestroyView can close it.
 */
package au.com.obrotra.frag;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.PopupWindow;
import android.widget.TextView;

import au.com.obrotra.R;
import au.com.obrotra.api.JsonAPI;
import au.com.obrotra.api.ServerEnum;
import au.com.obrotra.api.SelvetoAPI;
import au.com.obrotra.dialog.HelpDialog;

public class PlantInfoFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener {
  private Gallery galleryWhere;
  private Gallery galleryWhat;
  private Gallery galleryPlacement;
  private Gallery galleryGrowthType;
  private Gallery galleryMinHeight;
  private Gallery galleryMaxHeight;
  private Gallery galleryWaterUsage;
  private EditText nameEdit;
  private PopupWindow popup;
  private HelpDialog help;

  public PlantInfoFragment() {
    super(R.layout.frag_plant_info);
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    
    view.findViewById(R.id.btn_where).setOnClickListener(this);
    view.findViewById(R.id.btn_search_by_name).setOnClickListener(this);
    view.findViewById(R.id.btn_search_by_type).setOnClickListener(this);
    
    nameEdit = (EditText)view.findViewById(R.id.edit_name);
    nameEdit.setOnEditorActionListener(this);

    galleryWhere = initGallery(R.id.gallery_where, ServerEnum.Climate.class);
    galleryWhat = initGallery(R.id.gallery_what, ServerEnum.PlantInfoUse.class);
    galleryPlacement = initGallery(R.id.gallery_placement, ServerEnum.PlantPlacement.class);
    galleryGrowthType = initGallery(R.id.gallery_growth_type, ServerEnum.GrowthType.class);
    // The minimum and maximum height galleries share one enum but are separate views with separate
    // selections.
    galleryMinHeight = initGallery(R.id.gallery_min_height, ServerEnum.PlantHeight.class);
    galleryMaxHeight = initGallery(R.id.gallery_max_height, ServerEnum.PlantHeight.class);
    galleryWaterUsage = initGallery(R.id.gallery_water_usage, ServerEnum.WaterUsage.class);
  }
  
  /**
   * Returns null when the layout has no view with galleryId. The gallery's tag holds the enum
   * class.
   */
  private <T extends Enum<T>> Gallery initGallery(int galleryId, final Class<T> clazz) {
    Gallery gallery = (Gallery)getView().findViewById(galleryId);
    
    if (gallery != null) {
      gallery.setTag(clazz);
      gallery.setAdapter(new ArrayAdapter<T>(getActivity(),
        R.layout.gallery_item, android.R.id.text1, clazz.getEnumConstants()) {
        public View getView(int position, View convertView, ViewGroup parent) {
          TextView result = (TextView)super.getView(position, convertView, parent);
          Resources resources = getResources();
          // The cast requires every enum passed in to implement ServerEnum.
          ServerEnum item = (ServerEnum)getItem(position);
          int selId, resId = item.getIcon();
          
          // the selected icon is the normal icon's resource name with a "_selected" suffix
          if (resId == 0) {
            selId = 0;
            
          } else {
            // getIdentifier returns 0 when no drawable with the "_selected" name exists, and a 0
            // id then gives a null selected drawable.
            selId = resources.getIdentifier(resources.getResourceName(resId) + "_selected", null, null);
          }

          // The selected state is added before the empty default state because a StateListDrawable
          // uses the first state that matches.
          StateListDrawable states = new StateListDrawable();
          states.addState(new int[] { android.R.attr.state_selected }, selId == 0 ? null : resources.getDrawable(selId));
          states.addState(new int[] {}, resId == 0 ? null: resources.getDrawable(resId));

          result.setCompoundDrawablesWithIntrinsicBounds(null, states, null, null);
          return result;
        }
      });

      try {
        // The start position is the ordinal of "Any". An enum with no "Any" constant throws, and
        // the gallery falls back to position 0.
        gallery.setSelection(Enum.valueOf(clazz, "Any").ordinal());

      } catch (Throwable e) {
        gallery.setSelection(0);
        e.printStackTrace();
      }
    }
    
    return gallery;
  }
  
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_search_by_type:
        findPlants(
          ServerEnum.Util.getServerString(galleryWhat),
          ServerEnum.Util.getServerString(galleryWhere),
          ServerEnum.Util.getServerString(galleryPlacement),
          ServerEnum.Util.getServerString(galleryGrowthType),
          ServerEnum.Util.getServerString(galleryMinHeight),
          ServerEnum.Util.getServerString(galleryMaxHeight),
          ServerEnum.Util.getServerString(galleryWaterUsage),
          new PlantInfoResultsFragment());
        break;
        
      // Reached through onEditorAction, which passes the name field itself as the view.
      case R.id.edit_name:  // on "search" pressed
      case R.id.btn_search_by_name:
        findPlants(((EditText)getView().findViewById(R.id.edit_name)).getText().toString(), new PlantInfoResultsFragment());
        break;
        
      case R.id.btn_where:
        showPopupMap(view);
        break;
    }
  }

  @Override
  public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
    // Every editor action on the name field, whatever its actionId, runs the name search.
    // Returning true marks the action as handled.
    onClick(view);
    return true;
  }

  private void showPopupMap(View target) {
    View view = getActivity().getLayoutInflater().inflate(R.layout.popup_map, null);
    popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    popup.setAnimationStyle(R.anim.popup);
    popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    popup.setFocusable(false);
    popup.setTouchable(true);
    popup.setOutsideTouchable(true);
    view.findViewById(R.id.btn_close).setOnClickListener(v -> popup.dismiss());
    // The popup is shifted left by a third of the button width and up by 13/27 of the button
    // height plus the popup background height. For example, a 60 px button and a 210 px background
    // give -(270)*13/27 = -130 px.
    popup.showAsDropDown(target, -target.getWidth() / 3, -(target.getHeight() + view.getBackground().getIntrinsicHeight()) * 13 / 27);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    
    // An open popup is dismissed so it does not stay on screen after the fragment's views are
    // gone.
    if (popup != null && popup.isShowing()) {
      popup.dismiss();
    }
  }
  
  protected void findPlants(String name, JsonAPI.ResponseHandler<SelvetoAPI.Plant[]> handler) {
    selveto().findPlants(name, handler);
  }
  
  protected void findPlants(String what, String where, String placement, String growthType, String minHeight, String maxHeight, String waterUsage, JsonAPI.ResponseHandler<SelvetoAPI.Plant[]> handler) {
    selveto().findPlants(what, where, placement, growthType, minHeight, maxHeight, waterUsage, handler);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if (help == null) {
      help = HelpDialog.showOnce(getBaseActivity(), "Plant Information", R.drawable.help_plant_info, null);
    }
  }

  @Override
  public boolean shouldShowPlantFileBanner() {
    return true;
}
}
