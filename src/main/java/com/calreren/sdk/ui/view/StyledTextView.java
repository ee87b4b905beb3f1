/*
 * TextView for a TextComponent. bind attaches a ViewBinding, then applies color, font, text,
 * gravity, decoration, small caps, line height and letter spacing from the model. handleUpdate and
 * handleAction reapply single properties by change code. Markup text sets masked, which skips
 * decoration, small caps and the overline drawn in onDraw, and every apply step checks
 * binding.isAttached, so none acts before bind or after unbind.
 */
package com.calreren.sdk.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class StyledTextView extends TextView implements ContentSource {
	private static final String TAG = StyledTextView.class.getSimpleName();

	ViewBinding binding;
	private Paint decorationPaint;
	private boolean hasDecoration = false;
	boolean masked = false;

	public StyledTextView(Context c) { super(c); }

	@Override
	public final ViewBinding getContent() {
		return binding;
	}
	
	/**
	 * The text is set later on the UI thread by TextUpdater, and only while the view is bound.
	 */
	private void scheduleTextRefresh() {
		if (binding != null && binding.isAttached())
			com.calreren.sdk.infra.CalrerenCore.getInstance().runOnUiThread(new TextUpdater(this));
	
	}
	
	private void applyGravity() {
		if (binding != null && binding.isAttached()) {
			int align = ((com.calreren.sdk.scene.TextComponent)binding.model).getTextAlign();
			// 0 is left, 1 right and 2 centered; any other value keeps the current gravity.
			switch (align) {
				case 0:
					this.setGravity(Gravity.LEFT);
					break;
				case 1:
					this.setGravity(Gravity.RIGHT);
					break;
				case 2:
					this.setGravity(Gravity.CENTER_HORIZONTAL);
					break;
			}
		}
	}
	
	private void applyDecoration() {
		if (binding != null && binding.isAttached()) {
			com.calreren.sdk.scene.TextComponent textModel = (com.calreren.sdk.scene.TextComponent)binding.model;
			masked = textModel.isMarkup();
			if (!masked) {
				int decoration = textModel.getTextDecoration();
				// hasDecoration is reset on each call, but underline and strike-through flags set
				// earlier stay unless case 1 or 3 replaces them.
				hasDecoration = false;
				switch (decoration) {
					case 1:
						// Only the underline and strike-through flags are replaced; other paint flags are kept.
						this.setPaintFlags((this.getPaintFlags() & ~(Paint.UNDERLINE_TEXT_FLAG | Paint.STRIKE_THRU_TEXT_FLAG)) | Paint.UNDERLINE_TEXT_FLAG);
						break;
					case 3:
						this.setPaintFlags((this.getPaintFlags() & ~(Paint.UNDERLINE_TEXT_FLAG | Paint.STRIKE_THRU_TEXT_FLAG)) | Paint.STRIKE_THRU_TEXT_FLAG);
						break;
					case 2:
						// line drawn above the text in onDraw
						this.hasDecoration = true;
						this.decorationPaint = new Paint();
						this.decorationPaint.setAntiAlias(true);
						this.decorationPaint.setColor(binding.resolveTextColor());
						// The paint takes the text color at this moment; applyTextColor does not
						// touch it, so a later color change shows only after this runs again.
						this.decorationPaint.setStrokeWidth(5);
						this.decorationPaint.setStyle(Paint.Style.STROKE);
						break;
				}
			}
		}
	}
	
	private void applyTransform() {
		if (binding != null && binding.isAttached()) {
			com.calreren.sdk.scene.TextComponent textModel = (com.calreren.sdk.scene.TextComponent)binding.model;
			masked = textModel.isMarkup();
			if (!masked) {
				switch (textModel.getFontStyle().getSmallCapsFlag()) {
					case 1:
						// Converts whatever text the view holds now; if the conversion fails, the
						// text is left unchanged.
						try { setText(com.calreren.sdk.media.StringUtils.toSmallCaps(getText().toString())); } catch (Exception e) {}
						break;
				}
			}
		}
	}
	
	public final void handleAction(int value) {
		if (binding != null && binding.isAttached()) {
			switch (value) {
				// Codes 110 to 113 all reapply the whole font style.
				case 110:
				case 111:
				case 112:
				case 113:
					com.calreren.sdk.style.FontStyle.applyTo(this, ((com.calreren.sdk.scene.TextComponent)binding.model).getFontStyle());
					break;
				case 114:
					applyTransform();
					break;
					
			}
		}
	}

	public final void bind(Activity hostActivity, com.calreren.sdk.scene.TextComponent model, ViewGroup container, FrameLayout.LayoutParams lp) {
		binding = new ViewBinding();
		binding.bind(hostActivity, model, this, container, lp, true);
		masked = model.isMarkup();
		binding.applyTextColor();
		com.calreren.sdk.style.FontStyle.applyTo(this, model.getFontStyle());
		// Only TextUpdater is posted here, so the steps after it run before the model's text is
		// set.
		scheduleTextRefresh();
		applyGravity();
		applyDecoration();
		applyTransform();
		com.calreren.sdk.style.FontSizeParser.applyLineHeight(this, model);
		com.calreren.sdk.style.FontSizeParser.applyLetterSpacing(this, model);
	}
	
	public final void unbind() {
		// onDraw checks decorationPaint, so clearing it stops the overline even if hasDecoration
		// stays true.
		decorationPaint = null;
		if (binding != null) {
			binding.destroy();
			binding = null;
		}
	}

	public final void handleUpdate(int value) {
		if (binding != null && binding.isAttached()) {
			switch (value) {
				case 152:
				case 153:
				case 158:
				case 160:
				case 162:
					scheduleTextRefresh();
					break;
				case 157:
					applyGravity();
					break;
				case 159:
					applyDecoration();
					break;
				case 161:
					com.calreren.sdk.style.FontSizeParser.applyLineHeight(this, (com.calreren.sdk.scene.TextComponent)binding.model);
					break;
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (masked) return;
		if (hasDecoration && decorationPaint != null) {
			// The line spans the measured width of the whole text as one run, 2 px below the top
			// padding.
			float textLength = this.getPaint().measureText(this.getText().toString());
			canvas.drawLine(this.getTotalPaddingLeft(), this.getTotalPaddingTop()+2, this.getTotalPaddingLeft() + textLength, this.getTotalPaddingTop() + 2, decorationPaint);
		}
	}
}
