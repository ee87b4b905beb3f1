package com.calreren.sdk.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.scene.SwipeComponent;

/**
 * Handles touch and gesture events.
 */
class TouchDispatcher
{
  private static final String TAG = TouchDispatcher.class.getSimpleName();

  ViewGroup rootGroup;
  ContainerView container;
  
  GestureDetector gestureDetector;
  
  float dimAlpha;
  View dimmedView;
  
  public TouchDispatcher(final Context context, final ViewGroup group, final ContainerView view)
  {
    this.rootGroup = group;
    this.container = view;

    // The detector is built on the UI thread, so gestureDetector stays null until that runs, and
    // handleTouchEvent checks for this.
    CalrerenCore.getInstance().runOnUiThread(new GestureSetupTask(this, context));
  }
  
  /**
   * Locates the nearest ancestral native scroll container.
   * 
   * @param view The starting node (assumed to be the lowest in the hierarchy)
   * @return The first found scroll container, null if not found.
   */
  private View findScrollParent(final View view)
  {
    View current;
    
    // The search starts at the view itself, so a ScrollView passed in is returned.
    for (current = view; current != null; current = (View)current.getParent())
    {
      // Found the nearest ancestral scroll view
      if (current instanceof ScrollView || current instanceof HorizontalScrollView)
      {
        break;
      }

      // Stops at the root, where the parent is a ViewParent that is not a View, and reports that
      // nothing was found.
      if (current.getParent() == null || !(current.getParent() instanceof View))
      {
        current = null;
        break;
      }
    }

    return current;
  }

  /**
   * Returns a swipe component if the target has a component that
   * can be swiped in the given direction and implements the necessary listeners.
   * 
   * @param swipeLeft Swipe direction 
   * @param start The target of the gesture
   * @return A component if the target can be swiped in the given direction
   */
  private static SwipeComponent resolveScrollState(
      final boolean swipeLeft,
      final Component start)
  {
    // Only the component's own swipe component is checked, not those of its ancestors.
    if (start != null)
    {
      // Check the top-level component
      final SwipeComponent swipe = start.getSwipeComponent();
      if (swipe != null && swipe.isEnabled())
      {
        // The handler has to match the direction; a left-only handler never takes a right swipe.
        if ((swipeLeft && swipe.hasSwipeLeftHandler())
                || (!swipeLeft && swipe.hasSwipeRightHandler()))
        {
          return swipe;
        }
      }
    }
    return null;
  }

  /**
   * Prevent any scroll containers from intercepting touch events.
   *
   * @param view The base of the view hierarchy to traverse
   * @param disallow Unused; intercepts are always disallowed.
   */
  private static void disallowParentIntercept(final View view, final boolean disallow)
  {
    // Does nothing unless the starting view is itself a scroll view.
    if (view != null && (view instanceof ScrollView || view instanceof HorizontalScrollView))
    {
      View current = view;
      // Every scroll-view ancestor is told, not only the nearest, since each one can intercept.
      while (current.getParent() != null && current.getParent() instanceof View)
      {
        if (current.getParent() instanceof ScrollView || current.getParent() instanceof HorizontalScrollView)
        {
          current.getParent().requestDisallowInterceptTouchEvent(true);
        }
        current = (View)current.getParent();
      }
    }
  }
  
