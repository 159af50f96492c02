package au.com.obrotra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * Radio group whose buttons may sit at any depth inside it, for example in rows of a grid.
 * Checking one button unchecks the one checked before and reports the change.
 */
public class DeepRadioGroup extends LinearLayout implements ViewGroup.OnHierarchyChangeListener,
		CompoundButton.OnCheckedChangeListener {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(DeepRadioGroup group, int checkedId);
	}

	/**
	 * The id of the one checked button, or View.NO_ID. A button already checked when it is hooked
	 * sets it.
	 */
	private int checkedId = View.NO_ID;
	private OnCheckedChangeListener listener;

	public DeepRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Listening to its own hierarchy lets buttons added at any depth be hooked.
		setOnHierarchyChangeListener(this);
	}

	public DeepRadioGroup(Context context) {
		super(context);
		setOnHierarchyChangeListener(this);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * View.NO_ID (-1) while no button is checked.
	 */
	public int getCheckedRadioButtonId() {
		return checkedId;
	}

	@Override
	public void onChildViewAdded(View parent, View child) {
		// A layout is inflated from the inside out, so a child added here already holds all of its
		// own children.
		hookButtons(child);
	}

	@Override
	public void onChildViewRemoved(View parent, View child) {
	}

	/**
	 * Buttons are made to report to this group, view groups are searched through, and other views
	 * are left alone. If several buttons start checked, the last one hooked wins.
	 */
	private void hookButtons(View view) {
		if (view instanceof RadioButton) {
			RadioButton button = (RadioButton) view;
			button.setOnCheckedChangeListener(this);
			if (button.isChecked()) {
				checkedId = button.getId();
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				hookButtons(group.getChildAt(i));
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Unchecking the previous button calls back here with isChecked false, which is ignored.
		if (!isChecked || button.getId() == checkedId) {
			return;
		}
		if (checkedId != View.NO_ID) {
			((CompoundButton) findViewById(checkedId)).setChecked(false);
		}
		checkedId = button.getId();
		if (listener != null) {
			// The listener hears a change only after checkedId has been updated, and only for a
			// newly checked button.
			listener.onCheckedChanged(this, checkedId);
		}
	}
}
