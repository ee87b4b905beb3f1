/*
 * Action that applies one UI update to a target component's view, selected by an operation code
 * and an optional int value. The create overloads set the type to ADJUST_UI but never set the base
 * scene. execute first checks that the target is live and has a content source with content, then
 * casts that source to a View and switches on the operation. Some operations call the content
 * object directly. Others act only when the view is one specific class, and do nothing for any
 * other view.
 */
package com.calreren.sdk.action;

import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.ui.view.ArcProgressView;
import com.calreren.sdk.ui.view.ContentSource;
import com.calreren.sdk.ui.view.JGOWebView;
import com.calreren.sdk.ui.view.RoundedGradientView;
import com.calreren.sdk.ui.view.ScrollContainer;
import com.calreren.sdk.ui.view.StyledTextView;
import com.calreren.sdk.ui.view.SwipeableScrollView;
import com.calreren.sdk.ui.view.ValidatedEditText;
import com.calreren.sdk.ui.view.ZoomableImageView;

public class AdjustUiAction extends Action
{
    static { AdjustUiAction.class.getSimpleName(); }

    /**
     * Selectors for execute's switch; read the case bodies rather than the names. For example,
     * START_LOAD calls applyText and UPDATE_TEXT calls applyAlpha.
     */
    public static final int RELOAD = 0;
    public static final int START_LOAD = 1;
    public static final int LOAD_FINISHED = 2;
    public static final int LOAD_FAILED = 3;
    public static final int LOAD_TEXT = 4;
    public static final int LOAD_ERROR_TEXT = 5;
    public static final int DISPLAY_TEXT = 6;
    public static final int DISPLAY_ERROR_TEXT = 7;
    public static final int UPDATE_BG = 8;
    public static final int APPLY_CHANGE = 9;
    public static final int REFRESH_HEIGHT = 10;
    public static final int UPDATE_TEXT = 11;
    public static final int SCROLL = 12;
    public static final int RESIZE_TEXT = 13;
    public static final int REFRESH_VARIABLE = 14;
    public static final int LOAD_ERROR = 15;

    /**
     * Chooses the case in execute.
     */
    private int operation;
    /**
     * Passed to the view for LOAD_TEXT, DISPLAY_TEXT, DISPLAY_ERROR_TEXT, APPLY_CHANGE and
     * RESIZE_TEXT; the other operations ignore it.
     */
    private int value;
    /**
     * The component whose view is adjusted. It is held apart from the base scene field, which
     * these factories leave null.
     */
    private Component target;

    // ----------------------------------

    public static AdjustUiAction create(Component target, int newOperation) {
        // The two-argument form fixes value at 0.
        AdjustUiAction action = new AdjustUiAction();
        action.type = ActionTypeIds.ADJUST_UI;
        action.target = target;
        action.operation = newOperation;
        action.value = 0;
        return action;
    }

    public static AdjustUiAction create(Component target, int newOperation, int newValue) {
        AdjustUiAction action = new AdjustUiAction();
        action.type = ActionTypeIds.ADJUST_UI;
        action.target = target;
        action.operation = newOperation;
        action.value = newValue;
        return action;
    }

    // ----------------------------------

