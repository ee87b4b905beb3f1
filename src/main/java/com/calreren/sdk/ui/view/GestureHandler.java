/*
 * Gesture listener for a TouchDispatcher. A horizontal fling scrolls through handleScrollTouch,
 * and a shown press dims the touched view. A confirmed single tap is routed to the content
 * container of the visible scene or drawer, and the root group is then sent a cancel.
 */
package com.calreren.sdk.ui.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.calreren.sdk.infra.CalrerenCore;

class GestureHandler extends GestureDetector.SimpleOnGestureListener {
	private TouchDispatcher owner;
	private final String TAG = GestureHandler.class.getSimpleName();
	private GestureHandler(TouchDispatcher owner) {
		this.owner = owner;
	}

	GestureHandler(TouchDispatcher owner, byte ignored) {
		this(owner);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			float diffY = e2.getY() - e1.getY();
			float diffX = e2.getX() - e1.getX();
			// Only horizontally dominant flings longer than 70 px and faster than 70 px/s act; a
			// rightward fling passes false, a leftward one true.
			if (Math.abs(diffX) > Math.abs(diffY)) {
				if (Math.abs(diffX) > 70 && Math.abs(velocityX) > 70) {
					if (diffX > 0) {
						owner.handleScrollTouch(e1, false, owner.rootGroup);
					} else {
						owner.handleScrollTouch(e1, true, owner.rootGroup);
					}
				}
			} else {
				if (Math.abs(diffY) > 70 && Math.abs(velocityY) > 70) {
				}
			}
		} catch (Exception exception) {
		}
		// Returning false leaves the fling unconsumed by this listener.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		super.onShowPress(event);
		this.owner.dimmedView = this.owner.findTouchedView(event, this.owner.rootGroup);
		if (this.owner.dimmedView != null) {
			this.owner.dimAlpha = this.owner.dimmedView.getAlpha();
			// Halves the alpha as press feedback, so 1.0 becomes 0.5; dimAlpha keeps the original
			// value.
			this.owner.dimmedView.setAlpha(this.owner.dimAlpha / 2);
		}
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e){
		boolean handled = false;
		if(CalrerenCore.getInstance().getActivity() != null && this.owner.container != null) {
			ContainerView container = null;
			// Mode 0 targets the visible scene and mode 1 the drawer; any other mode leaves the
			// tap unhandled.
			if (this.owner.container.getMode() == 0)
				container = CalrerenCore.getInstance().getActivity().getVisibleScene();
			else if(this.owner.container.getMode() == 1)
				container = CalrerenCore.getInstance().getActivity().getDrawerView();
			
			if(container != null){
				View view = container.getChildAt(0);
				if( view != null){
					ContainerView touched = null;
					// The first child may be wrapped in a scroll or pull-to-refresh view, so it is
					// unwrapped down to its ContainerView.
					if(view instanceof ContainerView) {
						touched = ((ContainerView)view);
					}else if(view instanceof ScrollContainer){
						touched = ((ScrollContainer) view).findContentView();
					}else if(view instanceof SwipeableScrollView){
						touched = ((SwipeableScrollView) view).findContentLayout();
					}else if(view instanceof PullToRefreshLayout){
						touched = ((PullToRefreshLayout)view).findContentView();
					}

					if(touched != null){
						handled = touched.dispatchTouch(e);
					}
				}

			}
		}


		if(this.owner.rootGroup != null){
			// A copy is cancelled so the root group drops its pending touch state without the
			// original event being altered, and the copy is recycled afterwards.
			MotionEvent cancelEvent = MotionEvent.obtain(e);
			cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
			this.owner.rootGroup.onTouchEvent(cancelEvent);
			cancelEvent.recycle();
		}

		return handled;
	}
}
