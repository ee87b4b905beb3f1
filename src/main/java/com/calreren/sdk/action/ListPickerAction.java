/*
 * Turns a scripted argument array into a list-picker action. create stores each argument as a
 * PropertyValue. execute resolves the items into the parallel values and labels lists, looks up
 * the current selection and hands a ListPickerShowTask to the UI thread. The dialog's
 * ListPickerDialogListener later reads values, labels and the target properties back through the
 * task's owner field, submits the chosen value and label as SetLayerPropertyAction writes, and
 * finishes the action. When no item resolves, execute finishes the action at once and shows no
 * dialog.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.expression.ExpressionResolver;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.style.PropertyValue;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;

public class ListPickerAction extends Action
{
    private PropertyValue itemsSource;
    private PropertyValue selectionSource;
    private PropertyValue selectionKey;

    PropertyValue labelTarget;
    PropertyValue labelName;

    PropertyValue valueTarget;
    PropertyValue valueName;

    private PropertyValue titleSource;

    /**
     * Filled by execute from the items list; index i of values pairs with index i of labels, and
     * the picker dialog reports indexes into both.
     */
    List<String> values;

    /**
     * Display texts shown in the dialog, always the same length as values.
     */
    List<String> labels;

    static
    {
        ListPickerAction.class.getSimpleName();
    }

    /**
     * Arguments are read from index 1 upward, each only when the array is long enough; a null
     * array gives size -1, so every property stays null. Example: a four-element array sets items,
     * selection source and selection key, and leaves the label, value and title properties null.
     */
    public static ListPickerAction create(Component scene, JSONArray args)
    {
        int size;
        ListPickerAction action = new ListPickerAction();
        action.type = 41;
        action.setScene(scene);
        if (args != null)
        {
            size = args.size();
        }
        else
        {
            size = -1;
        }
        if (size > 1)
        {
            Object items = ExpressionValues.getElement(args, 1);
            action.itemsSource = PropertyValue.ofCoerced(scene, 5, items, items, 0);
        }
        if (size > 2)
        {
            // The selection source falls back to "^this" and its key to "text"; the label target
            // and name use the same pair of fallbacks, while value target, value name and title
            // have none.
            action.selectionSource = PropertyValue.ofCoerced(scene, 1, ExpressionValues.getStringAt(args, 2), "^this", 0);
        }
        if (size > 3)
        {
            action.selectionKey = PropertyValue.ofCoerced(scene, 6, ExpressionValues.getStringAt(args, 3), "text", 0);
        }
        if (size > 4)
        {
            action.labelTarget = PropertyValue.ofCoerced(scene, 1, ExpressionValues.getStringAt(args, 4), "^this", 0);
        }
        if (size > 5)
        {
            action.labelName = PropertyValue.ofCoerced(scene, 6, ExpressionValues.getStringAt(args, 5), "text", 0);
        }
        if (size > 6)
        {
            action.valueTarget = PropertyValue.ofCoerced(scene, 1, ExpressionValues.getStringAt(args, 6), null, 0);
        }
        if (size > 7)
        {
            action.valueName = PropertyValue.ofCoerced(scene, 6, ExpressionValues.getStringAt(args, 7), null, 0);
        }
        if (size > 8)
        {
            action.titleSource = PropertyValue.ofCoerced(scene, 6, ExpressionValues.getStringAt(args, 8), null, 0);
        }
        return action;
    }

    @Override
    public final void execute()
    {

        Object selected = null;
        // New lists are made on every run so that a repeated execute does not append to earlier
        // items.
        values = new ArrayList<>();
        labels = new ArrayList<>();
        JSONArray items = null;

        if(itemsSource != null)
            items = CommonUtils.toParsedObject(itemsSource.getValueLazily());

        if(items != null){
            int size = items.size();
            for(int i = 0; i < size; i++){
                Object item = items.get(i);

                if(item != null){
                    // Each item is parsed as an array: zero elements add an empty pair, one
                    // element serves as both value and label, two give value then label, and
                    // longer arrays add nothing. Example: [["us","United States"],["fr"]] yields
                    // values [us, fr] and labels [United States, fr].
                    JSONArray entry = CommonUtils.toParsedObject(item);

                    if(entry != null){
                        int entrySize = entry.size();
                        if(entrySize == 0){
                            values.add("");
                            labels.add("");
                        } else if(entrySize == 1) {
                            String text = CommonUtils.toStringValue(entry.get(0));
                            if(text == null)
                                text = "";
                            values.add(text);
                            labels.add(text);
                        } else if(entrySize == 2){
                            String value = CommonUtils.toStringValue(entry.get(0));
                            if(value == null)
                                value = "";
                            String label = CommonUtils.toStringValue(entry.get(1));
                            if(label == null)
                                label = "";

                            values.add(value);
                            labels.add(label);
                        }

                    } else {
                        // An item that does not parse to an array still counts when it is a plain
                        // String; other non-array items are skipped.
                        if(item instanceof String){
                            values.add((String)item);
                            labels.add((String)item);
                        }
                    }
                }
            }
        }
        if(values.size() > 0) {
            Component selectionScene = null;
            if(selectionSource != null){
                selectionScene = CommonUtils.asSdkObject(selectionSource.getValueLazily());
            }

            if(selectionScene != null){
                String key = selectionKey == null ? null : CommonUtils.toStringValue(selectionKey.getValueLazily());
                // The attribute named by the selection key is read from the selection component,
                // and element 1 of the result is taken as the current value.
                Object[] resolved = ExpressionResolver.readAttribute(selectionScene, key);
                if(resolved != null){
                    selected = resolved[1];
                }
            }

            String selectedText = CommonUtils.toStringValue(selected);
            // indexOf returns the first value equal to the selection, or -1 when nothing matches
            // or no selection resolved; e.g. values [a, b] with selection "b" give 1, which the
            // dialog preselects.
            int selectedIndex = selectedText != null ? values.indexOf(selectedText) : -1;

            ListPickerShowTask task;
            // The task holds this action so that the listener can finish it when the user chooses
            // or cancels.
            task = new ListPickerShowTask(this, selectedIndex);

            //Runs on UI Thread
            CalrerenCore.getInstance().runOnUiThread(task);
        } else {
            // With an empty list no dialog exists to call back, so the action is finished here
            // directly.
            ActionQueue.getInstance();
            ActionQueue.finishAction(this);
        }

    }

    @Override
    public final boolean isSameAs(Action other)
    {
        boolean result = false;

        if (other != null && other instanceof ListPickerAction)
        {
            ListPickerAction action = (ListPickerAction) other;
            // Equality covers the eight properties and the base state; values and labels are not
            // compared because execute rebuilds them.
            if (Helpers.objectEquals(this.itemsSource, action.itemsSource) && Helpers.objectEquals(this.selectionSource, action.selectionSource) && Helpers.objectEquals(this.selectionKey, action.selectionKey) && Helpers.objectEquals(this.labelTarget, action.labelTarget) && Helpers.objectEquals(this.labelName, action.labelName) && Helpers.objectEquals(this.valueTarget, action.valueTarget) && Helpers.objectEquals(this.valueName, action.valueName) && Helpers.objectEquals(this.titleSource, action.titleSource) && super.isSameAs(action))
            {
                result = true;
            }
        }

        return result;
    }

    @Override
    public final void reset()
    {
        // Clearing happens only while the action is not done; each property is cleared before its
        // reference is dropped, and the base class resets last.
        if (!done)
        {
            if (itemsSource != null)
            {
                itemsSource.clear();
                itemsSource = null;
            }

            if (selectionSource != null)
            {
                selectionSource.clear();
                selectionSource = null;
            }

            if (selectionKey != null)
            {
                selectionKey.clear();
                selectionKey = null;
            }

            if (labelTarget != null)
            {
                labelTarget.clear();
                labelTarget = null;
            }

            if (labelName != null)
            {
                labelName.clear();
                labelName = null;
            }

            if (valueTarget != null)
            {
                valueTarget.clear();
                valueTarget = null;
            }

            if (valueName != null)
            {
                valueName.clear();
                valueName = null;
            }

            if (titleSource != null)
            {
                titleSource.clear();
                titleSource = null;
            }

            super.reset();
        }
    }

    @Override
    public final String describe()
    {
        return "LIST_PICKER";
    }

    @Override
    public final Action copy()
    {
        ListPickerAction action = new ListPickerAction();
        // Base fields go through copyInto; values and labels are left unset because execute fills
        // them.
        Action.copyInto(this, action);
        action.itemsSource = PropertyValue.copyOf(this.itemsSource);
        action.selectionSource = PropertyValue.copyOf(this.selectionSource);
        action.selectionKey = PropertyValue.copyOf(this.selectionKey);
        action.labelTarget = PropertyValue.copyOf(this.labelTarget);
        action.labelName = PropertyValue.copyOf(this.labelName);
        action.valueTarget = PropertyValue.copyOf(this.valueTarget);
        action.valueName = PropertyValue.copyOf(this.valueName);
        action.titleSource = PropertyValue.copyOf(this.titleSource);
        return action;
    }

    /**
     * Resolves the title property to text on each call; a null result, as when no title argument
     * was given, makes the show task request a window feature instead of setting a title.
     */
    public final String getTitleSource()
    {
        return this.titleSource == null ? null : CommonUtils.toStringValue(this.titleSource.getValueLazily());
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
