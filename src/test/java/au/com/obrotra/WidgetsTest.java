/*
 * Checks three of the app's drawing pieces in one test. The first is BaseActivity.createView
 * giving an inflated TextView a gradient shader from two colour attributes. The second is
 * HalfHeightSpacerView taking its height when added to a parent, and the third is
 * RoundedMaskingFrameLayout clearing the view's corners. Native graphics mode really draws into
 * the bitmaps, so their pixels can be read back.
 */
package au.com.obrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import au.com.obrotra.widget.HalfHeightSpacerView;
import au.com.obrotra.widget.RoundedMaskingFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The app's own drawing: text gradients that inflation applies, the spacer and the rounded mask. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest
{
    @Test
    public void gradientsSpacersAndRoundedMasksTakeWhatTheyAreGiven()
    {
        Context context = RuntimeEnvironment.getApplication();
        // opaque black to opaque red
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.gradientFrom, "#ff000000")
                .addAttribute(R.attr.gradientTo, "#ffff0000").build();
        TextView text = (TextView) BaseActivity.createView(LayoutInflater.from(context), "TextView", attrs);
        assertNotNull(text.getPaint().getShader());

        // a spacer made in code joins its parent
        FrameLayout parent = new FrameLayout(context);
        parent.addView(new HalfHeightSpacerView(context));
        // The spacer's height is seven elevenths of the screen height in integer arithmetic. For
        // example, 800 pixels gives 5600 / 11 = 509.
        assertEquals(context.getResources().getDisplayMetrics().heightPixels * 7 / 11, parent.getChildAt(0).getLayoutParams().height);

        // the mask rounds the view's corners, not those of the part redrawn
        RoundedMaskingFrameLayout frame = new RoundedMaskingFrameLayout(context);
        View paper = new View(context);
        paper.setBackgroundColor(Color.RED);
        frame.addView(paper);
        frame.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 100, 100);
        Bitmap whole = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(whole));
        // Zero is a fully transparent pixel: the corner is masked, while the centre keeps the red
        // background.
        assertEquals(0, whole.getPixel(0, 0));
        assertEquals(Color.RED, whole.getPixel(50, 50));
        Bitmap part = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(part);
        // Only the centre square is redrawn. Its corner at 40,40 lies inside the view, so it stays
        // red rather than being rounded away.
        canvas.clipRect(40, 40, 60, 60);
        frame.draw(canvas);
        assertEquals(Color.RED, part.getPixel(40, 40));
    }
}
