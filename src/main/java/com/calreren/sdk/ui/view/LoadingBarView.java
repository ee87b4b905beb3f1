/*
 * Indeterminate loading bar. start picks colors from the account config and begins a RedrawHandler
 * loop that calls advance every 125 ms. onDraw paints a full-width background bar and then the
 * progress bar over it.
 */
package com.calreren.sdk.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.calreren.sdk.config.AccountConfig;
import com.calreren.sdk.config.AccountManager;

public final class LoadingBarView extends View {
	private static final int SPEED = 125;
	private int startX;
	private int startY;
	private int width;
	private int height;
	private Paint paint;
	private int backgroundColor;
	private int progressColor;
	private float progress;
	private RedrawHandler redrawHandler = new RedrawHandler(this, (byte) 0);
	private static void drawBar(Paint paint, Canvas canvas, int rgb, int x, int y, int w, int h) {
		// The high byte is forced to 0xFF, so both bars are drawn opaque.
		paint.setColor(0xFF000000 | rgb);
		canvas.drawRect(x, y, x+w, y+h, paint);
	}

	public final void advance()	{
		// Each step covers half the remaining distance, going 0, 0.5, 0.75, 0.875, so the bar
		// slows as it nears full width.
		progress += (1-progress) / 2;
		invalidate();
	}
	 
	/**
	 * Resets the splash bar to empty.
	 */
	public final void reset() {
		progress = 0.0f;
		invalidate();
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		drawBar(paint, canvas, backgroundColor, 0, 0, width, height);
		int progressWidth = (int)(progress * width);
		drawBar(paint, canvas, progressColor, 0, 0, progressWidth, height);
	}

	public LoadingBarView(Context context) {
		super(context);
		progress = 0.0f;
		paint = new Paint();
	}
	
	/**
	 * Width and height are set only here, so onDraw draws empty bars before start runs; an
	 * unparseable config color falls back to a fixed default.
	 */
	public final void start(int w, int h) {
		AccountConfig account = AccountManager.getInstance().getConfig();
		try {
			progressColor = Color.parseColor(account.getPrimaryColor());
		}
		catch (Exception e) {
			progressColor = Color.parseColor("#0067c0");
		}
		try {
			backgroundColor = Color.parseColor(account.getSecondaryColor());
		}
		catch (Exception e) {
			backgroundColor = Color.parseColor("#939393");
		}
		redrawHandler.scheduleNext(SPEED);
		this.startX = 0;
		this.startY = 0;
		this.width = w;
		this.height = h;	
	}
}
