/*
 * Draws a filled ring segment whose angles, radius, thickness, color and cap rounding come from
 * the bound ArcShape model. attach binds the model through a ViewBinding and then calls updateArc,
 * which recomputes the inner and outer end points, rebuilds the Paint and the closed Path, and
 * requests a redraw. onDraw only fills that cached path, so nothing appears until updateArc has
 * run on a bound view. Angles are degrees in canvas coordinates, where y grows downward, so
 * positive sweeps turn clockwise.
 */
package com.calreren.sdk.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.scene.ArcShape;

public class ArcProgressView extends View implements ContentSource {
	
	private static final String TAG = ArcProgressView.class.getSimpleName();
	
	private float startAngle;
	private float sweepAngle;
	private float endAngle;
	private float strokeWidth;
	private Paint arcPaint;
	private boolean startRounded;
	private boolean endRounded;
	/**
	 * End points of the inner edge (radius r) and outer edge (radius r + strokeWidth) at the start
	 * and end angles; each cap joins an inner point to its outer partner.
	 */
	private float innerStartX;
	private float innerStartY;
	private float outerStartX;
	private float outerStartY;
	private float innerEndX;
	private float innerEndY;
	private float outerEndX;
	private float outerEndY;
	private Path arcPath;
	private ViewBinding helper;
	
	public ArcProgressView(Context context) {
		super(context);
	}

	@Override
	public final ViewBinding getContent() {
		return helper;
	}
	
	public final void attach(Activity activity, ArcShape arcShape, ViewGroup parent, FrameLayout.LayoutParams layoutParams) {
		this.helper = new ViewBinding();
		helper.bind(activity, arcShape, this, parent, layoutParams, true);
		updateArc();
	}
	

	/**
	 * Returns without effect until attach has bound a model; the closing postInvalidate lets it be
	 * called off the UI thread.
	 */
	public final void updateArc() {
		if (helper == null || !helper.isAttached()) {
			return;
		}
		ArcShape arcShape = (ArcShape) this.helper.model;
		startAngle = (float) arcShape.getStartAngle();
		sweepAngle = (float) arcShape.getArc();
		endAngle = startAngle + sweepAngle;
		strokeWidth = CommonUtils.dpToPx((float) arcShape.getThickness());
		startRounded = arcShape.isStartCapRounding();
		endRounded = arcShape.isEndCapRounding();
		
		arcPaint = new Paint();
		// FILL rather than STROKE, because the path built below is already the closed outline of
		// the band.
		arcPaint.setStyle(Paint.Style.FILL);
		arcPaint.setAntiAlias(true);
		arcPaint.setColor(CommonUtils.parseColorOrDefault(arcShape.getColor(), Color.BLACK));

		FrameLayout.LayoutParams rootLayoutParams = arcShape.getLayoutParams();
		float arcRadiusWithoutStroke = CommonUtils.dpToPx((float) arcShape.getRadius());
		int centerX = rootLayoutParams.width / 2;
		int centerY = rootLayoutParams.height / 2;
		
		// Worked example: a 200x200 box, radius 90px, stroke 10px and startAngle -90 give center
		// (100,100), inner start (100,10) and outer start (100,0).
		innerStartX = (float) (centerX + arcRadiusWithoutStroke * Math.cos(Math.toRadians(startAngle)));
		innerStartY = (float) (centerY + arcRadiusWithoutStroke * Math.sin(Math.toRadians(startAngle)));
		innerEndX = (float) (centerX + arcRadiusWithoutStroke * Math.cos(Math.toRadians(endAngle)));
		innerEndY = (float) (centerY + arcRadiusWithoutStroke * Math.sin(Math.toRadians(endAngle)));
		
		float arcRadiusWithStroke = arcRadiusWithoutStroke + strokeWidth;
		
		outerStartX = (float) (centerX + arcRadiusWithStroke * Math.cos(Math.toRadians(startAngle)));
		outerStartY = (float) (centerY + arcRadiusWithStroke * Math.sin(Math.toRadians(startAngle)));
		outerEndX = (float) (centerX + arcRadiusWithStroke * Math.cos(Math.toRadians(endAngle)));
		outerEndY = (float) (centerY + arcRadiusWithStroke * Math.sin(Math.toRadians(endAngle)));
		
		if (helper != null && helper.isAttached()) {
			ArcShape widgetModel = (ArcShape) helper.model;
			FrameLayout.LayoutParams layoutParams = widgetModel.getLayoutParams();
			float halfStrokeWidth = (float)(strokeWidth/2.0);
			arcPath = new Path();
			arcPath.moveTo(innerStartX, innerStartY);
			// Start cap is a half circle of diameter strokeWidth centered midway between the inner
			// and outer start points; sweeping 180 from startAngle+180 runs from the inner point
			// out to the outer one, and in the example its center is (100,5).
			if (startRounded) {
				// draw semi circle from innter start to outer start
				float cX = (innerStartX + outerStartX)/2;
				float cY = (innerStartY + outerStartY)/2;
				RectF oval = new RectF(cX-halfStrokeWidth, cY-halfStrokeWidth, cX+halfStrokeWidth, cY+halfStrokeWidth);
				arcPath.arcTo(oval, startAngle + 180, 180);				
			}
			else{
				arcPath.lineTo(outerStartX, outerStartY);
			}
			
			RectF rectf = new RectF(0, 0, layoutParams.width, layoutParams.height);
			// The outer edge follows the oval inscribed in the layout box; arcTo adds a straight
			// segment from the current point to the arc's first point when they differ.
			arcPath.arcTo(rectf, startAngle, sweepAngle);
			if (endRounded) {
				// draw semi circle between outer end and inner end
				float cX = (innerEndX + outerEndX)/2;
				float cY = (innerEndY + outerEndY)/2;
				RectF oval = new RectF(cX-halfStrokeWidth, cY-halfStrokeWidth, cX+halfStrokeWidth, cY+halfStrokeWidth);
				// The end cap starts at endAngle, which is the outer end point, and sweeps 180 to
				// the inner end point.
				arcPath.arcTo(oval, endAngle, 180);
			}
			else{
				arcPath.lineTo(innerEndX, innerEndY);
			}
			
			rectf = new RectF(strokeWidth, strokeWidth, layoutParams.width-strokeWidth, layoutParams.height-strokeWidth);
			// The inner edge uses the box inset by strokeWidth and runs backward from endAngle to
			// startAngle, so close() meets the moveTo point.
			arcPath.arcTo(rectf, endAngle, -sweepAngle);
			arcPath.close();
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (arcPath != null && arcPaint != null) {
			canvas.drawPath(arcPath, arcPaint);	
		}
		
	}
}
