/*
 * Builds a single-group expandable navigation list from a typed array read in triples of view id,
 * icon drawable and label. The first triple becomes the group header and every later triple
 * becomes one of its children, so child position cPos maps to triple cPos+1. Both row builders
 * reuse a recycled view only if it holds android.R.id.text1. The header shows an expand or
 * collapse arrow when children exist.
 */
package au.com.obrotra.widget;

import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import au.com.obrotra.R;

import java.util.ArrayList;
import java.util.List;

public class ExpandableNavAdapter extends BaseExpandableListAdapter {

	/**
	 * One triple from the array: the id given to the row view, the drawable shown as its left
	 * icon, and its label.
	 */
	private static class ViewSpec {
		private int id;
		private int iconId;
		private String text;
		
		ViewSpec(int id, int iconId, String text) {
			this.id = id;
			this.iconId = iconId;
			this.text = text;
		}
	}
	
	private List<ViewSpec> viewSpecs = new ArrayList<ViewSpec>();

	public ExpandableNavAdapter(TypedArray attrs) {
		// Steps through the array three entries at a time, so 9 entries give specs from indices
		// 0-2, 3-5 and 6-8; a missing resource reads as 0.
		for (int i=0, n=attrs.length(); i<n; i+=3) {
            viewSpecs.add(new ViewSpec(
            		attrs.getResourceId(i, 0),
            		attrs.getResourceId(i+1, 0),
            		attrs.getString(i+2)));
		}
	}
	
	@Override
	public int getChildrenCount(int gPos) {
		// Every spec after the first is a child of the one group, so 4 specs give 3 children.
		return viewSpecs.size()-1;
	}

	@Override
	public Object getChild(int gPos, int cPos) {
		// Items are identified by position alone; the spec list never changes after construction,
		// so these ids keep their meaning and hasStableIds can return true.
		return cPos;
	}

	@Override
	public long getChildId(int gPos, int cPos) {
		return cPos;
	}

	@Override
	public int getGroupCount() {
		return 1;
	}

	@Override
	public Object getGroup(int gPos) {
		return gPos;
	}

	@Override
	public long getGroupId(int gPos) {
		return gPos;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int gPos, int cPos) {
		return true;
	}

	@Override
	public View getGroupView(int gPos, boolean expanded, View view, ViewGroup parent) {
		// A recycled view without text1 is not reused; a new one is inflated without attaching it
		// to parent, because the list attaches rows itself.
		TextView text = view == null ? null : ((TextView)view.findViewById(android.R.id.text1));
		if (view == null || text == null) {
	        view = LayoutInflater.from(parent.getContext()).inflate(
	        		R.layout.nav_item, parent, false);
	        text = ((TextView)view.findViewById(android.R.id.text1));
		}
		
		ViewSpec spec = viewSpecs.get(0);
	    // The row view carries the spec's id, so the row can be told apart by view id.
	    view.setId(spec.id);
        text.setText(spec.text);
        
        // The right-hand arrow appears only when there are children; with a single spec it stays
        // 0, which draws no right drawable.
        int expandImgResId = 0;
        if (viewSpecs.size() > 1)
        	expandImgResId = expanded 
        		? R.drawable.ic_nav_collapse 
				: R.drawable.ic_nav_expand;
        
		// The activated state mirrors expansion, so state-list drawables or colours on the label
		// can follow it.
		text.setActivated(expanded);
        text.setCompoundDrawablesWithIntrinsicBounds(
        		spec.iconId, 0, expandImgResId, 0);
        
	    return view;
	}

	@Override
	public View getChildView(int gPos, int cPos, boolean isLastChild,
			View view, ViewGroup parent) {
		TextView text = view == null ? null : ((TextView)view.findViewById(android.R.id.text1));
		if (view == null || text == null) {
	        view = LayoutInflater.from(parent.getContext()).inflate(
	        		R.layout.nav_item_child, parent, false);
	        text = ((TextView)view.findViewById(android.R.id.text1));
		}
		
		// Spec 0 is the header, so child 0 shows spec 1, child 1 shows spec 2, and so on.
		ViewSpec spec = viewSpecs.get(cPos+1);
	    view.setId(spec.id);
        text.setText(spec.text);
        
        // Children get only the left icon, with no arrow on the right.
        text.setCompoundDrawablesWithIntrinsicBounds(
        		spec.iconId, 0, 0, 0);
        
	    return view;
	}

}
