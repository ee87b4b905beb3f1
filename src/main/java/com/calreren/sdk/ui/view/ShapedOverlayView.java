/*
 * Draws a border around a content view as a separate sibling view, so each side can have its own
 * width and color and each corner its own radius. create builds the overlay and calls applyConfig,
 * which reads widths, radii and colors from the component and sizes the overlay to the content
 * plus the border insets. applyConfig then builds the outer and inner rounded rectangles, followed
 * by four side wedges. AddViewTask then inserts the overlay beside the content on the UI thread.
 * Each wedge is clipped to the ring between the two rectangles, and onDraw fills them. After
 * dispose, applyConfig, setShown and setOpacity return at once and onDraw draws nothing.
 */
package com.calreren.sdk.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.style.BorderAttributes;
import com.calreren.sdk.style.RoundedCorners;

/**
 * Provides a facility to support borders that aren't simply the same on all
 * sides. It also allows borders to be rounded on corners where all the
 * rectangular sides of a border don't interconnect.
 */
public class ShapedOverlayView extends View
{
	private static final String TAG = ShapedOverlayView.class.getSimpleName();

	/**
	 * Outer edge of the border and inner edge of the hole, both rounded with the same corner
	 * radii; each wedge is clipped to the area between them.
	 */
	private Path outerPath;
	private Path innerPath;

	/**
	 * One clipped shape and fill per side, so each side can carry its own color.
	 */
	private Path leftWedge;
	private Paint leftPaint;
	private Path rightWedge;
	private Paint rightPaint;
	private Path topWedge;
	private Paint topPaint;
	private Path bottomWedge;
	private Paint bottomPaint;
	
	/**
	 * Border widths in pixels; the overlay grows by these amounts around the content.
	 */
	private int leftInset;
	private int topInset;
	private int rightInset;
	private int bottomInset;
	
	private int bottomLeftRadius;
	private int bottomRightRadius;
	private int topLeftRadius;
	private int topRightRadius;
	
	private int leftColor;
	private int topColor;
	private int rightColor;
	private int bottomColor;

	/**
	 * Overlay size and margins, derived from the content's parameters; every geometry step needs
	 * it and returns early while it is null.
	 */
	FrameLayout.LayoutParams layoutParams;

	/**
	 * Set once by dispose and never cleared; most methods check it and return at once.
	 */
	boolean disposed = false;

