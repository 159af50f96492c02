package au.com.obrotra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid that takes the full height of all its rows so it can sit inside a scrolling parent.
 */
public class NonScrollingGridView extends GridView {

	public NonScrollingGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NonScrollingGridView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public NonScrollingGridView(Context context) {
		super(context);
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //return *really* big numbers as MeasureSpec
    	//so that we are measured to the size of all our items.

        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
