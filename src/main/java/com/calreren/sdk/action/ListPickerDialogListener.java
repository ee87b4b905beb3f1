/*
 * Receives the picker dialog's outcome for the ListPickerAction reached through the show task.
 * onSelect maps the chosen index to a value and a label and submits up to two
 * SetLayerPropertyAction writes. Both callbacks finish the owning action as their last step.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.ui.view.SpinnerDialogCallback;

final class ListPickerDialogListener implements SpinnerDialogCallback
{
    private ListPickerShowTask task;

    ListPickerDialogListener(ListPickerShowTask task)
    {
        this.task = task;
    }

    @Override
    public final void onCancel()
    {
        ActionQueue.getInstance();
        ActionQueue.finishAction(this.task.owner);
    }

    @Override
    public final void onSelect(int index)
    {
        // The index comes from the dialog built on owner.labels, and values has the same length,
        // so both lookups use it.
        String value = this.task.owner.values.get(index);
        String propertyName = null;
        Component target = null;

        if (this.task.owner.valueTarget != null)
        {
            target = CommonUtils.asSdkObject(this.task.owner.valueTarget.getValueLazily());
        }

        if (this.task.owner.valueName != null)
        {
            propertyName = CommonUtils.toStringValue(this.task.owner.valueName.getValueLazily());
        }

        // A write is queued only when both the target component and the property name resolve,
        // otherwise this half is skipped; the value is submitted before the label.
        if (target != null && propertyName != null)
        {
            ActionQueue.getInstance().submit(SetLayerPropertyAction.create(this.task.owner.scene, target, propertyName, value));
        }

        String label = this.task.owner.labels.get(index);
        // Target and name are reset so that the label lookup does not reuse the value's resolved
        // target.
        propertyName = null;
        target = null;

        if (this.task.owner.labelTarget != null)
        {
            target = CommonUtils.asSdkObject(this.task.owner.labelTarget.getValueLazily());
        }

        if (this.task.owner.labelName != null)
        {
            propertyName = CommonUtils.toStringValue(this.task.owner.labelName.getValueLazily());
        }

        if (target != null && propertyName != null)
        {
            ActionQueue queue = ActionQueue.getInstance();
            Action action = SetLayerPropertyAction.create(this.task.owner.scene, target, propertyName, label);
            queue.submit(action);
        }

        // Finishing comes after both submissions, so the writes are already queued when the picker
        // action ends.
        ActionQueue.getInstance();
        ActionQueue.finishAction(this.task.owner);
    }
}