	private ShapedOverlayView(Context context)
	{
		super(context);
		// Software layer type makes this view render into an off-screen bitmap instead of drawing
		// through the GPU.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}
	
	/**
	 * Returns the part of path p that lies inside outerPath but outside innerPath, i.e. that
	 * side's share of the border ring. Null comes back when the view is disposed or layoutParams
	 * or either path is missing, and the wedge is then skipped in onDraw. dispose shares this
	 * lock, so it cannot clear the paths while a clip is being computed.
	 */
	private synchronized Path computeClipPath(Path p)
	{   
		if (disposed) return null;
		
		Region wholeRegion = new Region();
		if (layoutParams == null)
		{
			return null;
		}
		// Regions are limited to the overlay's own size, so any part of a path outside it is
		// dropped.
		wholeRegion.set(0, 0, layoutParams.width, layoutParams.height);
		
		Region region = new Region();
		region.setPath(p, wholeRegion);
		
		// Use border boundary a the outer clip region.
		Region outerRegion = new Region();
		if (outerPath == null)
		{
			return null;
		}
		
		outerRegion.setPath(outerPath, wholeRegion);
		region.op(outerRegion, Region.Op.INTERSECT);
		
		Region innerRegion = new Region();
		if (innerPath == null)
		{
			return null;
		}
	   
		innerRegion.setPath(innerPath, wholeRegion);
	   
		// Create a clip region that is the border only.
		region.op(innerRegion, Region.Op.DIFFERENCE);

		// Regions work in whole pixels, so the returned outline follows pixel edges rather than
		// the original curves.
		return region.getBoundaryPath();
	}

	/**
	 * Returns null and adds nothing when scope, contentSource or parentView is null. Configuration
	 * runs on the calling thread before the add is posted to the UI thread, so the returned view
	 * may not be attached yet.
	 */
	public static ShapedOverlayView create(ContentSource contentSource, Component scope, ViewGroup parentView, FrameLayout.LayoutParams layoutParams)
	{
		ShapedOverlayView result = null;
	
		if (scope != null && contentSource != null && parentView != null)
		{
			Activity activity = CalrerenCore.getInstance().getActivity();
			
			result = new ShapedOverlayView(activity);
			// Tag is the component name followed by the content's hash code, e.g. name "box" and
			// hash 42 give "box42".
			result.setTag(scope.getName() + contentSource.hashCode());
			
			// Apply the scope data.
			result.applyConfig(scope, layoutParams);
			
			activity.runOnUiThread(new AddViewTask(result, parentView, contentSource));
		}
		
		return result;
	}
	
	/**
	 * A second call returns at once. It drops paths, paints and layout params but leaves the view
	 * attached; RemoveViewTask does the detaching.
	 */
	public final synchronized void dispose()
	{
		if (disposed) return;
		disposed = true;
		
		leftWedge = null;
		leftPaint = null;
		topWedge = null;
		topPaint = null;
		rightWedge = null;
		rightPaint = null;
		bottomWedge = null;
		bottomPaint = null;
		
		innerPath = null;
		outerPath = null;
		layoutParams = null;
	}

	public final void setOpacity(double value)
	{
		if (disposed) return;

		// The double is narrowed to float; View alpha runs from 0 (clear) to 1 (opaque).
		setAlpha((float) value);
	}

	/**
	 * Solid, anti-aliased fill in the given ARGB color.
	 */
	private static Paint createPaint(int color)
	{
		Paint result = new Paint();
		result.setStyle(Paint.Style.FILL);
		result.setAntiAlias(true);
		result.setColor(color);
		return result;
	}

	public final void applyConfig(Component scope, FrameLayout.LayoutParams layoutParams)
	{
		if (disposed) return;

		// When this returns false, insets, radii and colors keep their previous values, which are
		// zero on a fresh view.
		boolean hasBorder = enableBorders(scope);
		
		// Constrain visibility based upon setup against the component flag.
		if (hasBorder && scope.getBorderAttributes().hasBorderWidth())
		{
			setVisibility(View.VISIBLE);
		}
		else
		{
			setVisibility(View.GONE);
		}

		// Without new layout params the old ones are reused; on a fresh view setSize then fails
		// and the visibility set above stays.
		if (!disposed && layoutParams != null)
		{
			// Make the overlay slightly larger than the content size so that it appears
			// to be surrounding the content.
			this.layoutParams = new FrameLayout.LayoutParams(layoutParams.width + leftInset + rightInset,
					layoutParams.height + topInset + bottomInset);
			// Margins move up and left by the inset, clamped at 0. Example: content 100x50 at
			// margins 10,10 with 2 px left/right and 4 px top/bottom insets gives a 104x58 overlay
			// at 8,6; at margin 0 the overlay starts at 0 instead.
			this.layoutParams.topMargin = Math.max(0, layoutParams.topMargin - topInset);
			this.layoutParams.leftMargin = Math.max(0, layoutParams.leftMargin - leftInset);

			setLayoutParams(this.layoutParams);
		}
		
		// The steps run in order and stop at the first failure; setSize comes first because each
		// wedge is clipped against the paths it builds.
		boolean sizeSuccess = setSize();
		if (sizeSuccess)
		{
			sizeSuccess = setLeftWedge();
		}
		if (sizeSuccess)
		{
			sizeSuccess = setTopWedge();
		}
		if (sizeSuccess)
		{
			sizeSuccess = setRightWedge();
		}
		if (sizeSuccess)
		{
			sizeSuccess = setBottomWedge();
		}
		
		if (sizeSuccess)
		{
			setShown(scope.isVisible());
			postInvalidate();
		}
	}
	
	public final void setShown(boolean value)
	{
		if (disposed) return;

		setVisibility(value ? View.VISIBLE : View.GONE);
	}

	/**
	 * A side is drawn only if both its path and paint exist, so a disposed overlay, or a wedge
	 * whose clip came back null, leaves that side blank.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (leftWedge != null && leftPaint != null)
		{
			canvas.drawPath(leftWedge, leftPaint);
		}
		if (topWedge != null && topPaint != null)
		{
			canvas.drawPath(topWedge, topPaint);
		}
		if (rightWedge != null && rightPaint != null)
		{
			canvas.drawPath(rightWedge, rightPaint);
		}
		if (bottomWedge != null && bottomPaint != null)
		{
			canvas.drawPath(bottomWedge, bottomPaint);
		}
	}

	private boolean setSize()
	{
		if (disposed) return false;

		if (layoutParams == null) 
		{
			return false;
		}

		// Radii go in x,y pairs clockwise from top-left, as Path.addRoundRect expects. The inner
		// rectangle reuses them, so a 10 px corner with a 3 px border keeps a 10 px inner curve.
		float[] outerRadii = {topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius};

		outerPath = new Path();
		outerPath.addRoundRect(new RectF(0, 0, layoutParams.width, layoutParams.height), outerRadii, Path.Direction.CW);

		innerPath = new Path();
		// With the 104x58 example and insets 2,4,2,4, the hole spans 2..102 across and 4..54 down.
		innerPath.addRoundRect(new RectF(leftInset, topInset, layoutParams.width - rightInset, layoutParams.height - bottomInset), outerRadii, Path.Direction.CW);

		return true;
	}

	private boolean setLeftWedge()
	{
		if (disposed) return false;

		if (layoutParams == null) 
		{
			return false;
		}

		Path path = new Path();
		path.moveTo(0, 0);
		// Inner points are offset by the inset plus the corner radius; e.g. left 2, top 4 and
		// radius 6 give (8, 10). The slanted edges split each corner between its two sides.
		path.lineTo(leftInset + topLeftRadius, topInset + topLeftRadius);
		path.lineTo(leftInset + bottomLeftRadius, layoutParams.height - bottomInset - bottomLeftRadius);
		path.lineTo(0, layoutParams.height);
		path.close();
		
		leftWedge = computeClipPath(path);
		leftPaint = createPaint(leftColor);

		return true;
	}

	private boolean setTopWedge()
	{
		if (disposed) return false;

		if (layoutParams == null) 
		{
			return false;
		}

		Path path = new Path();
		path.moveTo(0, 0);
		path.lineTo(leftInset + topLeftRadius, topInset + topLeftRadius);
		// Starts from the same inner top-left point as the left wedge and ends at the one the
		// right wedge uses, so neighbouring wedges meet along shared diagonals.
		path.lineTo(layoutParams.width - rightInset - topRightRadius, topInset + topRightRadius);
		path.lineTo(layoutParams.width, 0);
		path.close();
		
		topWedge = computeClipPath(path);
		topPaint = createPaint(topColor);

		return true;
	}

	private boolean setRightWedge()
	{
		if (disposed) return false;

		if (layoutParams == null) 
		{
			return false;
		}

		Path path = new Path();
		path.moveTo(layoutParams.width, 0);
		// Mirror of the left wedge: the inner points sit at width minus the right inset and corner
		// radius.
		path.lineTo(layoutParams.width - rightInset - topRightRadius, topInset + topRightRadius);
		path.lineTo(layoutParams.width - rightInset - bottomRightRadius, layoutParams.height - bottomInset - bottomRightRadius);
		path.lineTo(layoutParams.width, layoutParams.height);
		path.close();
		
		rightWedge = computeClipPath(path);
		rightPaint = createPaint(rightColor);

		return true;
	}

	private boolean setBottomWedge()
	{
		if (disposed) return false;

		if (layoutParams == null) 
		{
			return false;
		}

		Path path = new Path();
		path.moveTo(layoutParams.width, layoutParams.height);
		// Closes the ring using the inner bottom points shared with the right and left wedges.
		path.lineTo(layoutParams.width - rightInset - bottomRightRadius, layoutParams.height - bottomInset - bottomRightRadius);
		path.lineTo(leftInset + bottomLeftRadius, layoutParams.height - bottomInset - bottomLeftRadius);
		path.lineTo(0, layoutParams.height);
		path.close();
		
		bottomWedge = computeClipPath(path);
		bottomPaint = createPaint(bottomColor);

		return true;
	}

	/**
	 * Returns true only when border attributes exist with a top entry; it then also reads left,
	 * right, bottom and all four color entries, so those must be non-null too. Missing rounded
	 * corners give radius 0.
	 */
	private boolean enableBorders(Component scope)
	{
		if (disposed) return false;

		BorderAttributes borderAttributes = scope.getBorderAttributes();
		RoundedCorners roundAttr;
		boolean result = false;
	
		if (borderAttributes != null && borderAttributes.getTop() != null)
		{
			leftInset = CommonUtils.dpToPxInt(CommonUtils.toInt(borderAttributes.getLeft().getValue()));
			topInset = CommonUtils.dpToPxInt(CommonUtils.toInt(borderAttributes.getTop().getValue()));
			rightInset = CommonUtils.dpToPxInt(CommonUtils.toInt(borderAttributes.getRight().getValue()));
			bottomInset = CommonUtils.dpToPxInt(CommonUtils.toInt(borderAttributes.getBottom().getValue()));
			
			roundAttr = scope.getRoundedCorners();
			if (roundAttr != null)
			{
				topLeftRadius = CommonUtils.dpToPxInt(CommonUtils.toInt(roundAttr.getTopLeft().getValue()));
				topRightRadius = CommonUtils.dpToPxInt(CommonUtils.toInt(roundAttr.getTopRight().getValue()));
				bottomRightRadius = CommonUtils.dpToPxInt(CommonUtils.toInt(roundAttr.getBottomRight().getValue()));
				bottomLeftRadius = CommonUtils.dpToPxInt(CommonUtils.toInt(roundAttr.getBottomLeft().getValue()));
			}
			else
			{
				topLeftRadius = 0;
				topRightRadius = 0;
				bottomRightRadius = 0;
				bottomLeftRadius = 0;
			}
			
			// An unparseable color becomes 0, which Android treats as fully transparent, so that
			// side is not visible.
			leftColor = CommonUtils.parseColorOrDefault(CommonUtils.toStringValue(borderAttributes.getColorLeft().getValue()), 0);
			topColor = CommonUtils.parseColorOrDefault(CommonUtils.toStringValue(borderAttributes.getColorTop().getValue()), 0);
			rightColor = CommonUtils.parseColorOrDefault(CommonUtils.toStringValue(borderAttributes.getColorRight().getValue()), 0);
			bottomColor = CommonUtils.parseColorOrDefault(CommonUtils.toStringValue(borderAttributes.getColorBottom().getValue()), 0);
			
			result = true;
		}
		
		return result;
	}
}
