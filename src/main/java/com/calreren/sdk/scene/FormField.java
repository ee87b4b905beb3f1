/*
 * Keeps a component's form membership and value. The form id and form field id decide which Form
 * session the field is registered in, and the value falls back to a rollback value and then to a
 * default when unset. create and setProperty remove the field from its Form before changing an id
 * and add it back afterwards, and destroy removes it, so the Form's map follows the current ids.
 * Keys 120 to 124 map to the five properties for keyed reads and writes, and other keys go to
 * Component.
 */
package com.calreren.sdk.scene;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.style.PropertyValue;

import org.json.simple.JSONObject;

public class FormField extends Component {

    private final static String TAG = FormField.class.getSimpleName();

    /**
     * All five are null after destroy, and the getters then return null.
     */
    private PropertyValue defaultValueProperty;
    private PropertyValue formFieldIdProperty;
    private PropertyValue formIdProperty;
    private PropertyValue rollbackValueProperty;
    private PropertyValue valueProperty;

    /**
     * Sets the form id before the form field id, and each step uses the other id as it stands at
     * that moment. When field arrives without a form field id the first block cannot register, and
     * the second block registers under the new form id and new form field id. The value is not
     * read from props; it is created through ofValue with a null initial value under key 122 and
     * filled later by setValue or setProperty.
     */
    static FormField create(FormField field, SceneState state, boolean reset, JSONObject props) {
        FormField result = (FormField) Component.create(field, state, reset, props);

        PropertyValue formIdValue = PropertyValue.ofCoerced(result, 6, ExpressionValues.getValue(props, "formId"), null, 120);
        String newFormId;
        if (formIdValue != null) {
            newFormId = CommonUtils.toStringValue(formIdValue.getValueLazily());
        } else {
            newFormId = null;
        }
        String currentFormFieldId;
        if (result.formFieldIdProperty != null) {
            currentFormFieldId = CommonUtils.toStringValue(result.formFieldIdProperty.getValueLazily());
        } else {
            currentFormFieldId = null;
        }
        // field may already carry a form field id; any entry under that id in the new form's map
        // is removed, then this field is added there.
        if (StringUtils.isNotEmpty(newFormId) && StringUtils.isNotEmpty(currentFormFieldId)) {
            Form form = CalrerenCore.getInstance().settings.getSession(newFormId, true);
            if (form != null) {
                form.removeField(currentFormFieldId);
            }
        }
        result.formIdProperty = formIdValue;
        if (StringUtils.isNotEmpty(newFormId) && StringUtils.isNotEmpty(currentFormFieldId)) {
            Form form = CalrerenCore.getInstance().settings.getSession(newFormId, true);
            if (form != null) {
                form.addField(result);
            }
        }

        PropertyValue formFieldIdValue = PropertyValue.ofCoerced(result, 6, ExpressionValues.getValue(props, "formFieldId"), null, 121);
        String currentFormId;
        if (result.formIdProperty != null) {
            currentFormId = CommonUtils.toStringValue(result.formIdProperty.getValueLazily());
        } else {
            currentFormId = null;
        }
        String newFormFieldId;
        if (formFieldIdValue != null) {
            newFormFieldId = CommonUtils.toStringValue(formFieldIdValue.getValueLazily());
        } else {
            newFormFieldId = null;
        }
        // Same steps for the new form field id, now using the form id just stored.
        if (StringUtils.isNotEmpty(currentFormId) && StringUtils.isNotEmpty(newFormFieldId)) {
            Form form = CalrerenCore.getInstance().settings.getSession(currentFormId, true);
            if (form != null) {
                form.removeField(newFormFieldId);
            }
        }
        result.formFieldIdProperty = formFieldIdValue;
        if (StringUtils.isNotEmpty(currentFormId) && StringUtils.isNotEmpty(newFormFieldId)) {
            Form form = CalrerenCore.getInstance().settings.getSession(currentFormId, true);
            if (form != null) {
                form.addField(result);
            }
        }

        result.defaultValueProperty = PropertyValue.ofCoerced(result,6,ExpressionValues.getValue(props,"defaultValue"),null,123);
        result.rollbackValueProperty = PropertyValue.ofCoerced(result,6,ExpressionValues.getValue(props,"rollbackValue"),null,124);
        result.valueProperty = PropertyValue.ofValue(result,6,null,122);
        return result;
    }

    private String getDefaultValue() {
        String mResult;
        if (defaultValueProperty == null) {
            mResult = null;
        } else {
            mResult = CommonUtils.toStringValue(defaultValueProperty.getValueLazily());
        }
        return mResult;
    }

    public final String getFormFieldId() {
        String mResult;
        if (formFieldIdProperty == null) {
            mResult = null;
        } else {
            mResult = CommonUtils.toStringValue(formFieldIdProperty.getValueLazily());
        }
        return mResult;
    }

    public final String getFormId() {
        String mResult;
        if (formIdProperty == null) {
            mResult = null;
        } else {
            mResult = CommonUtils.toStringValue(formIdProperty.getValueLazily());
        }
        return mResult;
    }

