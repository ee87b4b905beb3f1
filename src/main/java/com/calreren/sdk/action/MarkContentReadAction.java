/*
 * Marks a piece of content read or unread in the shared variable cache. create takes the flag from
 * argument 1 and the content id from argument 2. execute resolves the id to text, calls markRead
 * once, and finishes the action.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.cache.VarCache;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.style.PropertyValue;

import org.json.simple.JSONArray;

public final class MarkContentReadAction extends Action
{
    private boolean read;
    private PropertyValue contentId;

    public static MarkContentReadAction create(Component scene, JSONArray args)
    {
        MarkContentReadAction action = new MarkContentReadAction();
        action.type = 11;
        action.setScene(scene);
        int size = args.size();
        boolean read;
        // A missing flag argument means read, so a one-element array marks the content as read.
        if (size > 1)
        {
            Object element = ExpressionValues.getElement(args, 1);
            read = CommonUtils.toBoolean(element);
        }
        else
        {
            read = true;
        }

        action.read = read;
        Object id = null;
        if (size > 2)
        {
            id = ExpressionValues.getElement(args, 2);
        }

        // The id property is built even when no id argument exists, and it has no fallback value.
        action.contentId = PropertyValue.ofCoerced(scene, 6, id, null, 0);
        return action;
    }

    @Override
    public final void execute()
    {
        if (!this.done)
        {
            PropertyValue pv = this.contentId;
            // The id text stays empty when no id property is held.
            String stringVal = "";
            if (pv != null)
            {
                Object value = this.contentId.getValueLazily();
                stringVal = CommonUtils.toStringValue(value);
            }

            VarCache.getInstance().markRead(stringVal, this.read);
        }
        // The action is finished whether or not it was already done, while markRead runs only for
        // an action that is not done.
        ActionQueue.getInstance();
        ActionQueue.finishAction(this);
    }

    @Override
    public final boolean isSameAs(Action act)
    {
        boolean ret = false;
        if(act != null && act instanceof MarkContentReadAction){
            MarkContentReadAction action = (MarkContentReadAction)act;

            if(read == action.read
                    && Helpers.objectEquals(contentId, action.contentId)
                    && super.isSameAs(action)){
                ret = true;
            }
        }

        return ret;
    }

    @Override
    public final void reset()
    {
        if(!done){
            if(contentId != null){
                contentId.clear();
                contentId = null;
            }
            super.reset();
        }
    }

    @Override
    public final String describe()
    {
        // Example: read true and an id resolving to 42 give "MARK_CONTENT_READ>true,cId=42";
        // without an id property only the flag follows the marker.
        StringBuilder builder = new StringBuilder("MARK_CONTENT_READ>").append(read);
        PropertyValue id = contentId;
        String suffix = "";

        if(id != null)
            suffix = ",cId=" + contentId.getValueLazily();

        return builder.append(suffix).toString();
    }

    @Override
    public final Action copy()
    {
        MarkContentReadAction ma = new MarkContentReadAction();
        Action.copyInto(this, ma);
        ma.read = read;
        // Unlike the other actions, which use the copyOf helper, copy is called directly and only
        // for a non-null contentId, so the copy's field stays null otherwise.
        if(contentId != null)
            ma.contentId = contentId.copy();

        return ma;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
