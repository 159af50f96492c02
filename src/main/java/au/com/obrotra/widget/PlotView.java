/*
 * Frame layout showing a named plot with up to six seed photos. onFinishInflate caches the three
 * photo rows and sets the name font, and setSeedImages needs that to have run. Up to three photos
 * fill the middle row; more fill the bottom row and then the top row. Each photo is tilted by its
 * entry in ROTATION and loaded through the shared image loader. Setting an animation swaps in the
 * plot background and starts it as a frame animation once the view animation ends.
 */
package au.com.obrotra.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.obrotra.MainActivity;
import au.com.obrotra.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Arrays;

public class PlotView extends FrameLayout implements Animation.AnimationListener {

    /**
     * The row is picked by photo count, capped at 6; column i is the tilt in degrees for photo i.
     */
    private static final float[][] ROTATION = {
        {  0,  0,  0,  0,  0,  0 }, //no photos
        {  0,  0,  0,  0,  0,  0 }, //1 photo :-(
        { -2,  2,  0,  0,  0,  0 }, //2 photos :-\
        { -4,  0,  4,  0,  0,  0 }, //3 photos :-)
        { -4,  0,  4,  0,  0,  0 }, //4 photos :-)
        { -4,  0,  4, -2,  2,  0 }, //5 photos :-)
        { -4,  0,  4, -4,  0,  4 }, //6 photos :-)
    };
    
    private ViewGroup rowTop, rowMiddle, rowBottom;
    
    public PlotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PlotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlotView(Context context) {
        super(context);
    }
    
    @Override
    public void setAnimation(Animation animation) {
        super.setAnimation(animation);
        // onAnimationEnd casts the background to AnimationDrawable, so it relies on this drawable
        // being one.
        setBackgroundResource(R.drawable.plot);
        animation.setAnimationListener(this);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        TextView nameTv = (TextView) findViewById(R.id.name);
        if (nameTv != null)
            nameTv.setTypeface(MainActivity.FONT_PLOT);
        // The rows must hold ImageViews as their first children, three in each row, because
        // setSeedImages casts getChildAt(i) without checks.
        rowTop = (ViewGroup) findViewById(R.id.row_top);
        rowMiddle = (ViewGroup) findViewById(R.id.row_middle);
        rowBottom = (ViewGroup) findViewById(R.id.row_bottom);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        AnimationDrawable drawable = (AnimationDrawable) getBackground();
        drawable.start();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    public void setEditMode(boolean flag) {
        View btnDelete = findViewById(R.id.btn_delete);
        // GONE rather than INVISIBLE, so the button takes no space outside edit mode.
        btnDelete.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    public void setName(String name) {
        TextView nameTv = (TextView) findViewById(R.id.name);
        nameTv.setText(name);
    }

    public void setSeedImages(String[] seedImageUrls) {
        if (seedImageUrls == null)
        	seedImageUrls = new String[0];
        
        System.err.println("SEEDY: " + Arrays.toString(seedImageUrls));
        
        // Counts above six use the six-photo row, and only the first six URLs are shown; 8 URLs
        // use row 6.
        float[] rotation = ROTATION[seedImageUrls.length > 6 ? 6 : seedImageUrls.length];
        
        if (seedImageUrls.length <= 3) {
            rowTop.setVisibility(View.GONE);
            rowBottom.setVisibility(View.GONE);
            rowMiddle.setVisibility(View.VISIBLE);

            for (int i=0; i<3; i++) {
                ImageView imgV = (ImageView) rowMiddle.getChildAt(i);
                if (i < seedImageUrls.length) {
                    imgV.setVisibility(View.VISIBLE);
                    // Each photo turns about a point at its horizontal centre, 90% of the way
                    // down; a 100x80 view pivots at (50,72).
                    imgV.setPivotX(imgV.getWidth()/2);
                    imgV.setPivotY(imgV.getHeight() * 9/10);
                    imgV.setRotation(rotation[i]);
                    ImageLoader.getInstance().displayImage(seedImageUrls[i], imgV);
                }
                else {
                    // Unused slots are hidden so they take no space.
                    imgV.setVisibility(View.GONE);
                }
            }
        }
        else {
            rowTop.setVisibility(View.VISIBLE);
            rowBottom.setVisibility(View.VISIBLE);
            rowMiddle.setVisibility(View.GONE);

            for (int i=0; i<6; i++) {
                // Photos 0-2 fill the bottom row and photos 3-5 the top row; five photos leave the
                // last top slot hidden and tilt the top two by -2 and 2 degrees.
                ImageView imgV = (ImageView) (i < 3
                        ? rowBottom.getChildAt(i)
                        : rowTop.getChildAt(i-3));
                if (i < seedImageUrls.length) {
                    imgV.setVisibility(View.VISIBLE);
                    imgV.setPivotX(imgV.getWidth()/2);
                    imgV.setPivotY(imgV.getHeight() * 9/10);
                    imgV.setRotation(rotation[i]);
                    ImageLoader.getInstance().displayImage(seedImageUrls[i], imgV);
                }
                else {
                    imgV.setVisibility(View.GONE);
                }
            }
        }
    }
    
    public void skipLayoutAnimation() {
        // Fades in from transparent over ANIM_TIME. It goes through setAnimation, so the
        // background swap and the end-of-animation start happen as they would for any other
        // animation.
        AlphaAnimation aa = new AlphaAnimation(0, 1);
        aa.setDuration(MainActivity.ANIM_TIME);
        setAnimation(aa);
        aa.start();
    }

}
