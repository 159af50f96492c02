/*
 * Clips a frame layout's children to a rounded rectangle the size of the view, using the paper
 * corner radius. The clip is applied in dispatchDraw, which draws only the children, so the
 * layout's own background is not masked.
 */
package au.com.obrotra.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import au.com.obrotra.R;

public class RoundedMaskingFrameLayout extends FrameLayout {

	private Rect bounds = new Rect();
	private RectF boundsF = new RectF();
	private Path path = new Path();
	private float radius;
	
	public RoundedMaskingFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		radius = context.getResources().getDimension(R.dimen.paper_corner_radius);
	}
	
	public RoundedMaskingFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = context.getResources().getDimension(R.dimen.paper_corner_radius);
	}
	
	public RoundedMaskingFrameLayout(Context context) {
		super(context);
		radius = context.getResources().getDimension(R.dimen.paper_corner_radius);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		// The mask follows the view size, not the current clip bounds, so a partial redraw keeps
		// the view's own corners.
		bounds.set(0, 0, getWidth(), getHeight());
		boundsF.set(bounds);
		
		// The path is cleared and reused on every draw; without the rewind, each frame would add
		// another rounded rectangle to it.
		path.rewind();
		path.addRoundRect(boundsF, radius, radius, Path.Direction.CW);
		
		canvas.clipPath(path);
		super.dispatchDraw(canvas);
		// Restoring removes the clip, so anything drawn after the children is not masked.
		canvas.restore();
	}

}
