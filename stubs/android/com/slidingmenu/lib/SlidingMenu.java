package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library, which is not served: a FrameLayout that takes the
 * activity's content and keeps the menu behind it. Showing the menu moves the content aside by the
 * behind width, without animation; shadow and canvas transformer are ignored.
 */
public class SlidingMenu extends FrameLayout {

    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    private View menu;
    private View content;
    private int behindWidth;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
    }

    public void setShadowDrawable(int resId) {
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setBehindCanvasTransformer(CanvasTransformer transformer) {
    }

    public float getBehindScrollScale() {
        return 0.33f;
    }

    /** Inflates the menu with the activity's inflater, so its view factory applies. */
    public void setMenu(int layoutRes) {
        // The menu keeps the behind width set before this call; unlike the real library, a later
        // setBehindWidth doesn't resize it.
        menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        menu.setVisibility(INVISIBLE);
        addView(menu, 0, new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT));
    }

    /** Moves the activity's content view into this layout, in front of the menu. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        content = parent.getChildAt(0);
        parent.removeView(content);
        addView(content);
        parent.addView(this);
    }

    public boolean isMenuShowing() {
        return menu.getVisibility() == VISIBLE;
    }

    public void showMenu() {
        menu.setVisibility(VISIBLE);
        content.setTranslationX(behindWidth);
    }

    public void showContent() {
        content.setTranslationX(0);
        menu.setVisibility(INVISIBLE);
    }

    public void toggle() {
        if (isMenuShowing())
            showContent();
        else
            showMenu();
    }
}
