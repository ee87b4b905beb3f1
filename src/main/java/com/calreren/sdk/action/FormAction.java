/*
 * Action built from a JSON argument list whose first item selects its type; its text, delay and
 * extra values are held as PropertyValue objects and evaluated only when read. On execute, type 12
 * submits the scene's form, types 15 and 16 show the text as a message, either at once with the
 * extra value or after a delay, and type 14 opens the text as a URL. Every path ends by reporting
 * the action finished to the ActionQueue.
 */
package com.calreren.sdk.action;

import org.json.simple.JSONArray;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.scene.Form;
import com.calreren.sdk.scene.FormComponent;
import com.calreren.sdk.style.PropertyValue;

public class FormAction
    extends Action
{
    static
    {
        FormAction.class.getSimpleName();
    }

    public FormAction()
    {
        super();
    }

    private PropertyValue textInput;
    private PropertyValue extraInput;
    private PropertyValue delayInput;

    /**
     * Argument positions: 0 gives the type, 1 the text with its quotes removed, 2 the delay in
     * seconds and 3 the extra text; trailing items may be left out.
     */
    public static FormAction create2(Component theScene,
                                     JSONArray theArgs)
    {
        FormAction ret = new FormAction();
        ret.setScene(theScene);
        ret.type = ActionTypeIds.typeOf(ExpressionValues.getStringAt(theArgs, 0));

        String theMessage = null;
        int numArgs = theArgs.size();
        if(numArgs > 1)
        {
            theMessage = StringUtils.unquote(ExpressionValues.getStringAt(theArgs, 1));
        }
         // The text input is always created, holding null when fewer than two arguments were
         // given, so setValue still has a value to update.
         ret.textInput = PropertyValue.ofCoerced(theScene, 6, theMessage, theMessage, 0);
        if(numArgs > 2)
        {
            Object rawTitle = theArgs.get(2);
            // Argument 2 becomes the delay input that getDelayMillis reads.
            ret.delayInput = PropertyValue.ofCoerced(theScene, 3, rawTitle, rawTitle, 0);
        }
        if(numArgs > 3)
        {
            Object rawExtra = theArgs.get(3);
            ret.extraInput = PropertyValue.ofCoerced(theScene, 6, rawExtra, rawExtra, 0);
        }
        return ret;
    }

    @Override
    public final void execute()
    {
        switch(type)
        {
            case 12:
            {
                Component scene = this.scene;
                // Only a FormComponent scene can submit; its form is looked up through getSession
                // by form id, and when no form is found nothing happens.
                if(scene != null && scene instanceof FormComponent)
                {
                    FormComponent formComponent = (FormComponent)scene;
                    Form form = CalrerenCore.getInstance().settings.getSession(formComponent.getFormId(),
                                                                                  false);
                    if(form != null)
                    {
                        form.validateAndSubmit(formComponent);
                    }
                }
                break;
            }
            case 15:
            {
                String message = getText();
                // A missing or empty text shows nothing.
                if(StringUtils.isNotEmpty(message))
                {
                    String extra = getExtra();
                    long autoHideMillis = getDelayMillis();
                    // Without a usable delay the message shows at once with the extra text; with a
                    // positive delay showMessageDelayed is used, which takes no extra text.
                    if(autoHideMillis <= 0)
                    {
                        CalrerenCore.getInstance().getActivity().
                            showMessage(message, extra);
                    }
                    else
                    {
                        CalrerenCore.getInstance().getActivity().
                            showMessageDelayed(message, autoHideMillis);
                    }
                }
                break;
            }
            // Type 16 runs the same steps as type 15.
            case 16:
            {
                String message = getText();
                if(StringUtils.isNotEmpty(message))
                {
                    String extra = getExtra();
                    long delayMillis = getDelayMillis();
                    if(delayMillis <= 0)
                    {
                        CalrerenCore.getInstance().getActivity().
                            showMessage(message, extra);
                    }
                    else
                    {
                        CalrerenCore.getInstance().getActivity().
                            showMessageDelayed(message, delayMillis);
                    }
                }
                break;
            }
            case 14:
            {
                // The text is passed on even when it is null.
                CalrerenCore.getInstance().getActivity().
                    navigateToUrl(getText());
                break;
            }
        }
        // Unknown types also reach this point, so the queue still advances.
        ActionQueue.getInstance().finishAction(this);
    }

    private long getDelayMillis()
    {
        // -1 marks that there is no delay; execute treats any value at or below zero as immediate.
        long delayMillis = -1;
        if(delayInput != null)
        {
            double delay = CommonUtils.toDouble(delayInput.getValueLazily());
            if(Helpers.isSet(delay))
            {
                // Seconds become milliseconds, truncated: 2.5 gives 2500, while 0.0004 gives 0,
                // which execute then shows at once.
                delayMillis = (long)(1000 * delay);
            }
        }
        return delayMillis;
    }

    private String getExtra()
    {
        String extra = null;
        if(extraInput != null)
        {
            extra = CommonUtils.toStringValue(extraInput.getValueLazily());
        }
        return extra;
    }

    /**
     * Replaces the text value; after reset, when textInput is null, the call does nothing.
     */
    public final void setValue(String theValue)
    {
        if(textInput != null)
        {
            textInput.setString(theValue);
        }
    }

    @Override
    public final boolean isSameAs(Action theOther)
    {
        boolean result = (theOther instanceof FormAction);
        if(result)
        {
            FormAction otherAction = (FormAction)theOther;
            // Only base fields are compared, so two form actions with different texts can still
            // match.
            result = super.isSameAs(otherAction);
        }
        return result;
    }

    @Override
    public final void reset()
    {
        // Each input is cleared before it is dropped, and nothing happens once the action is done.
        if(!done)
        {
            if(textInput != null)
            {
                textInput.clear();
                textInput = null;
            }
            if(extraInput != null)
            {
                extraInput.clear();
                extraInput = null;
            }
            if(delayInput != null)
            {
                delayInput.clear();
                delayInput = null;
            }
            super.reset();
        }
    }

    @Override
    public final String describe()
    {
        // Example: text "Hi", delay 2 and extra "x" give "FORM>Hi>2000>x"; a delay input that
        // yields no number adds ">-1".
        String result = "";
        if(textInput != null)
        {
            String message = getText();
            if(message != null)
            {
                result = ">" + message;
            }
        }
        if(delayInput != null)
        {
            result = result + ">" +  getDelayMillis();
        }
        if(extraInput != null)
        {
            String extra = getExtra();
            if(extra != null)
            {
                result = result + ">" + extra;
            }
        }
        return "FORM" + result;
    }

    @Override
    public final Action copy()
    {
        FormAction ret = new FormAction();
        copyInto(this, ret);
        // Inputs are copied only when present, so copying a reset action leaves the copy's inputs
        // null.
        if(textInput != null)
        {
            ret.textInput = textInput.copy();
        }
        if(extraInput != null)
        {
            ret.extraInput = extraInput.copy();
        }
        if(delayInput != null)
        {
            ret.delayInput = delayInput.copy();
        }
        return ret;
    }

    public final String getText()
    {
        String result = null;
        if(textInput != null)
        {
            // Evaluates the text input on each call and converts the result with toStringValue;
            // the result is null when there is no input.
            result = CommonUtils.toStringValue(textInput.getValueLazily());
        }
        return result;
    }

    public String toString()
    {
        return super.toString();
   }
}
