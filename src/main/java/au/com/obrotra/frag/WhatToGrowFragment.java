/*
 * Seed search screen with two ways to search: by name, through the text field or its button, or by
 * the climate, plant type and placement galleries together with the availability checkbox. Each
 * search gives its results to a new WhatToGrowResultsFragment, which receives this fragment's own
 * target so it can report back to whatever started the search. The where button opens a map popup
 * that closes from its own button or when the view is destroyed. The help dialog is requested only
 * while the help field is still null.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.PopupWindow;
import android.widget.TextView;

import au.com.obrotra.R;
import au.com.obrotra.api.ServerEnum;
import au.com.obrotra.dialog.HelpDialog;

public class WhatToGrowFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener {

    private EditText nameEdit;

    private Gallery climateGallery;
    private Gallery plantTypeGallery;
    private Gallery placementGallery;

    private CheckBox availableChk;
    private PopupWindow popup;
    private HelpDialog help;

    public WhatToGrowFragment() {
        super(R.layout.frag_what_to_grow);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        v.findViewById(R.id.btn_where).setOnClickListener(this);
        v.findViewById(R.id.btn_search_by_name).setOnClickListener(this);
        v.findViewById(R.id.btn_search_by_type).setOnClickListener(this);

        nameEdit = (EditText) v.findViewById(R.id.edit_name);
        nameEdit.setOnEditorActionListener(this);
        // Each gallery lists every constant of its enum, and ServerEnum.Util.getServerString later
        // reads the selected one.
        climateGallery = initGallery(v, R.id.gallery_climate, ServerEnum.Climate.class);
        plantTypeGallery = initGallery(v, R.id.gallery_plant_type, ServerEnum.PlantType.class);
        placementGallery = initGallery(v, R.id.gallery_placement, ServerEnum.SeedPlacement.class);

        availableChk = (CheckBox) v.findViewById(R.id.chk_available);
    }

    /**
     * Builds a gallery over every constant of the enum, each with a top icon that changes when the
     * item is selected. The gallery starts on the constant named Any, or on the first constant
     * when there is none.
     */
    private <T extends Enum> Gallery initGallery(View v, int id, Class<T> enumClass) {

        Gallery gallery = (Gallery) v.findViewById(id);

        ArrayAdapter<T> adapter = new ArrayAdapter<T>(getActivity(), R.layout.gallery_item, android.R.id.text1, enumClass.getEnumConstants()) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView item = (TextView) super.getView(position, convertView, parent);

                Resources res = getResources();
                // The enum must implement ServerEnum, or this cast fails when an item is drawn.
                ServerEnum en = (ServerEnum) getItem(position);
                int icon = en.getIcon();
                // the selected icon is the resource of the same name with a "_selected" suffix
                int iconSelected = icon == 0 ? 0 : res.getIdentifier(res.getResourceName(icon) + "_selected", null, null);

                StateListDrawable states = new StateListDrawable();
                // The selected state is added before the empty state, because StateListDrawable
                // uses the first state that matches and an empty state matches everything.
                states.addState(new int[] {android.R.attr.state_selected}, iconSelected == 0 ? null : res.getDrawable(iconSelected));
                states.addState(new int[] {}, icon == 0 ? null : res.getDrawable(icon));

                item.setCompoundDrawablesWithIntrinsicBounds(null, states, null, null);
                return item;
            }
        };

        gallery.setAdapter(adapter);

        // Enum.valueOf throws when the enum has no constant named Any, and the catch then falls
        // back to position 0.
        try {
            @SuppressWarnings("unchecked")
            Enum any = Enum.valueOf(enumClass, "Any");
            gallery.setSelection(any.ordinal());

        } catch (Throwable ex) {
            gallery.setSelection(0);
            ex.printStackTrace();
        }
        return gallery;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.btn_search_by_type:
            WhatToGrowResultsFragment results = new WhatToGrowResultsFragment();
            // The target is forwarded, so the results screen reports to whatever started this
            // search.
            results.setTargetFragment(getTargetFragment(), getTargetRequestCode());
            redant().findSeeds(
                    availableChk.isChecked(),
                    ServerEnum.Util.getServerString(climateGallery),
                    ServerEnum.Util.getServerString(plantTypeGallery),
                    ServerEnum.Util.getServerString(placementGallery),
                    null,
                    results);
            break;
        case R.id.btn_search_by_name:
        // edit_name is listed here so an editor action from the name field, passed on by
        // onEditorAction, also runs the name search.
        case R.id.edit_name:
            EditText edit = (EditText) getView().findViewById(R.id.edit_name);
            results = new WhatToGrowResultsFragment();
            results.setTargetFragment(getTargetFragment(), getTargetRequestCode());
            redant().findSeeds(edit.getText().toString(), results);
            break;
        case R.id.btn_where:
            showPopupMap(v);
            break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Any editor action on the name field runs the name search and is marked as handled.
        onClick(v);
        return true;
    }

    private void showPopupMap(View anchor) {

        View popupView = getActivity().getLayoutInflater().inflate(R.layout.popup_map, null);

        popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setAnimationStyle(R.anim.popup);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setFocusable(false);
        popup.setTouchable(true);
        popup.setOutsideTouchable(true);

        popupView.findViewById(R.id.btn_close).setOnClickListener((View btn) -> {

            popup.dismiss();
        });

        // The popup shifts left by a third of the anchor's width and up by 13/27 of the anchor
        // height plus the popup background's height. With a 90x60 anchor and a 210 px background
        // this gives x = -30 and y = -130. The inflated popup view must have a background.
        popup.showAsDropDown(
                anchor,
                -anchor.getWidth() / 3,
                -(anchor.getHeight() + popupView.getBackground().getIntrinsicHeight()) * 13 / 27);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The popup is dismissed so it does not stay on screen after the view it is anchored to is
        // gone.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (help == null)
            help = HelpDialog.showOnce(getBaseActivity(), "What to Grow Now", R.drawable.help_what_to_grow, null);
    }
}
