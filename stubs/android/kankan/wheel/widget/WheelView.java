package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Stand-in for the android-wheel library, which is not served: shows the current item's text, and
 * each tap moves to the next item, wrapping after the last.
 */
public class WheelView extends TextView {

    private ArrayWheelAdapter<?> adapter;
    private int currentItem;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> setCurrentItem((currentItem + 1) % adapter.getItemsCount()));
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        currentItem = 0;
        setText(adapter.getItemText(0));
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** An index outside the adapter's items is ignored, leaving the current item as it was. */
    public void setCurrentItem(int index) {
        if (index < 0 || index >= adapter.getItemsCount())
            return;
        currentItem = index;
        setText(adapter.getItemText(index));
    }
}
