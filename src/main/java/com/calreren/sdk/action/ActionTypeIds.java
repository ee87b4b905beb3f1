/*
 * Maps the action names found in JSON to the integer ids that Action.create switches on. NAMES
 * starts empty, and typeOf returns NULLTYPE for every name until populate has filled it. Keys are
 * matched exactly as HashMap keys. Some names differ from their constants: "set_variable" maps to
 * SET_VAR, "cocos2d" to COCOS2DX, and "update_image_natural_size" to REBIND_ATTRIBUTE.
 */
package com.calreren.sdk.action;

import java.util.HashMap;
import java.util.Map;

public final class ActionTypeIds
{
    /**
     * Shared static map filled only by populate; calling populate again re-puts the same pairs and
     * adds no entries.
     */
    private static Map<String, Integer> NAMES = new HashMap<String, Integer>();

    /**
     * Null or empty names, and names absent from the map, give NULLTYPE. For example, "logout"
     * gives 10, while "Logout" gives 0 because keys are looked up exactly.
     */
    public static int typeOf(String name) {
        Integer value = null;
        if (com.calreren.sdk.media.StringUtils.isNotEmpty(name)) {
            value = NAMES.get(name);
        }
        return (value != null) ? value.intValue() : NULLTYPE;
    }

    /**
     * Also the default type of every Action and the value that Action.reset restores.
     */
    public static final int NULLTYPE = 0;

    public static final int REPLACE_ROOT_SCENE = 1;
    public static final int REPLACE_PARENT_SCENE = 2;
    public static final int REPLACE_INCLUDE = 3;
    public static final int REPLACE_REPLICATOR = 4;
    public static final int NAVIGATE_BACK = 5;
    public static final int REFRESH_SCENE = 6;
    public static final int REFRESH_VARIABLE = 7;
    public static final int SET_VAR = 8;
    public static final int SET_LAYER_PROPERTY = 9;
    public static final int LOGOUT = 10;
    public static final int MARK_CONTENT_READ = 11;
    public static final int SUBMIT_FORM = 12;
    public static final int TRIGGER_SUBMIT = 13;
    public static final int SHOW_SERVER_SPINNER = 14;
    public static final int SHOW_SERVER_ERROR_MESSAGE = 15;
    public static final int SHOW_SERVER_MESSAGE = 16;
    public static final int QS_HTTP = 17;
    public static final int QS_TEL = 18;
    public static final int QS_EMAIL = 19;
    public static final int QS_SMS = 20;
    public static final int FACEBOOK_CONNECT = 21;
    public static final int SHARE = 22;
    public static final int TRAY_TOGGLE = 23;
    public static final int TRAY_CLOSE = 24;
    public static final int TRAY_CHANGE = 25;
    public static final int PROMPT_FOR_SERVICES = 26;
    public static final int INVOKE_HANDLER = 27;
    public static final int EXPANDO = 28;
    public static final int ANIMATE = 29;
    public static final int ADJUST_BOUNDS = 30;
    public static final int ADJUST_UI = 31;
    public static final int REBIND_ATTRIBUTE = 32;
    /**
     * This is an action id and is distinct from AdjustUiAction.RESIZE_TEXT (13), which is an
     * operation code inside that action.
     */
    public static final int RESIZE_TEXT = 33;
    public static final int QR_SCAN = 34;
    public static final int CARD_SCAN = 35;
    public static final int UNITY = 36;
    public static final int COCOS2DX = 37;
    public static final int VOICE = 38;
    public static final int FINGERPRINT = 39;
    public static final int PAUSE_CALREREN = 40;
    public static final int SELECT_ITEM = 41;
    public static final int PICK_DATE = 42;
    /**
     * The run of ids jumps from 42 to 50; ids only need to be distinct, because they serve as
     * switch cases and map values.
     */
    public static final int CHANGE_PROPERTY = 50;

    // ----------------------------------

    public static void populate() {

        NAMES.put("replace_root_scene", REPLACE_ROOT_SCENE);
        NAMES.put("replace_parent_scene", REPLACE_PARENT_SCENE);
        NAMES.put("replace_include", REPLACE_INCLUDE);
        NAMES.put("replace_replicator", REPLACE_REPLICATOR);
        NAMES.put("navigate_back", NAVIGATE_BACK);
        NAMES.put("refresh_scene", REFRESH_SCENE);
        NAMES.put("refresh_variable", REFRESH_VARIABLE);
        NAMES.put("set_variable", SET_VAR);
        NAMES.put("set_layer_property", SET_LAYER_PROPERTY);
        NAMES.put("logout", LOGOUT);
        NAMES.put("mark_content_read", MARK_CONTENT_READ);
        NAMES.put("submit_form", SUBMIT_FORM);
        NAMES.put("trigger_submit", TRIGGER_SUBMIT);
        NAMES.put("show_spinner", SHOW_SERVER_SPINNER);
        NAMES.put("show_error_message", SHOW_SERVER_ERROR_MESSAGE);
        NAMES.put("show_message", SHOW_SERVER_MESSAGE);
        NAMES.put("http", QS_HTTP);
        NAMES.put("tel", QS_TEL);
        NAMES.put("email", QS_EMAIL);
        NAMES.put("sms", QS_SMS);
        NAMES.put("facebook_connect", FACEBOOK_CONNECT);
        NAMES.put("share", SHARE);
        NAMES.put("toggle_tray", TRAY_TOGGLE);
        NAMES.put("close_tray", TRAY_CLOSE);
        NAMES.put("change_tray", TRAY_CHANGE);
        NAMES.put("prompt_for_services", PROMPT_FOR_SERVICES);
        NAMES.put("invoke_handler", INVOKE_HANDLER);
        NAMES.put("expando", EXPANDO);
        NAMES.put("animate", ANIMATE);
        NAMES.put("adjust_bounds", ADJUST_BOUNDS);
        NAMES.put("adjust_ui", ADJUST_UI);
        // Action.create has no case for this id or for RESIZE_TEXT, ADJUST_BOUNDS, ADJUST_UI,
        // UNITY or REPLACE_REPLICATOR, so create returns null for those names.
        NAMES.put("update_image_natural_size", REBIND_ATTRIBUTE);
        NAMES.put("update_text_size", RESIZE_TEXT);
        NAMES.put("qr_scan", QR_SCAN);
        NAMES.put("card_scan", CARD_SCAN);
        NAMES.put("unity", UNITY);
        NAMES.put("cocos2d", COCOS2DX);
        NAMES.put("voice", VOICE);
        NAMES.put("fingerprint", FINGERPRINT);
        NAMES.put("pause_calreren", PAUSE_CALREREN);
        NAMES.put("select_item", SELECT_ITEM);
        NAMES.put("pick_date", PICK_DATE);
        NAMES.put("change_property", CHANGE_PROPERTY);
    }
}