    @Override
    public final void execute() {
        // Skips the update if the action is already done, has no target, or the target has been
        // destroyed.
        if (!done && (target != null) && (!target.isDestroyed()))
        {
            ContentSource source = target.getContentSource();
            if ((source != null) && (source.getContent() != null))
            {
                // The cast requires the content source to be a View, and throws ClassCastException
                // otherwise.
                View view = (View) source;
                // Read for every operation but used only by REFRESH_HEIGHT.
                FrameLayout.LayoutParams fl = target.getLayoutParams();
                switch(operation)
                {
                // Only ArcProgressView reacts; any other view is left unchanged.
                case AdjustUiAction.RELOAD:
                    if (view instanceof ArcProgressView) {
                        ((ArcProgressView) view).updateArc();
                    } break;
                case AdjustUiAction.START_LOAD:
                    source.getContent().applyText();
                    break;
                case AdjustUiAction.LOAD_FINISHED:
                    source.getContent().refreshAnimator();
                    break;
                case AdjustUiAction.LOAD_FAILED:
                    source.getContent().applyTextColor();
                    break;
                case AdjustUiAction.LOAD_TEXT:
                    // The same value goes to handleAction for styled text and to applyStyle for an
                    // edit field.
                    if (view instanceof StyledTextView) {
                        ((StyledTextView) view).handleAction(value);
                    }
                    else if (view instanceof ValidatedEditText) {
                        ((ValidatedEditText) view).applyStyle(value);
                    } break;
                case AdjustUiAction.LOAD_ERROR_TEXT:
                    if (view instanceof ValidatedEditText) {
                        ((ValidatedEditText) view).syncText();
                    } break;
                case AdjustUiAction.DISPLAY_TEXT:
                    if (view instanceof ValidatedEditText) {
                        ((ValidatedEditText) view).applyProperty(value);
                    } break;
                case AdjustUiAction.DISPLAY_ERROR_TEXT:
                    if (view instanceof ValidatedEditText) {
                        ((ValidatedEditText) view).onValidationChanged(value);
                    } break;
                case AdjustUiAction.UPDATE_BG:
                    if (view instanceof RoundedGradientView) {
                        ((RoundedGradientView) view).updateBackground();
                    } break;
                case AdjustUiAction.APPLY_CHANGE:
                    if (view instanceof ZoomableImageView) {
                        ((ZoomableImageView) view).applyChange(value);
                    } break;
                // Layout params are applied first so refreshAnimator redraws the background at the new
                // size.
                case AdjustUiAction.REFRESH_HEIGHT:
                    source.getContent().updateLayout(fl);
                    source.getContent().refreshAnimator();
                    break;
                case AdjustUiAction.UPDATE_TEXT:
                    source.getContent().applyAlpha();
                    break;
                case AdjustUiAction.SCROLL:
                    // scrollX and scrollY (105, 106) move the scrollers that wrap the view.
                    for (ViewParent p = view.getParent(); (p instanceof ScrollContainer) || (p instanceof SwipeableScrollView); p = p.getParent()) {
                        ((View) p).scrollTo(CommonUtils.toInt(target.getComponentProperty(105)[1]), CommonUtils.toInt(target.getComponentProperty(106)[1]));
                    } break;
                case AdjustUiAction.RESIZE_TEXT:
                    if (view instanceof StyledTextView) {
                        ((StyledTextView) view).handleUpdate(value);
                    } break;
                case AdjustUiAction.REFRESH_VARIABLE:
                    if (source.getContent() != null) {
                        source.getContent().applyVisibility();
                    } break;
                case AdjustUiAction.LOAD_ERROR:
                    if (view instanceof JGOWebView) {
                        ((JGOWebView) view).loadContent();
                    } break;
                default:
                    break;
                } // switch (operation)
            }
        }
    }

    // ----------------------------------

    @Override
    public final boolean isSameAs(Action other) {
        // Compares operation, value and target identity only; it does not call super, so type,
        // subtype and scene are not compared.
        return (other != null) && (other instanceof AdjustUiAction) &&
               (operation == ((AdjustUiAction)other).operation) &&
               (value == ((AdjustUiAction)other).value) &&
               (target == ((AdjustUiAction)other).target);
    }

    @Override
    public final void reset() {
        // Runs once, because super.reset sets done and a second call is skipped.
        if (!done) {
            target = null;
            super.reset();
        }
    }

    @Override
    public final String describe() {
        return "ADJUST_UI";
    }

    @Override
    public final Action copy() {
        // Shallow copy: the new action refers to the same target component.
        AdjustUiAction action = new AdjustUiAction();
        copyInto(this, action);

        action.target = target;
        action.operation = operation;
        action.value = value;
        return action;
    }

    @Override
    public String toString() {
        // Action does not override toString, so this returns Object's default form.
        String ret = super.toString();
        return ret;
    }
}
