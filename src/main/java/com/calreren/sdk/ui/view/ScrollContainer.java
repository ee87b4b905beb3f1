/*
 * ScrollView wrapping a Component's content that writes each scroll offset back to the model and
 * settings. It also watches touches to tell drags from taps: down events and non-drag up events go
 * to the TouchDispatcher, while a drag's up only restores the dimmed alpha. Every event still
 * reaches ScrollView, so scrolling itself is unchanged.
 */
package com.calreren.sdk.ui.view;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.calreren.sdk.scene.Component;

public class ScrollContainer extends ScrollView implements ContentSource {
    private static final String TAG = ScrollContainer.class.getSimpleName();
    boolean scrollable = true;

    private Component model;
    TouchDispatcher gestureHandler;

    @Override
    public final ViewBinding getContent() {
        return null;
    }

    /**
     * Clears scrollable whatever the argument; ViewBinding.updateLayout then stops applying new
     * layout params to this view.
     */
    public void disableScroll(boolean z){
        scrollable = false;
    }

    /**
     * The model must be non-null because its name plus the suffix vsv becomes the view tag;
     * touchSlop is the platform's scaled drag threshold.
     */
    public ScrollContainer(Context context, Component model) {
        super(context);
        setFillViewport(true);
        this.model = model;
        setTag(model.getName()+"vsv");
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

    }

    /**
     * Drops the model so later scroll changes are no longer recorded, and resets the dispatcher
     * before releasing it.
     */
    public final void unbind() {
        model = null;
        if(gestureHandler != null){
            gestureHandler.reset();
            gestureHandler = null;
        }
    }

    private int touchSlop;
    private float dragStartY;
    private float lastX;
    private float lastY;
    private boolean isDragging;

    /**
     * Returns the first child that is a ContainerView or the content of a nested
     * SwipeableScrollView, or null.
     */
    public final ContainerView findContentView(){
        if(this.getChildCount() > 0){
            int children = this.getChildCount();
            for(int i = 0 ; i<children ;i++){
                View view = this.getChildAt(i);
                if(view instanceof ContainerView)
                    return ((ContainerView)view);
                 else if(view instanceof SwipeableScrollView)
                    return ((SwipeableScrollView)view).findContentLayout();
            }
        }
        return null;
    }



    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (model != null) {
            // The model records every scroll position, the offset is saved so it can be restored
            // the next time the view is attached, and its onScroll action fires if it has one.
            model.setScrollX(l);
            model.setScrollY(t);
            if (model.getSceneState() != null) {
                com.calreren.sdk.infra.CalrerenCore.getInstance().settings.setPosition(model.getSceneState(), model, l, t);
            }
            if (model.getOnScroll() != null) {
                com.calreren.sdk.infra.CalrerenCore.getInstance().settings.notifyScroll(model.getOnScroll(), model, l, t);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (MotionEventCompat.getActionMasked(ev)) {
            // A cancel ends any drag without telling the dispatcher.
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                break;
            case MotionEvent.ACTION_DOWN:
                dragStartY = ev.getY();
                lastX = ev.getX();
                lastY = ev.getY();
                if(gestureHandler != null)
                    gestureHandler.handleTouchEvent(ev);
                else
                    break;
                break;
            case MotionEvent.ACTION_UP:
                // A finished drag must not count as a tap, so only the press dimming is undone.
                if(isDragging){
                    isDragging = false;
                    if(gestureHandler != null)
                        gestureHandler.restoreAlpha();
                    else
                        break;
                }else{
                    if(gestureHandler != null)
                        gestureHandler.handleTouchEvent(ev);
                    else
                        break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                final float x = ev.getX();
                final float y = ev.getY();
                final float dx = Math.abs(x - lastX);
                final float dy = Math.abs(y - lastY);
                float yDiff = y - dragStartY;

                // A drag starts once vertical motion outweighs horizontal motion and the finger
                // has moved past touchSlop from dragStartY. For example, with a slop of 16, moving
                // from y 100 to y 120 with dx 2 and dy 20 starts a drag.
                if(!isDragging && dy > dx && Math.abs(yDiff) > touchSlop){
                    isDragging = true;
                    yDiff = 0;
                    dragStartY = y;
                }
                yDiff = Math.max(yDiff, 0);
                lastX = x;
                lastY = y;
        }
        return super.onTouchEvent(ev);
    }
}
