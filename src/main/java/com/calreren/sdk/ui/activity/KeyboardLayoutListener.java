/*
 * Global-layout listener that resizes the activity's content view to the part of the window left
 * visible. On each layout pass it compares the visible frame height with the last one it saw. When
 * the height changes, it sets the content height and requests a new layout.
 */
package com.calreren.sdk.ui.activity;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
  private KeyboardResizer resizer;
  
  KeyboardLayoutListener(KeyboardResizer resizer)
  {
    this.resizer = resizer;
  }

  @Override
  public final void onGlobalLayout()
  {
    final Rect visibleFrame = new Rect();
    this.resizer.contentView.getWindowVisibleDisplayFrame(visibleFrame);
    int visibleHeight = visibleFrame.bottom - visibleFrame.top;
    
    // Acting only when the visible height changes keeps the requestLayout below from starting an
    // endless chain of layout passes.
    if (visibleHeight != this.resizer.previousVisibleHeight)
    {
      int rootHeight = this.resizer.contentView.getRootView().getHeight();
      int heightDiff = rootHeight - visibleHeight;
          
      // Example: root 2000 px and visible 1200 px give a difference of 800, which is more than
      // 500, so the height becomes 1200. A difference of 100 restores the full 2000.
      if (heightDiff > rootHeight / 4)
      {
        // If more than 25% of the screen, it's probably a keyboard...
      
        this.resizer.contentParams.height = rootHeight - heightDiff;
      }
      else
      {
        // Keyboard is hidden
        this.resizer.contentParams.height = rootHeight;
      }
      
      this.resizer.contentView.requestLayout();
      // Recorded after the resize so the next pass can compare against it.
      this.resizer.previousVisibleHeight = visibleHeight;
    }
  }
}
