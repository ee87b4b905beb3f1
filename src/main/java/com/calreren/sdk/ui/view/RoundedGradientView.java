/*
 * View that paints a two-color linear gradient with per-corner radii taken from a Gradient model.
 * attach binds the view to the model through a new ViewBinding and builds the first drawable at
 * once. updateBackground can be called again later to rebuild the drawable from the model's
 * current values. The drawable is kept in a field and put on screen by a BackgroundApplier posted
 * to the UI thread, so the rebuild itself can run on any thread. After each rebuild the binding's
 * animator, if there is one, receives the model and layout params again.
 */
package com.calreren.sdk.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.scene.Gradient;

public final class RoundedGradientView extends View implements ContentSource {

  public RoundedGradientView(Context context) {
    super(context);
  }

  /**
   * Last gradient built by updateBackground. BackgroundApplier reads it when it runs on the UI
   * thread.
   */
  GradientDrawable background;
  ViewBinding attachment;

  @Override
  public final ViewBinding getContent() {
    return this.attachment;
  }

  /**
   * Each call replaces any earlier binding with a fresh one, then builds the background for the
   * new model.
   */
  public final void attach(Activity activity, Gradient model, ViewGroup parent, FrameLayout.LayoutParams layoutParams) {
    this.attachment = new ViewBinding();
    this.attachment.bind(activity, model, this, parent, layoutParams, true);

    this.updateBackground();
  }

  public final void updateBackground() {
    // Before attach has bound a model, or after the binding detaches, this method does nothing.
    if (this.attachment != null && this.attachment.isAttached()) {
      Gradient model = (Gradient) this.attachment.model;

      int startArgb = model.getStartArgb();
      int endArgb = model.getEndArgb();
      int angleType = model.getAngleType();
      int[] colors = { startArgb, endArgb };

      // Each angleType from 0 to 7 maps to one orientation, with the start color at the first
      // edge. For example, 1 puts startArgb at the top and endArgb at the bottom.
      switch (angleType) {
      case 0:
        this.background = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        break;
      case 1:
        this.background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        break;
      case 2:
        this.background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        break;
      case 3:
        this.background = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
        break;
      case 4:
        this.background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        break;
      case 5:
        this.background = new GradientDrawable(GradientDrawable.Orientation.BL_TR, colors);
        break;
      case 6:
        this.background = new GradientDrawable(GradientDrawable.Orientation.TR_BL, colors);
        break;
      case 7:
        this.background = new GradientDrawable(GradientDrawable.Orientation.BR_TL, colors);
        break;
      default:
        break;
      }

      // Build with the floats, item order is
      // top-left-x, top-left-y, top-right-x, top-right-y, bottom-right-x, bottom-right-y,
      // bottom-left-x, bottom-left-y
      int topLeft = (int) CommonUtils.dpToPxInt(CommonUtils.toInt(model.getRoundedCorners().getTopLeft().getValue()));
      int topRight = (int) CommonUtils.dpToPxInt(CommonUtils.toInt(model.getRoundedCorners().getTopRight().getValue()));
      int bottomLeft = (int) CommonUtils.dpToPxInt(CommonUtils.toInt(model.getRoundedCorners().getBottomLeft().getValue()));
      int bottomRight = (int) CommonUtils.dpToPxInt(CommonUtils.toInt(model.getRoundedCorners().getBottomRight().getValue()));
      // Each corner uses its one radius for both the x and y entries, which gives circular arcs. A
      // top-left value of 8 dp becomes 8 dp in pixels for both of its slots.
      float[] radii = new float[] { topLeft, topLeft, // corner 1
          topRight, topRight, // corner 2
          bottomRight, bottomRight, // corner 3
          bottomLeft, bottomLeft // corner 4
      };

      this.background.setCornerRadii(radii);

      // post an update on the UI thread in case we are off the UI thread right now
      CalrerenCore.getInstance().runOnUiThread(new BackgroundApplier(this));

      // The animator is set up again from the same model and layout params, so it works from the
      // values just applied.
      if (this.attachment.animator != null) {
        this.attachment.animator.applyConfig(model, this.attachment.layoutParams);
      }
    }
  }
}
