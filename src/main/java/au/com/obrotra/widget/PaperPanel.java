/*
 * Vertical LinearLayout whose background is an inset, pressable paper card, set when it is
 * inflated with attributes.
 */
package au.com.obrotra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PaperPanel extends LinearLayout {

	public PaperPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		setOrientation(VERTICAL);
		setBackgroundDrawable(new PaperDrawable.InsetPaperDrawable(getResources()));
	}
	
}
