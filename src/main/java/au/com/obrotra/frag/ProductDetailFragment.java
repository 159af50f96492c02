/*
 * Shows one product's details. The header fields and image come from the argument; each info block
 * is rendered as an HTML WebView inside misc_content. Add and remove buttons change the activity's
 * shopping list. onResume sets which of the two buttons is visible by checking whether the product
 * is already in that list. animateIn slides and rotates the panels into place.
 */
package au.com.obrotra.frag;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.obrotra.MainActivity;
import au.com.obrotra.R;
import au.com.obrotra.api.RedAntAPI;
import au.com.obrotra.api.SelvetoAPI;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ProductDetailFragment extends BaseFragment<RedAntAPI.ProductDetails> implements View.OnClickListener {

    private View btnShoppingAdd, btnShoppingRemove;

    public ProductDetailFragment() {
        super(R.layout.frag_product_detail);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnShoppingAdd = view.findViewById(R.id.btn_shopping_add);
        btnShoppingAdd.setOnClickListener(this);
        btnShoppingRemove = view.findViewById(R.id.btn_shopping_remove);
        btnShoppingRemove.setOnClickListener(this);

        // The details argument is used here as a Product, so ProductDetails must be assignable to
        // it.
        RedAntAPI.Product product = getArgs();
        ((TextView)view.findViewById(R.id.title)).setText(product.category);
        ((TextView)view.findViewById(R.id.ribbon)).setText(product.name);
        ((TextView)view.findViewById(R.id.description)).setText(product.description);
        ImageLoader.getInstance().displayImage(product.image_url, (ImageView) view.findViewById(R.id.image));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, not only at creation, so the buttons are correct after
        // returning from the shopping list. Exactly one of the two is visible.
        boolean isInShoppingList = getBaseActivity().isInShoppingList(SelvetoAPI.ShoppingListItem.create(getArgs()));
        btnShoppingAdd.setVisibility(isInShoppingList ? View.GONE : View.VISIBLE);
        btnShoppingRemove.setVisibility(isInShoppingList ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ViewGroup miscContent = (ViewGroup) getView().findViewById(R.id.misc_content);
        RedAntAPI.ProductDetails details = getArgs();

        for (RedAntAPI.Info info : details.infos) {
            // misc_content is made visible only when there is at least one info block.
            miscContent.setVisibility(View.VISIBLE);
            final View item = View.inflate(getActivity(), R.layout.list_item_info, null);
            miscContent.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((WebView)item.findViewById(R.id.web)).loadDataWithBaseURL("file:///android_asset/",
                    "<html><head><link rel='stylesheet' type='text/css' href='main.css'/></head><body><div class='content'>" + info.content + "</div></body></html>", "text/html", "utf-8", null);
        }
    }

	@Override
	public ViewPropertyAnimator animateIn() {
        View view = getView();
		DecelerateInterpolator interpolator = new DecelerateInterpolator();

		View titleLayout = view.findViewById(R.id.title);
		titleLayout.setAlpha(0);
		titleLayout.animate().alpha(1);

		View ribbonLayout = view.findViewById(R.id.ribbon);
		// The ribbon starts a full screen width to the left. The title, ribbon and panel
		// animations use the default duration, and only the content animator below gets ANIM_TIME.
		ribbonLayout.setTranslationX(-getResources().getDisplayMetrics().widthPixels);
		ribbonLayout.animate().translationX( 0 );

		View panelLayout = view.findViewById(R.id.panel);
		panelLayout.setRotationY(-90);
		panelLayout.animate().rotationY(0);

		View contentLayout = view.findViewById(R.id.misc_content);
		contentLayout.setTranslationY( getResources().getDisplayMetrics().heightPixels/2 );
		return contentLayout.animate().translationY(0).setDuration(ANIM_TIME).setInterpolator(interpolator);
	}
    
    @Override
    public void onClick(View v) {
    	MainActivity activity = getMainActivity();
    	switch (v.getId()) {
    	case R.id.btn_shopping_add:
    		// Both buttons build a list item from the same argument and then open the shopping
    		// list from the tapped view.
    		activity.addToShoppingList(SelvetoAPI.ShoppingListItem.create(getArgs()));
    		activity.showShoppingList(v);
    		break;
    	case R.id.btn_shopping_remove:
    		activity.removeFromShoppingList(SelvetoAPI.ShoppingListItem.create(getArgs()));
    		activity.showShoppingList(v);
    		break;
    	}
    }
}
