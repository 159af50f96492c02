/*
 * Forces a blank view's height to 7/11 of the display height by rewriting its layout params each
 * time they are read.
 */
package au.com.obrotra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

public class HalfHeightSpacerView extends View {

	private int height = 0;

	public HalfHeightSpacerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HalfHeightSpacerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HalfHeightSpacerView(Context context) {
		super(context);
	}
	
	@Override
	public ViewGroup.LayoutParams getLayoutParams() {
		ViewGroup.LayoutParams params = super.getLayoutParams();
		// The height is worked out once and cached; 0 means not yet computed. A 1280px-tall
		// display gives 1280*7/11 = 814px after integer division.
		if (height == 0) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			height = metrics.heightPixels * 7 / 11;
		}
		// Before the view is given layout params the super call returns null, which is passed on.
		if (params != null)
			params.height = height;
		return params;
		
	}

}
