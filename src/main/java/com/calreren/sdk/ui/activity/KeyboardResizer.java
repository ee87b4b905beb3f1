/*
 * Attaches a KeyboardLayoutListener to an activity's content view, so the view shrinks to the
 * visible window area while the keyboard is shown. The listener reads this object's fields
 * directly.
 */
package com.calreren.sdk.ui.activity;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

@SuppressWarnings("deprecation")
public final class KeyboardResizer
{
  View contentView;
  FrameLayout.LayoutParams contentParams;
  int previousVisibleHeight;
  
  private KeyboardResizer(final Activity activity)
  {
    // The activity's content frame must already hold a child, so this must run after the content
    // view is set.
    this.contentView = ((FrameLayout)(activity.findViewById(android.R.id.content))).getChildAt(0);
    this.contentView.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardLayoutListener(this));
    contentParams = (FrameLayout.LayoutParams)this.contentView.getLayoutParams();
  }

  public static void attachTo(Activity activity)
  {
    // No reference is returned or stored; the instance stays reachable only through the listener
    // registered on the view tree observer.
    new KeyboardResizer(activity);
  }
}
