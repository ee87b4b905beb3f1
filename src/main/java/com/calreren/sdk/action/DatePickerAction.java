/*
 * Runs a date-and-time pick as one queued action. fromArgs fixes the argument expressions, and
 * execute resolves the target and property and opens the dialog on the UI thread. The dialog then
 * calls back either onDateTimeSelected or onCancel. The resolved component and property name wait
 * in fields between execute and the callback, so the write goes to what execute saw. Once the
 * dialog is shown, only the callbacks finish the action, and the property write then runs as a
 * separate queued action.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.expression.ExpressionResolver;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.SharedDateFormat;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.style.PropertyValue;
import com.calreren.sdk.ui.view.DateTimePickerDialog;
import com.calreren.sdk.ui.view.PickerCallback;

import java.util.Calendar;
import java.util.Date;

import org.json.simple.JSONArray;

/**
 * Shows the date and time picker preset to the date held in a target's property, and writes the
 * chosen date back into that property through a queued SetLayerPropertyAction. Arguments 1 to 3 are
 * target (default "^this"), property name (default "text") and a message shown above the picker.
 */
public final class DatePickerAction extends Action implements PickerCallback
{
    private PropertyValue target;
    private PropertyValue property;
    private PropertyValue message;

    /**
     * Resolved in execute and read again by onDateTimeSelected, so the callback relies on execute
     * having run first.
     */
    private Component targetComponent;
    private String propertyName;

    public static DatePickerAction fromArgs(Component scene, JSONArray args)
    {
        DatePickerAction action = new DatePickerAction();
        action.type = ActionTypeIds.PICK_DATE;
        action.setScene(scene);
        int size = args.size();
        String targetStr = (size > 1) ? ExpressionValues.getStringAt(args, 1) : null;
        // A missing or null argument 1 falls back to "^this". For the property name, the default
        // "text" is handed to ofCoerced instead, and the message has no default.
        action.target = PropertyValue.ofExpression(scene, 1, (targetStr != null) ? targetStr : "^this", 0);
        action.property = PropertyValue.ofCoerced(scene, 6, size > 2 ? ExpressionValues.getStringAt(args, 2) : null, "text", 0);
        action.message = PropertyValue.ofCoerced(scene, 6, size > 3 ? ExpressionValues.getStringAt(args, 3) : null, null, 0);
        return action;
    }

    @Override
    public final void execute()
    {
        targetComponent = (target != null) ? CommonUtils.asSdkObject(target.getValueLazily()) : null;
        propertyName = (property != null) ? CommonUtils.toStringValue(property.getValueLazily()) : null;
        // A done action, an unresolved target or a null property name ends at once without a
        // dialog, so the queue is not left waiting.
        if (done || targetComponent == null || propertyName == null) {
            ActionQueue.finishAction(this);
            return;
        }
        // A property that holds no date text starts the picker at the current time.
        Object[] resolved = ExpressionResolver.readAttribute(targetComponent, propertyName);
        // Element 1 of the array is the value handed to toDate; a null array also leads to the
        // current time.
        Date current = CommonUtils.toDate(resolved != null ? resolved[1] : null);
        final Date initial = (current != null) ? current : new Date();
        // Resolved here on the calling thread, so the Runnable only captures final values.
        final String text = (message != null) ? CommonUtils.toStringValue(message.getValueLazily()) : null;

        // The dialog must be built on the UI thread; the action finishes from the callback.
        CalrerenCore.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DateTimePickerDialog dialog = new DateTimePickerDialog(CalrerenCore.getInstance().getActivity(), initial, text, DatePickerAction.this);
                // Neither back nor an outside touch closes the dialog, so the action can only end
                // through one of the two callbacks.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    @Override
    public final void onDateTimeSelected(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute)
    {
        // clear() zeroes the seconds and milliseconds, which set() leaves untouched. monthOfYear
        // goes to Calendar unchanged, so it must be zero-based, e.g. 0 for January.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, monthOfYear, dayOfMonth, hourOfDay, minute);
        // The date is written in the text form that DateUtil.toDate reads back.
        String value = new SharedDateFormat().format(calendar.getTime());
        // The property is written through the queue rather than directly, so the write runs as an
        // action of its own.
        ActionQueue.getInstance().submit(SetLayerPropertyAction.create(scene, targetComponent, propertyName, value));
        ActionQueue.finishAction(this);
    }

    @Override
    public final void onCancel()
    {
        ActionQueue.finishAction(this);
    }

    @Override
    public final boolean isSameAs(Action other)
    {
        // Two pick actions match when all three argument values match and the base Action fields
        // match too.
        return (other instanceof DatePickerAction)
            && Helpers.objectEquals(target, ((DatePickerAction)other).target)
            && Helpers.objectEquals(property, ((DatePickerAction)other).property)
            && Helpers.objectEquals(message, ((DatePickerAction)other).message)
            && super.isSameAs(other);
    }

    @Override
    public final void reset()
    {
        // A done action keeps its values; otherwise each argument is cleared and dropped before
        // the base reset.
        if (!done) {
            if (target != null) {
                target.clear();
                target = null;
            }
            if (property != null) {
                property.clear();
                property = null;
            }
            if (message != null) {
                message.clear();
                message = null;
            }
            super.reset();
        }
    }

    @Override
    public final String describe()
    {
        return "PICK_DATE";
    }

    @Override
    public final Action copy()
    {
        // The copy takes the argument values through PropertyValue.copyOf. targetComponent and
        // propertyName stay unset until the copy's own execute resolves them.
        DatePickerAction action = new DatePickerAction();
        Action.copyInto(this, action);
        action.target = PropertyValue.copyOf(target);
        action.property = PropertyValue.copyOf(property);
        action.message = PropertyValue.copyOf(message);
        return action;
    }
}
