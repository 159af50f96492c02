/*
 * Draws a rounded paper card from one RoundRectShape: two translucent shadow passes, a grey bevel,
 * a tiled texture fill and a white outline, each at a set offset. The inset variant wraps a
 * pressable card 2dp inside its bounds and reports no padding. The padded variant is not pressable
 * and reports 5dp padding on every side. When pressing is enabled a second texture is drawn while
 * pressed, and every state change triggers a redraw.
 */
package au.com.obrotra.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

import au.com.obrotra.R;

public class PaperDrawable extends Drawable {

	public static class InsetPaperDrawable extends InsetDrawable {
		
		public InsetPaperDrawable(Resources res) {
			// The inset is 2dp truncated to whole pixels, so density 1.5 gives 3px.
			this(res, (int)(res.getDisplayMetrics().density * 2));
		}
		
		private InsetPaperDrawable(Resources res, int inset) {
			super(new PaperDrawable(res, true), inset, inset, inset, inset);
		}
		
		@Override
		public boolean getPadding(Rect padding) {
			// Reporting no padding keeps the inset from also padding the host view's content.
			return false;
		}
	}
	
	public static class PaddedPaperDrawable extends PaperDrawable {
		
		int pad = 0;
		
		public PaddedPaperDrawable(Resources res) {
			super(res, false);
			// 5dp truncated to pixels, so density 2 gives 10px on each side.
			pad = (int)(res.getDisplayMetrics().density * 5);
		}
		
		@Override
		public boolean getPadding(Rect padding) {
			padding.set(pad, pad, pad, pad);
			return true;
		}
	}

	private Paint 			texturePaint;
	private Paint			outlinePaint;
	private Paint			bevelPaint;
	private Paint			shadowPaint;
	private Paint			pressedPaint;
	
	private boolean			hasPressedState;

	private float 			density;

	private Shape			roundRect;
	
	public PaperDrawable(Resources res, boolean hasPressedState) {
		this.hasPressedState = hasPressedState;
		density = res.getDisplayMetrics().density;
		float radius = 9 * density;
		try {
			res.getDimension(R.dimen.paper_corner_radius);
		} catch (Throwable t) {
		}
		// Eight values give the x and y radius of each of the four corners, all equal here; the
		// null inset arguments make the shape a solid rounded rectangle.
		float[] radii = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
		roundRect = new RoundRectShape(radii, null, null);

		texturePaint = new Paint();
		Bitmap bitmap = ((BitmapDrawable)res.getDrawable(R.drawable.bg_paper_texture)).getBitmap();
		texturePaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		// The pressed paint exists only with this flag set, and draw checks the same flag before
		// using it.
		if (hasPressedState) {
			pressedPaint = new Paint();
			Bitmap bitmap2 = ((BitmapDrawable)res.getDrawable(R.drawable.bg_paper_texture_press)).getBitmap();
			pressedPaint.setShader(new BitmapShader(bitmap2, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		}
		
		outlinePaint = new Paint();
		outlinePaint.setStrokeWidth(density * 2);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setColor(Color.WHITE);
		outlinePaint.setAntiAlias(true);
		// Bevel and shadow copy the outline's 2dp antialiased stroke and change only the colour;
		// the shadow is translucent black.
		bevelPaint = new Paint(outlinePaint);
		bevelPaint.setColor(0xffb2b2b2); 
		shadowPaint= new Paint(outlinePaint);
		shadowPaint.setColor(0x3f000000);
	}
	
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

    @Override
    public boolean isStateful() {
        // Returning true makes the host pass state changes such as pressing to onStateChange.
        return true;
    }
    
	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		
		// All passes start 3.5dp in from the bounds. The later translations then place the shadows
		// at (2,3) and (1,2)dp from that origin, the bevel at (0,1)dp, and the fill and outline at
		// (0,0).
		canvas.translate(getBounds().left + density * 3.5f, getBounds().top + density * 3.5f);
		
		canvas.translate(density * 2, density * 3);
		roundRect.draw(canvas, shadowPaint);
		canvas.translate(density * -1, density * -1);
		roundRect.draw(canvas, shadowPaint);
		
		canvas.translate(density * -1, density * -2);
		canvas.translate(0, density * 1);
		roundRect.draw(canvas, bevelPaint);
		canvas.translate(0, density * -1);
		roundRect.draw(canvas, (hasPressedState && isPressed(getState())) ? pressedPaint : texturePaint);
		roundRect.draw(canvas, outlinePaint);
		
		canvas.restore();
	}
	
	@Override
	protected boolean onStateChange(int[] stateSet) {
	    super.onStateChange(stateSet);
	    //whenever the state changes, we want to get ourself redrawn
	    invalidateSelf();
	    // Returning true reports that the drawable's look changed with the new state.
	    return true;
	}
	
    private static boolean isPressed(int[] stateSet)
    {
        for (int state : stateSet) {
            if (state == android.R.attr.state_pressed) {
                return true;
            }
        }
        return false;
    }
    
	@Override
	protected void onBoundsChange(Rect bounds) {
		// The shape is 8dp smaller than the bounds, leaving room for the 3.5dp origin and the
		// shadow offsets; 100x60px bounds at density 1 give a 92x52 shape. Draw uses whatever size
		// was last set here.
		roundRect.resize(bounds.width() - 8 * density, bounds.height() - 8 * density);
		super.onBoundsChange(bounds);
	}
	
}
