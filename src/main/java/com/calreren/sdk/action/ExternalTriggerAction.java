/*
 * One class serves four external intents, chosen by the type that fromArgs reads from argument 0.
 * execute only schedules a StateRunnable on the UI thread. The package-level helpers take the
 * action and read its target through getTarget. Each helper passes a log category, an intent
 * action and a scheme to start. start prefixes the target where needed, logs and tracks it, and
 * launches the intent.
 */
package com.calreren.sdk.action;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.reporting.AnalyticsTracker;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.style.PropertyValue;

import org.json.simple.JSONArray;

/**
 * Hands a target to another app: http opens a URL, tel dials a number, email and sms compose a
 * message to an address or number. Argument 1 is the target; StateRunnable starts the intent on
 * the UI thread and finishes the action.
 */
public final class ExternalTriggerAction extends Action
{
    private PropertyValue target;

    public static ExternalTriggerAction fromArgs(Component scene, JSONArray args) {
        ExternalTriggerAction action = new ExternalTriggerAction();
        // The action type comes from argument 0 itself, whereas the other actions fix theirs in
        // fromArgs.
        action.type = ActionTypeIds.typeOf(ExpressionValues.getStringAt(args, 0));
        action.setScene(scene);
        // The unquoted text is given to ofCoerced as both the value and the default, so a missing
        // argument 1 leaves both null.
        String raw = (args.size() > 1) ? StringUtils.unquote(ExpressionValues.getStringAt(args, 1)) : null;
        action.target = PropertyValue.ofCoerced(scene, 6, raw, raw, 0);
        return action;
    }

    @Override
    public final void execute() {
        if (done) {
            ActionQueue.finishAction(this);
        } else {
            CalrerenCore.getInstance().runOnUiThread(new StateRunnable(this));
        }
    }

    static void openUrl(ExternalTriggerAction action) {
        start(LogCategory.HTTP, Intent.ACTION_VIEW, "", action.getTarget());
    }

    static void dial(ExternalTriggerAction action) {
        start(LogCategory.TEL, Intent.ACTION_DIAL, "tel:", action.getTarget());
    }

    static void sendEmail(ExternalTriggerAction action) {
        // SENDTO with a mailto: or smsto: URI asks for an app that composes a message to that
        // address or number.
        start(LogCategory.MAILTO, Intent.ACTION_SENDTO, "mailto:", action.getTarget());
    }

    static void sendSms(ExternalTriggerAction action) {
        start(LogCategory.SMS, Intent.ACTION_SENDTO, "smsto:", action.getTarget());
    }

    /**
     * An empty target starts nothing; a target that already carries the scheme is used as it is.
     */
    private static void start(LogCategory category, String intentAction, String scheme, String value) {
        if (!StringUtils.isNotEmpty(value)) {
            return;
        }
        // For example, dial with "12345" builds "tel:12345", while a target already written as
        // "tel:12345" is not prefixed twice.
        String uri = value.startsWith(scheme) ? value : scheme + value;
        // Both the log entry and the analytics event record the full URI, scheme included.
        ReportManager.getInstance().logInfoSimple(category, uri);
        AnalyticsTracker.getInstance().sendEvent("Application", category, uri);
        // A device with no app for the intent only logs the error; the exception does not reach
        // the caller.
        try {
            CalrerenCore.getInstance().startActivity(new Intent(intentAction, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            ReportManager.getInstance().logError(category, e.getMessage());
        }
    }

    @Override
    public final boolean isSameAs(Action other) {
        return (other instanceof ExternalTriggerAction)
            && Helpers.objectEquals(target, ((ExternalTriggerAction)other).target)
            && super.isSameAs(other);
    }

    @Override
    public final void reset() {
        if (!done) {
            if (target != null) {
                target.clear();
                target = null;
            }
            super.reset();
        }
    }

    @Override
    public final String describe() {
        // Resolves the target value again on each call through getTarget.
        return "EXTERNAL>" + type + "," + getTarget();
    }

    @Override
    public final Action copy() {
        ExternalTriggerAction action = new ExternalTriggerAction();
        copyInto(this, action);
        action.target = PropertyValue.copyOf(target);
        return action;
    }

    public final String getTarget() {
        // Resolved again on every call; null when there is no target value holder.
        return (target != null) ? CommonUtils.toStringValue(target.getValueLazily()) : null;
    }
}
