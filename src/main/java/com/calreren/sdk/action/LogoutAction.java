/*
 * Logs the user out. create stores title, message, redirect and transition arguments. execute logs
 * the reason, optionally redirects, clears the session key, user name, cached variables, unread
 * counts and the player-id flag, then finishes itself. When the settings report a position for
 * this action, it also queues a NavigateAction, after finishing, built from the current scene's
 * key and a key made of the resolved title and message. PropertyValue.globalDisabled is raised
 * during the clearing only in that navigating case and is lowered after finishAction.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.cache.VarCache;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.usb.AppState;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.scene.SceneState;
import com.calreren.sdk.style.CompositeKey;
import com.calreren.sdk.style.TransitionAnimations;
import com.calreren.sdk.style.PropertyValue;

import org.json.simple.JSONArray;

public final class LogoutAction extends Action
{
    /**
     * Transition type parsed from argument 3; it stays 0 when that argument is absent and is
     * passed on to the navigation.
     */
    private int mode;
    private PropertyValue titleSource;
    private PropertyValue messageSource;
    private PropertyValue redirectTarget;
    /**
     * Optional text that execute logs in place of the default; set through setReason, and not
     * copied by copy.
     */
    private String reason;

    public static LogoutAction create(Component scene, JSONArray args)
    {
        LogoutAction action = new LogoutAction();
        action.type = 10;
        action.setScene(scene);
        int size;
        if (args != null)
        {
            size = args.size();
        }
        else
        {
            size = -1;
        }

        String title;
        if (size > 1)
        {
            Object element = ExpressionValues.getElement(args, 1);
            if (element != null)
            {
                // An Integer argument becomes its decimal text, e.g. 5 becomes "5"; anything else
                // goes through the generic string conversion, and a missing or null argument gives
                // null.
                if (element instanceof Integer)
                {
                    title = ((Integer) element).toString();
                }
                else
                {
                    title = CommonUtils.toStringValue(element);
                }
            }
            else
            {
                title = null;
            }
        }
        else
        {
            title = null;
        }

        // The property is built even when title is null; the same happens for message and
        // redirect.
        action.titleSource = PropertyValue.ofCoerced(scene, 6, title, title, 0);

        String message;
        if (size > 2)
        {
            Object element = ExpressionValues.getElement(args, 2);
            if (element != null)
            {
                if (element instanceof Integer)
                {
                    message = ((Integer) element).toString();
                }
                else
                {
                    message = CommonUtils.toStringValue(element);
                }
            }
            else
            {
                message = null;
            }
        }
        else
        {
            message = null;
        }

        action.messageSource = PropertyValue.ofCoerced(scene, 6, message, message, 0);
        if (size > 3)
        {
            action.mode = TransitionAnimations.parseTransitionType(ExpressionValues.getStringAt(args, 3));
        }

        // The redirect defaults to the empty string, which execute treats as no redirect.
        String redirect = "";
        if (size > 4)
        {
            redirect = CommonUtils.toStringValue(ExpressionValues.getElement(args, 4));
        }

        action.redirectTarget = PropertyValue.ofCoerced(scene, 6, redirect, redirect, 0);
        return action;
    }

    @Override
    public final void execute()
    {
        String noMessage = null;
        CompositeKey targetKey = null;
        ReportManager.getInstance().logInfoSimple(LogCategory.LOGOUT, this.reason != null ? this.reason : "logging out");

        String redirect;
        if (this.redirectTarget != null)
        {
            redirect = CommonUtils.toStringValue(this.redirectTarget.getValueLazily());
        }
        else
        {
            redirect = "";
        }

        // Only a non-empty redirect is followed, and this happens before any session data is
        // cleared.
        if (StringUtils.isNotEmpty(redirect))
        {
            CalrerenCore.getInstance().getActivity().redirectTo(redirect, -1L);
        }

        // the settings decide whether a navigation follows the logout
        boolean navigate = CalrerenCore.getInstance().settings.hasPositionFor(this);
        // Raised for the clearing sequence only when navigating; it is set back to false after
        // finishAction in every case.
        PropertyValue.globalDisabled = navigate;
        AppSettings.getInstance().clearSessionKey();
        AppSettings.getInstance().clearUserName(null);
        // The cache clear receives the opposite of navigate, so its flag is true only when no
        // navigation follows.
        VarCache.getInstance().clearAll(!navigate);

        CalrerenCore.getInstance().settings.resetUnreadCounts();
        AppState.getInstance().resetPlayerIdWritten();
        if (navigate)
        {
            String title = this.titleSource != null ? CommonUtils.toStringValue(this.titleSource.getValueLazily()) : null;
            String message = this.messageSource != null ? CommonUtils.toStringValue(this.messageSource.getValueLazily()) : noMessage;
            // Title and message are resolved before the action finishes and are combined into the
            // target key for the navigation.
            targetKey = CompositeKey.of(title, message);
        }

        // The scene is kept in a local before finishAction; the navigation is built afterwards, so
        // it is submitted as a separate action once this one is finished.
        Component scene = this.scene;
        ActionQueue.getInstance();
        ActionQueue.finishAction(this);
        PropertyValue.globalDisabled = false;
        if (navigate)
        {
            SceneState state = CalrerenCore.getInstance().getActivity().getCurrentScene();
            // The current key is taken from the scene shown at the moment the navigation is
            // created.
            CompositeKey currentKey = CompositeKey.of(state.getId(), state.getContentKey());
            NavigateAction navigateAction = NavigateAction.create(1, this.subtype, currentKey, targetKey, this.mode, scene);
            ActionQueue.getInstance().submit(navigateAction);
        }
    }

    public final void setReason(String reason)
    {
        this.reason = reason;
    }

    @Override
    public final boolean isSameAs(Action other)
    {
        boolean result = false;
        if(other != null && other instanceof LogoutAction){
            LogoutAction action = (LogoutAction) other;
            // The reason text is not compared, so two logouts that differ only in reason count as
            // the same.
            if(mode == action.mode){
                if(Helpers.objectEquals(titleSource, action.titleSource) && (Helpers.objectEquals(messageSource, action.messageSource)) && (Helpers.objectEquals(redirectTarget, action.redirectTarget)) && super.isSameAs(action))
                    result = true;
            }
        }

        return result;
    }

    @Override
    public final void reset()
    {
        if (!done)
        {
            if (titleSource != null)
            {
                titleSource.clear();
                titleSource = null;
            }

            if (messageSource != null)
            {
                messageSource.clear();
                messageSource = null;
            }

            if (redirectTarget != null)
            {
                redirectTarget.clear();
                redirectTarget = null;
            }

            super.reset();
        }
    }

    @Override
    public final String describe()
    {
        return "LOGOUT>";
    }

    @Override
    public final Action copy()
    {
        LogoutAction action = new LogoutAction();
        Action.copyInto(this, action);
        action.titleSource = PropertyValue.copyOf(titleSource);
        action.messageSource = PropertyValue.copyOf(messageSource);
        action.redirectTarget = PropertyValue.copyOf(redirectTarget);
        action.mode = this.mode;
        return action;
    }

    /**
     * Returns the unresolved property rather than text, unlike the picker's getter of the same
     * name.
     */
    public final PropertyValue getTitleSource()
    {
        return titleSource;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