  /**
   * Locate an interactive target and dispatch a press to it.  Walk the view hierarchy until a non-container is found.
   * 
   * @param event The touch event
   * @param view The container to search
   * @return True if a press was dispatched.
   */
  private boolean handleTouchNavigation(final MotionEvent event, final ViewGroup view)
  {
    if (view != null)
    {
      final Rect rect = new Rect();
      // Raw screen coordinates are used because getGlobalVisibleRect also reports screen-based
      // rects.
      final int x = (int)event.getRawX();
      final int y = (int)event.getRawY();
      
      View subTarget = null;

      // Check children from the topmost down
      for (int index = view.getChildCount() - 1; index >= 0; index--)
      {
        final View candidate = view.getChildAt(index);

        // Skip children that are not under the touch point
        if (!candidate.getGlobalVisibleRect(rect) || !rect.contains(x, y))
        {
          continue;
        }

        // Checked before the leaf types below: a container with no press inside is not itself
        // taken as the target, and the scan moves to the next child.
        if (candidate instanceof PullToRefreshLayout)
        {
          // Nested container; a press dispatched inside it ends the search
          if (this.handleTouchNavigation(event, (PullToRefreshLayout)candidate))
          {
            return true;
          }
        }
        else if (candidate instanceof SwipeableScrollView)
        {
          // Nested container; a press dispatched inside it ends the search
          if (this.handleTouchNavigation(event, (SwipeableScrollView)candidate))
          {
            return true;
          }
        }
        else if (candidate instanceof ScrollContainer)
        {
          // Nested container; a press dispatched inside it ends the search
          if (this.handleTouchNavigation(event, (ScrollContainer)candidate))
          {
            return true;
          }
        }
        else if (candidate instanceof ContainerView)
        {
          // Nested container; a press dispatched inside it ends the search
          if (this.handleTouchNavigation(event, (ContainerView)candidate))
          {
            return true;
          }
        }

        // We have a half-way decent actionable candidate.
        if (candidate instanceof HostView)
        {
          final HostView hostView = (HostView) candidate;
          if (isInteractive(hostView.binding.model))
          {
            subTarget = candidate;
            break;
          }
        }
        else if (candidate instanceof ZoomableImageView)
        {
          final ZoomableImageView zoomableImageView = (ZoomableImageView) candidate;
          if (isInteractive(zoomableImageView.attachment.model))
          {
            subTarget = candidate;
            break;
          }
        }
        else if (candidate instanceof StyledTextView)
        {
          final StyledTextView textView = (StyledTextView) candidate;
          if (isInteractive(textView.binding.model))
          {
            subTarget = candidate;
            break;
          }
        }
        else if (candidate instanceof JGOWebView)
        {
          final JGOWebView webView = (JGOWebView) candidate;
          if (isInteractive(webView.content.model))
          {
            subTarget = candidate;
            break;
          }
        }
      }

      // Dispatch the press to the interactive child found above
      if (subTarget != null)
      {
        // Takes the component from the subtarget again, by the same type rules as the scan above.
        final Component start =
            subTarget instanceof HostView ?
                ((HostView)subTarget).binding.model 
                : subTarget instanceof ZoomableImageView ?
                    ((ZoomableImageView)subTarget).attachment.model 
                    : subTarget instanceof StyledTextView ?
                        ((StyledTextView)subTarget).binding.model 
                        : subTarget instanceof JGOWebView ?
                            ((JGOWebView)subTarget).content.model 
                            : null;
                
        // Always true for a subtarget found above; the check is kept for safety.
        if (isInteractive(start))
        {
          // Found an interactive target
          ActionQueue.getInstance().onButtonPress(start);
          return true;
        }
      }    
        
      // Fall back on the container's component.
      final ContainerView container;
      if (view instanceof ContainerView)
      {
        container = (ContainerView)view;
      }
      else if (view instanceof SwipeableScrollView)
      {
        container = ((SwipeableScrollView)view).findContentLayout();
      }
      else if (view instanceof ScrollContainer)
      {
        container = ((ScrollContainer)view).findContentView();
      }
      else if (view instanceof PullToRefreshLayout)
      {
        container = ((PullToRefreshLayout)view).findContentView();
      }
      else
      {
        container = null;
      }

      final Component start = container == null ? null : container.viewHelper.model;
      if (isInteractive(start))
      {
        // Found an interactive target
        ActionQueue.getInstance().onButtonPress(start);        
        return true;
      }
    }

    // We have encountered a leaf with no matching binding 
    return false;
  }

  /**
   * Locate a swipeable target and dispatch the swipe to it.
   *
   * @param event The touch event
   * @param scrollLeft Swipe direction
   * @param view The container to search
   * @return True if a swipe was dispatched.
   */
  final boolean handleScrollTouch(
      final MotionEvent event,
      final boolean scrollLeft,
      final ViewGroup view)
  {
    if (view == null)
    {
      return false;
    }
    
    // Try to find a handler for the view under the cursor
    SwipeComponent swipe = null;
    final Rect rect = new Rect();
    final int x = (int)event.getRawX();
    final int y = (int)event.getRawY();
    
    // The container's own handler is tried before any child's, unlike the press search, where
    // leaves come first.
    if (view instanceof ContainerView)
    {
      // Check the container's own component first
      swipe = resolveScrollState(scrollLeft, ((ContainerView) view).viewHelper.model);
    }
    
    if (swipe == null)
    {
      // Check children from the topmost down
      for (int index = view.getChildCount() - 1; index >= 0; index--)
      {
        final View candidate = view.getChildAt(index);

        // Skip children that are not under the touch point
        if (!candidate.getGlobalVisibleRect(rect) || !rect.contains(x, y))
        {
          continue;
        }

        if (candidate instanceof PullToRefreshLayout)
        {
          // Nested container; a swipe dispatched inside it ends the search
          if (this.handleScrollTouch(event, scrollLeft, (PullToRefreshLayout)candidate))
          {
            return true;
          }
        }
        else if (candidate instanceof SwipeableScrollView)
        {
          // Nested container; a swipe dispatched inside it ends the search
          if (this.handleScrollTouch(event, scrollLeft, (SwipeableScrollView)candidate))
          {
            return true;
          }
        }
        else if (candidate instanceof ScrollContainer)
        {
          // Nested container; a swipe dispatched inside it ends the search
          if (this.handleScrollTouch(event, scrollLeft, (ScrollContainer)candidate))
          {
            return true;
          }
        }
        else if (candidate instanceof ContainerView)
        {
          // Nested container; a swipe dispatched inside it ends the search
          if (this.handleScrollTouch(event, scrollLeft, (ContainerView)candidate))
          {
            return true;
          }
        }

        // We have a half-way decent actionable candidate.
        if (candidate instanceof HostView)
        {
          swipe = resolveScrollState(scrollLeft, ((HostView) candidate).binding.model);
        }
        else if (candidate instanceof ZoomableImageView)
        {
          swipe = resolveScrollState(scrollLeft, ((ZoomableImageView) candidate).attachment.model);
        }
        else if (candidate instanceof StyledTextView)
        {
          swipe = resolveScrollState(scrollLeft, ((StyledTextView) candidate).binding.model);
        }

        // Stop if we found something
        if (swipe != null)
        {
          break;
        }
      }
    }

    // Report swipe to target
    if (swipe != null)
    {
      if (scrollLeft)
      {
        ActionQueue.getInstance().onSwipeLeft(swipe);
      }
      else
      {
        ActionQueue.getInstance().onSwipeRight(swipe);
      }
      
      return true;
    }

    return false;
  }

