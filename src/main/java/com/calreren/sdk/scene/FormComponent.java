/*
 * Builds a form element from its JSON description. FormField.create fills the shared fields, then
 * the onError, onFailure, onSubmit and onSuccess arrays are stored as read, and the requirePIN
 * flag becomes a PropertyValue under key 137. applyProperty and readProperty handle key 137 here
 * and pass every other key to the parent's setProperty and getProperty. destroy releases that
 * PropertyValue after the parent's teardown.
 */
package com.calreren.sdk.scene;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.style.PropertyValue;
import com.calreren.sdk.media.CommonUtils;

public class FormComponent extends FormField {
    private static final String TAG = FormComponent.class.getSimpleName();
    org.json.simple.JSONArray         onError;
    org.json.simple.JSONArray         onFailure;
    org.json.simple.JSONArray         onSubmit;
    org.json.simple.JSONArray         onSuccess;
    
    private PropertyValue requirePin;

    static FormComponent create(SceneState sceneState, boolean component3D, org.json.simple.JSONObject jsonObj) {
        FormComponent component = (FormComponent)FormField.create(new FormComponent(), sceneState, component3D, jsonObj);
        component.onError = ExpressionValues.getList(jsonObj, "onError");
        component.onFailure = ExpressionValues.getList(jsonObj, "onFailure");
        component.onSubmit = ExpressionValues.getList(jsonObj, "onSubmit");
        component.onSuccess = ExpressionValues.getList(jsonObj, "onSuccess");
        
        // Whatever CommonUtils.toBoolean makes of the requirePIN entry, including a missing one,
        // becomes the initial value; key 137 routes later updates back to this field.
        boolean b = CommonUtils.toBoolean(ExpressionValues.getValue(jsonObj, "requirePIN"));
        component.requirePin = PropertyValue.ofValue(component, 0, b, 137);
        
        return component;
    }

   final void applyProperty(int propKey, Object propObjValue) {
       if (isDestroyed)
           return;
       switch (propKey)
       {
           case 137:
               if (requirePin != null) {
                   requirePin.update(propObjValue);
               }
               break;
           default:
               super.setProperty(propKey, propObjValue);
               break;
       }
   }

   public final Object[] readProperty(int propKey)
   {
       if (isDestroyed)
           return null;
       // Key 137 is answered with the pair {137, flag}; any other key returns the parent's array
       // unchanged.
       if (propKey == 137)
           return new Object[] { 
               propKey, getDefaultValue() };
       return super.getProperty(propKey);
    }

    public final boolean getDefaultValue() {
        return requirePin != null && CommonUtils.toBoolean(requirePin.getValueLazily());
    }
   @Override
   public void destroy() {
       if (isDestroyed)
           return;
       super.destroy();
       if (requirePin != null) {
           requirePin.clear();
           requirePin = null;
       }
   }
}
