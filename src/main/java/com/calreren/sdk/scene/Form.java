/*
 * Collects the fields of one form by field id, validates them and posts their values to the submit
 * endpoint, acting as its own network callback. FormField instances join and leave through
 * addField and removeField; validateAndSubmit then builds the form's four actions from a
 * FormComponent, checks each registered field, and either calls submit directly or shows
 * PinDialog, whose confirm button calls submit with the entered PIN. submit depends on
 * validateAndSubmit having run, because the actions that submit and the response callbacks queue
 * are stored there. onResponse reads the login flag from the extras map it receives.
 */
package com.calreren.sdk.scene;

import com.android.volley.VolleyError;
import com.calreren.sdk.action.Action;
import com.calreren.sdk.action.FormAction;
import com.calreren.sdk.cache.VarCache;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.fence.ApiClient;
import com.calreren.sdk.fence.ResponseListener;
import com.calreren.sdk.fence.SyncSequencer;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.location.beacon.BeaconFenceManager;
import com.calreren.sdk.location.fences.FenceManager;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.ui.view.ValidatedEditText;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Form implements ResponseListener {
    private final static String TAG = Form.class.getSimpleName();

    /**
     * Set by validateAndSubmit from the FormComponent's handlers: successAction from onError,
     * preSubmitAction from onSubmit, invalidAction from onFailure and finishAction from onSuccess;
     * each keeps its previous value when its handler produces no action.
     */
    private Action finishAction;
    private Action successAction;
    private Action preSubmitAction;
    private Action invalidAction;
    /**
     * Keyed by form field id, so a second field with the same id replaces the first.
     */
    private Map<String, FormField> fields = new HashMap<>();

    private String formId;

    /**
     * Handles a successful response: vars named in data.invalidates are refreshed in VarCache,
     * data.vars values are applied and marked as touched, the session key is stored, fence
     * managers are told of a login when the request was flagged as one, and finishAction is queued
     * last.
     */
    private void applyResponseData(JSONObject res, HashMap<String, String> extras) {
        JSONObject data = ExpressionValues.getMap(res, "data");
        if (data != null) {
            JSONArray invalidates = ExpressionValues.getList(data, "invalidates");
            if (invalidates != null) {
                int size = invalidates.size();
                for (int i = 0; i < size; i++) {
                    String varname = ExpressionValues.getStringAt(invalidates, i);
                    VarCache.getInstance().refresh(varname);
                }
            }
            JSONObject vars = ExpressionValues.getMap(data, "vars");
            VarCache.getInstance().applyValues(vars);
            VarCache.getInstance().touchRequested(vars);
        }

        // Stored even when the response omits session_key, passing on whatever getStringOrNull
        // returns.
        String sessionKey = ExpressionValues.getStringOrNull(res, "session_key");
        AppSettings.getInstance().setSessionKey(sessionKey);

        // The flag comes from the userData map built in submit, where it is kept out of the
        // request parameters.
        boolean isLoggingIn = Boolean.parseBoolean(extras.get("is_login_action"));
        if (isLoggingIn) {
            FenceManager.getInstance().onLogin();
            BeaconFenceManager.getInstance().onLogin();
            SyncSequencer.getInstance().markFencesDone();
        }
        if (finishAction != null) {
            ActionQueue.getInstance().submit(finishAction);
        }
    }

    public final void clearFields() {
        this.fields.clear();
    }

    /**
     * Logs the HTTP status code when the error carries a response, else the placeholder text, then
     * queues the action built from the component's onError handler.
     */
    @Override
    public final void onError(VolleyError error, Object extras) {
        CalrerenCore.getInstance().getActivity().clearPendingNavigate();
        String code = "no_error_reported";
        if (error != null && error.networkResponse != null) {
            com.android.volley.NetworkResponse response = error.networkResponse;
            code = Integer.valueOf(error.networkResponse.statusCode).toString();
        }
        ReportManager.getInstance().logError(LogCategory.DEBUG_FORM, "form submit failed > " + code);
        ActionQueue.getInstance().submit(this.successAction); // submit on error action
    }

    /**
     * Null fields and FormComponent instances are not stored; the submitting FormComponent adds
     * its own value inside submit instead.
     */
    final void addField(FormField field) {
        if ((field != null) && !(field instanceof FormComponent)) {
            String fieldId = field.getFormFieldId();
            this.fields.put(fieldId, field);
        }
    }

    /**
     * Rebuilds the actions from formComp before validating, so invalidAction here, and later
     * submit and the callbacks, use this component's handlers; each new action is scoped to
     * formComp through setScene.
     */
    public final void validateAndSubmit(FormComponent formComp) {
        Action tmp = Action.create(formComp, formComp.onError);
        if (tmp != null) {
            successAction = tmp;
            successAction.setScene(formComp);
        }
        tmp = Action.create(formComp, formComp.onSubmit);
        if (tmp != null) {
            preSubmitAction = tmp;
            preSubmitAction.setScene(formComp);
        }
        tmp = Action.create(formComp, formComp.onFailure);
        if (tmp != null) {
            invalidAction = tmp;
            invalidAction.setScene(formComp);
        }
        tmp = Action.create(formComp, formComp.onSuccess);
        if (tmp != null) {
            finishAction = tmp;
            finishAction.setScene(formComp);
        }

        boolean isValid = false;
        // An empty map counts as valid. A field fails if it is destroyed, or if its view is
        // attached and is a ValidatedEditText reporting invalid input; detached views and other
        // view types are not checked.
        if (this.fields != null) { // form is valid unless one field is destroyed or not valid
            isValid = true;
            for (Map.Entry<String, FormField> entry : fields.entrySet()) {
                FormField subEntry = entry.getValue();
                if (subEntry.isDestroyed || (subEntry.view != null && subEntry.isAttached() &&
                        subEntry.view instanceof ValidatedEditText &&
                        !((ValidatedEditText) subEntry.view).isValid())) {
                    isValid = false;
                    break;
                }
            }
        }

        if (!isValid) {
            ReportManager.getInstance().logError(LogCategory.DEBUG_FORM, formId + " is not valid");
            if (invalidAction != null) {
                ActionQueue.getInstance().submit(invalidAction);
            }
        } else { // form is valid; ask for a PIN first if one is required
            // A true default value on the component means a PIN is needed; the dialog is run on
            // the UI thread and submission waits for its OK button.
            if (formComp.getDefaultValue()) {
                CalrerenCore.getInstance().runOnUiThread(new PinDialog(this, formComp));
            } else {
                this.submit(formComp, null); // do form submission
            }
        }
    }

    /**
     * Queues preSubmitAction first, then sends every field value as one JSON string under
     * "fields", together with the form id and the PIN when one is given.
     */
    final void submit(FormComponent formComp, String PIN) { // perform form submission
        if (this.preSubmitAction != null) {
            ActionQueue.getInstance().submit(this.preSubmitAction);
        }

        String formId = this.formId;
        Map<String, FormField> fields = this.fields;
        Map<String, String> requestParams = new HashMap<>();
        Map<String, String> fieldValues = new HashMap<>();

        boolean isLoginAction = false;
        for (Map.Entry<String, FormField> entry : fields.entrySet()) {
            String key = entry.getKey();
            // Uses the live value, then the rollback value, then the default; a field with none of
            // these is sent as an empty string.
            String value = entry.getValue().getValueOrRollback();

            fieldValues.put(key, value != null ? value : "");

            // a field keyed "action" or valued "login" marks a login form
            if (Helpers.textEquals(key, "action", false) || Helpers.textEquals(value, "login", false)) {
                // For example fields {user: a, action: save} set the flag through the key alone.
                isLoginAction = true;
            }
        }

        // Intent parameters are merged after the fields, so one with the same key overwrites the
        // field value.
        HashMap<String, String> intentParams = CalrerenCore.getInstance().getActivity().copyIntentParams();
        if (intentParams != null && intentParams.size() > 0) {
            fieldValues.putAll(intentParams);
        }

        // The submitting component's own value goes in last and wins over both; it is skipped when
        // its id or value is null.
        if (formComp != null) {
            String formFieldId = formComp.getFormFieldId();
            String value = formComp.getValueOrRollback();
            if (formFieldId != null && value != null) {
                fieldValues.put(formFieldId, value);
            }
        }

        String paramFieldValues = JSONObject.toJSONString(fieldValues);
        requestParams.put("id", formId);
        requestParams.put("fields", paramFieldValues);
        requestParams.put("is_login_action", Boolean.toString(isLoginAction));
        if (StringUtils.isNotEmpty(PIN)) requestParams.put("PIN", PIN);

        // Log info prior to send the request
        String isLoginActionStr = requestParams.get("is_login_action");
        // The flag is taken back out so it is not sent with the request; it goes into userData,
        // which is handed to ApiClient along with this form as the listener.
        requestParams.remove("is_login_action");
        if (Boolean.parseBoolean(isLoginActionStr)) {
            ReportManager.getInstance().logInfoSimple(LogCategory.LOGIN, "logging in");
        }

        HashMap<String, String> userData = new HashMap<>();
        userData.put("is_login_action", isLoginActionStr);
        userData.put("formId", this.formId);
        String endPoint = VariableStore.apiUrl("submit");
        ApiClient.getInstance().requestWith(this, userData, TAG, endPoint, null, requestParams);
    }

    final void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * A failed submission is reported through successAction, the action built from onError: a
     * FormAction that already has text is queued unchanged; otherwise its value becomes the first
     * server error, or "Submit Error" when there is none, before it is queued. Without that action
     * the message is shown as activity info.
     */
    @Override
    public final void onResponse(JSONObject res, Object extras) {
        CalrerenCore.getInstance().getActivity().clearPendingNavigate();
        // extras is cast to HashMap and later read by applyResponseData for the login flag.
        HashMap extrasMap = (HashMap) extras;
        extrasMap.get("formId");

        String msg;
        boolean isSuccess = ExpressionValues.getBoolean(res, "success", false);
        ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_FORM, "form submit success: " + isSuccess);
        if (isSuccess) {
            applyResponseData(res, extrasMap);
        } else {
            msg = null;
            if (this.successAction != null && this.successAction instanceof FormAction) {
                msg = ((FormAction) this.successAction).getText();
            }
            if (StringUtils.isNotEmpty(msg)) {
                ActionQueue.getInstance().submit(this.successAction);
                return;
            }

            JSONObject data = ExpressionValues.getMap(res, "data");
            String error = "Submit Error";
            if (data != null) {
                JSONArray errors = ExpressionValues.getList(data, "errors");
                if (errors != null && errors.size() > 0) {
                    msg = ExpressionValues.getStringAt(errors, 0);
                }
            }
            if (msg == null) {
                msg = error;
            }
            if (this.successAction != null) {
                if (this.successAction instanceof FormAction) {
                    ((FormAction) this.successAction).setValue(msg);
                }
                ActionQueue.getInstance().submit(this.successAction);
            } else {
                CalrerenCore.getInstance().getActivity().showInfo(msg);
            }
        }
    }

    /**
     * Returns the removed field, or null for an empty or unknown id. Once the map is empty, even
     * after removing an id that was not present, the form's session is dropped from settings.
     */
    final FormField removeField(String fieldId) {
        FormField mResult = null;
        if (StringUtils.isNotEmpty(fieldId)) {
            mResult = this.fields.remove(fieldId); // removes mapping for given key
            if (this.fields.size() == 0) {
                CalrerenCore.getInstance().settings.removeSession(this.formId);
            }
        }
        return mResult;
    }

}