  /**
   * Null-safe; a component has to be both touchable and enabled.
   */
  private static boolean isInteractive(final Component component)
  {
    return component != null && component.isTouchable() && component.isEnabled(); 
  }

  /**
   * Returns the topmost view under the point at the deepest level reached; the descent goes on
   * only through known container types.
   */
  final View findTouchedView(final MotionEvent event, final ViewGroup view)
  {
    // Descend the view hierarchy to the topmost leaf under the touch point
    final Rect rect = new Rect();

    final int x = (int)event.getRawX();
    final int y = (int)event.getRawY();
    View result = null;
    ViewGroup current = view;
    while (current != null)
    {
      View newCandidate = null;
      for (int index = current.getChildCount() - 1; index >= 0; index--)
      {
        final View candidate = current.getChildAt(index);
        if (!candidate.getGlobalVisibleRect(rect) || !rect.contains(x, y))
        {
          continue;
        }

        if (candidate instanceof PullToRefreshLayout)
        {
          newCandidate = (PullToRefreshLayout)candidate;
        }
        else if (candidate instanceof ScrollContainer)
        {
          newCandidate = (ScrollContainer)candidate;
        }
        else if (candidate instanceof SwipeableScrollView)
        {
          newCandidate = (SwipeableScrollView)candidate;
        }
        else if (candidate instanceof ContainerView)
        {
          newCandidate = (ContainerView)candidate;
        }

        // First visible child in reverse order is the one visible to the touch
        result = candidate;
        break;
      }
      
      // A leaf hit, or nothing hit, ends the descent.
      current = newCandidate == null ? null : (ViewGroup)newCandidate;
    }

    return result;
  }

  public final ViewGroup getRootGroup()
  {
    return this.rootGroup;
  }

  /**
   * Always returns false, so the event still goes on to the views; this method only feeds the
   * detector and adjusts interception.
   */
  public final boolean handleTouchEvent(final MotionEvent e)
  {
    if (this.gestureDetector != null)
    {
      this.gestureDetector.onTouchEvent(e);
    }
    
    // Find the containing scroll view
    final View scrollParent = findScrollParent(this.rootGroup);
    boolean wasConsumed = false;

    switch (e.getAction())
    {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
      case MotionEvent.ACTION_SCROLL:
        {
          // Keep enclosing scroll containers from intercepting the gesture
          boolean canScroll = true;
          if (scrollParent instanceof ScrollContainer)
          {
            ScrollContainer scroll = (ScrollContainer)scrollParent;            
            // Example: a container that cannot scroll either way leaves its parents free to
            // intercept, so an outer scroll view can still take the gesture.
            canScroll = (scroll.canScrollVertically(1) || scroll.canScrollVertically(-1));
          }
          else if (scrollParent instanceof SwipeableScrollView)
          {
            SwipeableScrollView scroll = (SwipeableScrollView)scrollParent;
            canScroll = (scroll.canScrollHorizontally(1) || scroll.canScrollHorizontally(-1));
          }

          if (canScroll)
          {
            disallowParentIntercept(scrollParent, true);
          }
        }
        
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:

        // Restores the alpha saved when the view was dimmed, on both a lift and a cancel.
        restoreAlpha();

        break;
    }

    return wasConsumed;
  }

  /**
   * Drops all view references; touch handling after this finds no target, because
   * handleTouchNavigation returns false for null.
   */
  public final void reset()
  {
    this.rootGroup = null;
    this.container = null;
    this.gestureDetector = null;
    this.dimmedView = null;
  }

  public final boolean shouldIntercept(final MotionEvent event)
  {
    // Intercepts only when a press was actually sent to an interactive component.
    return handleTouchNavigation(event, this.container);
  }
  
  public final void restoreAlpha()
  {
    if (this.dimmedView != null)
    {
      this.dimmedView.setAlpha(this.dimAlpha);
    }
  }
}