    /**
     * Falls back to the default value when no rollback property exists or its value converts to
     * null.
     */
    private String getRollbackValue() {
        String mResult;
        if (rollbackValueProperty == null) {
            mResult = null;
        } else {
            mResult = CommonUtils.toStringValue(this.rollbackValueProperty.getValueLazily());
        }
        if(mResult==null) {
            mResult = getDefaultValue();
        }
        return mResult;
    }

    public final String getValue() {
        String mResult;
        if (valueProperty == null) {
            mResult = null;
        } else {
            mResult = CommonUtils.toStringValue(this.valueProperty.getValueLazily());
        }
        return mResult;
    }

    /**
     * The chain used by submit and by key 122: value, then rollback, then default; with value and
     * rollback unset and a default of "x", the result is "x".
     */
    public final String getValueOrRollback() {
        String mResult;
        if(this.valueProperty == null) {
            mResult =  null;
        } else {
            mResult = CommonUtils.toStringValue(this.valueProperty.getValueLazily());
        }
        if(mResult==null) {
            mResult = getRollbackValue();
        }
        return mResult;
    }

    /**
     * Needs both ids to be non-empty, like registerWithForm, so a field that could not register is
     * never looked up for removal.
     */
    private void unregisterFromForm() {
        String formId = getFormId();
        String formFieldId = getFormFieldId();
        if (StringUtils.isNotEmpty(formId) && StringUtils.isNotEmpty(formFieldId)) {
            Form form = CalrerenCore.getInstance().settings.getSession(formId, true);
            if (form != null) {
                form.removeField(formFieldId);
            }
        }
    }

    private void registerWithForm() {
        String formId = getFormId();
        String formFieldId = getFormFieldId();
        if (StringUtils.isNotEmpty(formId) && StringUtils.isNotEmpty(formFieldId)) {
            Form form = CalrerenCore.getInstance().settings.getSession(formId, true);
            if (form != null) {
                form.addField(this);
            }
        }
    }

    /**
     * Writes through setString rather than update, and does nothing when the value property is
     * missing, as after destroy.
     */
    public final void setValue(String value) {
        if(valueProperty!=null) {
            valueProperty.setString(value);
        }
    }

    /**
     * Key 122 reports the fallback chain rather than the raw value, so reading it back shows the
     * rollback or default while the value is unset.
     */
    final Object[] getProperty(int key) {
        Object[] result;
        if(isDestroyed) {
            result = null;
        } else {
            result = new Object[2];
            result[0] = key;
            switch (key) {
                case 120: {
                    result[1] = getFormId();
                    break;
                }
                case 121: {
                    result[1] = getFormFieldId();
                    break;
                }
                case 122: {
                    result[1] = getValueOrRollback();
                    break;
                }
                case 123: {
                    result[1] = getDefaultValue();
                    break;
                }
                case 124: {
                    result[1] = getRollbackValue();
                    break;
                }
                default: {
                    result = super.getComponentProperty(key);
                }
            }
        }
        return result;
    }

    final void setProperty(int key, Object value) {
        if(!isDestroyed) {
            switch(key) {
                case 120:
                {
                    // Unregistering must come before update so removeField receives the old id;
                    // registering afterwards uses the new one.
                    if(formIdProperty!=null) {
                        unregisterFromForm();
                        formIdProperty.update(value);
                        registerWithForm();
                    }
                    break;
                }
                case 121:
                {
                    if(formFieldIdProperty!=null) {
                        unregisterFromForm();
                        formFieldIdProperty.update(value);
                        registerWithForm();
                    }
                    break;
                }
                case 122:
                {
                    if(valueProperty!=null) {
                        valueProperty.update(value);
                    }
                    break;
                }
                case 123:
                {
                    if(defaultValueProperty!=null) {
                        defaultValueProperty.update(value);
                    }
                    break;
                }
                case 124:
                {
                    if(rollbackValueProperty!=null) {
                        rollbackValueProperty.update(value);
                    }
                    break;
                }
                default:
                {
                    super.setComponentProperty(key,value);
                }

            }
        }
    }

    /**
     * Leaves the Form before super.destroy and before the id properties are cleared, since both
     * ids are needed to find the entry; if this was the form's last field, the Form also drops its
     * session.
     */
    @Override
    public void destroy() {
        if(!isDestroyed) {
            if(formIdProperty!=null && formFieldIdProperty!=null) {
                String formId = CommonUtils.toStringValue(formIdProperty.getValueLazily());
                String formFieldId = CommonUtils.toStringValue(formFieldIdProperty.getValueLazily());
                if(StringUtils.isNotEmpty(formId) && StringUtils.isNotEmpty(formFieldId)) {
                    Form form = CalrerenCore.getInstance().settings.getSession(formId,true);
                    if(form!=null) {
                        form.removeField(formFieldId);
                    }
                }
            }
            super.destroy();
            if(formFieldIdProperty!=null) {
                formFieldIdProperty.clear();
                formFieldIdProperty = null;
            }
            if(formIdProperty!=null) {
                formIdProperty.clear();
                formIdProperty = null;
            }
            if(defaultValueProperty!=null) {
                defaultValueProperty.clear();
                defaultValueProperty = null;
            }
            if(rollbackValueProperty!=null) {
                rollbackValueProperty.clear();
                rollbackValueProperty = null;
            }
            if(valueProperty!=null) {
                valueProperty.clear();
                valueProperty = null;
            }
        }
    }

}
