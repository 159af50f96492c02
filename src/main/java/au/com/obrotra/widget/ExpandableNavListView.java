package au.com.obrotra.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import au.com.obrotra.R;

/**
 * Navigation list whose single group and children come from a typed array named by its first
 * styled attribute.
 */
public class ExpandableNavListView extends ExpandableListView {

	public ExpandableNavListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public ExpandableNavListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public ExpandableNavListView(Context context) {
		super(context);
	}
	
	private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray styledAttrs = context.obtainStyledAttributes(
                attrs, R.styleable.ExpandableNavListView, defStyle, 0);
        
        // A missing value yields resource id 0.
        int resId = styledAttrs.getResourceId(R.styleable.ExpandableNavListView_navItems, 0);
        TypedArray ta = getResources().obtainTypedArray(resId);
        ExpandableNavAdapter adapter = new ExpandableNavAdapter(ta);
        setAdapter(adapter);
        // The typed array can be recycled here because the adapter copied every value into its own
        // specs.
        ta.recycle();
        
        styledAttrs.recycle();
	}
	
	/**
	 * This override does nothing: a plain list adapter is never attached. The adapter built in init
	 * goes through the ExpandableListAdapter overload.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //return *really* big numbers as MeasureSpec
    	//so that we are measured to the size of all our items.

        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
