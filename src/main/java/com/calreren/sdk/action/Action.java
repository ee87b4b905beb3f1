/*
 * Base type for queued actions, plus a factory that turns a JSON argument array into a concrete
 * action. create reads the action name at index 0 and maps it to an id through
 * ActionTypeIds.typeOf. It then either passes the whole array to a subclass's own parser or builds
 * the subclass inline, setting its type and usually its scene. Every action shares type, subtype,
 * scene with its cached name, a flag, done, and a creation time. Subclasses supply describe, copy
 * and execute.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.style.PropertyValue;

import org.json.simple.JSONArray;

public abstract class Action
{
    static { Action.class.getSimpleName(); }

    /**
     * The Component the action belongs to. Set it through setScene so that name is refreshed with
     * it.
     */
    Component scene = null;
    /**
     * Copy of the scene's name, taken only when setScene runs; reset clears scene but leaves this
     * field as it was.
     */
    private String name = null;

    // Type of Action
    int type = ActionTypeIds.NULLTYPE;
    /**
     * Stays 0 unless setSubtype or copyInto writes it.
     */
    int subtype = 0;

    /**
     * Written only by setFlag and copyInto in this code.
     */
    private boolean flag = false;

    // Default is false so action can be executed
    boolean done = false;

    // System time when Action was created
    long startTime = System.currentTimeMillis();

    /**
     * Returns null for a null array, and also for an unknown name or an id with no case below,
     * such as replace_replicator, adjust_bounds, adjust_ui or unity. ActionTypeIds.populate must
     * have run first, or typeOf yields NULLTYPE for every name.
     */
    public static Action create(Component scene, JSONArray args) {
        if (args == null) { return null; }
        Action action = null;

        String name = ExpressionValues.getStringAt(args, 0);
        // Example: ["navigate_back"] gives id 5, which shares a case with the three replace ids,
        // so NavigateAction.create receives the array.
        switch (ActionTypeIds.typeOf(name)) {
        case ActionTypeIds.REPLACE_ROOT_SCENE:
        case ActionTypeIds.REPLACE_PARENT_SCENE:
        case ActionTypeIds.REPLACE_INCLUDE:
        case ActionTypeIds.NAVIGATE_BACK: {
            action = NavigateAction.create(scene, args);
        } break;
        case ActionTypeIds.REFRESH_SCENE: {
            action = RefreshSceneAction.create(scene, args);
        } break;
        case ActionTypeIds.REFRESH_VARIABLE: {
            action = RefreshVariableAction.create(scene, args);
        } break;
        case ActionTypeIds.SET_VAR:
        {
            action = SetVariableAction.parse(scene, args);
        } break;
        case ActionTypeIds.SET_LAYER_PROPERTY:
        {
            action = SetLayerPropertyAction.parse(scene, args);
        } break;
        case ActionTypeIds.LOGOUT:
        {
            action = LogoutAction.create(scene, args);
        } break;
        case ActionTypeIds.MARK_CONTENT_READ:
        {
            action = MarkContentReadAction.create(scene, args);
        } break;
        case ActionTypeIds.SUBMIT_FORM:
        case ActionTypeIds.SHOW_SERVER_SPINNER:
        case ActionTypeIds.SHOW_SERVER_ERROR_MESSAGE:
        case ActionTypeIds.SHOW_SERVER_MESSAGE:
        {
            action = FormAction.create2(scene, args);
        } break;
        case ActionTypeIds.TRIGGER_SUBMIT:
        {
            action = TriggerSubmitAction.parse(scene, args);
        } break;
        case ActionTypeIds.QS_HTTP:
        case ActionTypeIds.QS_TEL:
        case ActionTypeIds.QS_EMAIL:
        case ActionTypeIds.QS_SMS:
        {
            action = ExternalTriggerAction.fromArgs(scene, args);
        } break;
        case ActionTypeIds.FACEBOOK_CONNECT:
        {
            // setScene is not called here, so getScene and getName stay null for this action; the
            // same holds for FingerprintAction below.
            FacebookAuth fbAction = new FacebookAuth();
            fbAction.type = ActionTypeIds.FACEBOOK_CONNECT;
            action = fbAction;
        } break;
        case ActionTypeIds.SHARE:
        {
            action = ShareAction.parse(scene, args);
        } break;
        case ActionTypeIds.TRAY_TOGGLE:
        case ActionTypeIds.TRAY_CLOSE:
        {
            action = TrayPanelAction.parse(scene, args);
        } break;
        case ActionTypeIds.TRAY_CHANGE:
        {
            ChangeTrayAction trayAction = new ChangeTrayAction();
            trayAction.type = ActionTypeIds.TRAY_CHANGE;
            trayAction.setScene(scene);

            // Index 1 holds tId and index 2 holds cId; a missing entry becomes a null raw string.
            // For example, ["change_tray","t1"] gives tId from "t1" and cId from null, both with a
            // null fallback.
            int len = args.size();
            String rawtId = len > 1 ? ExpressionValues.getStringAt(args, 1) : null;
                    trayAction.tId = PropertyValue.ofCoerced(scene, 6, rawtId, null, 0);
                String rawcId = len > 2 ? ExpressionValues.getStringAt(args, 2) : null;
                trayAction.cId = PropertyValue.ofCoerced(scene, 6, rawcId, null, 0);
            action = trayAction;
        } break;
        case ActionTypeIds.PROMPT_FOR_SERVICES:
        {
            action = PromptForServicesAction.create(scene, args);
        } break;
        case ActionTypeIds.INVOKE_HANDLER:
        {
            action = InvokeAction.create3(scene, args);
        } break;
        case ActionTypeIds.EXPANDO:
        {
            action = ExpandoAction.fromArgs(scene, args);
        } break;
        case ActionTypeIds.ANIMATE:
        {
            action = AnimateAction.fromArgs(scene, args);
        } break;
        case ActionTypeIds.QR_SCAN:
          {
          action = QrScanAction.create(scene, args);
          } break;
        case ActionTypeIds.CARD_SCAN:
          {
          action = CardScanAction.fromArgs(scene, args);
          } break;
        case ActionTypeIds.COCOS2DX:
        {
            Cocos2dxAction cocos = new Cocos2dxAction();
            cocos.type = ActionTypeIds.COCOS2DX;
            cocos.setScene(scene);
            action = cocos;
        } break;
        case ActionTypeIds.VOICE:
        {
            VoiceAction voice = new VoiceAction();
            voice.type = ActionTypeIds.VOICE;
            voice.setScene(scene);
            action = voice;
        } break;
        case ActionTypeIds.FINGERPRINT:
        {
            FingerprintAction fp = new FingerprintAction();
            fp.type = ActionTypeIds.FINGERPRINT;
            action = fp;
        } break;
        case ActionTypeIds.PAUSE_CALREREN:
        {
            PauseAction pause = new PauseAction();
            pause.type = ActionTypeIds.PAUSE_CALREREN;
            pause.setScene(scene);
            action = pause;
        } break;
        case ActionTypeIds.SELECT_ITEM:
        {
            action = ListPickerAction.create(scene, args);
        } break;
        case ActionTypeIds.PICK_DATE:
        {
            action = DatePickerAction.fromArgs(scene, args);
        } break;
        case ActionTypeIds.CHANGE_PROPERTY:
        {
            ChangePropertyAction change = new ChangePropertyAction();
            change.type = ActionTypeIds.CHANGE_PROPERTY;
            change.setScene(scene);
            action = change;
        } break;
        default: {
        } break;
        }
        return action;
    }

    /**
     * Copies the base fields only, and does nothing when source is null; dest must be non-null
     * otherwise. startTime is not copied, so a copy's elapsed time counts from its own
     * construction. name is recomputed through setScene.
     */
    public static void copyInto(Action source, Action dest) {
        if (source != null) {
            dest.type = source.type;
            dest.subtype = source.subtype;
            dest.setScene(source.scene);
            dest.flag = source.flag;
            dest.done = source.done;
        }
    }

    // ----------------------------------

    public final void setSubtype(int newSubtype) {
        subtype = newSubtype;
    }

    public final void setScene(Component scene) {
        this.scene = scene;
        this.name = this.scene != null ? this.scene.getName() : null;
    }

    public final void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * Two actions match when type and subtype are equal and their scenes are equal per
     * Helpers.objectEquals; flag, done and name are ignored.
     */
    public boolean isSameAs(Action other) {
        return (other != null)
            && (type == other.type) && (subtype == other.subtype)
            && (Helpers.objectEquals(scene, other.scene));
    }

    /**
     * Sets done, which makes the subclass resets guarded by !done skip any later call. It also
     * restores NULLTYPE and drops the scene reference.
     */
    public void reset() {
        done = true;
        type = ActionTypeIds.NULLTYPE;
        scene = null;
    }

    public abstract String describe();

    public abstract Action copy();

    public abstract void execute();

    // ----------------------------------

    public final Component getScene() {
        return scene;
    }

    public final String getName() {
        return name;
    }

    public final int getType() {
        return type;
    }

    public final int getSubtype() {
        return subtype;
    }

    public final boolean isDone() {
        return done;
    }

    /**
     * Milliseconds since construction divided by 1000.0f; for example, 1500 ms gives 1.5.
     */
    public final double getElapsedSeconds() {
        return (System.currentTimeMillis() - startTime) / 1000.0f;
    }
}
