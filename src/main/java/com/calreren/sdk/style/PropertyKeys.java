/*
 * Maps property names to integer ids and classifies those ids. initNameIds fills a static
 * name-to-id map that getIdForName reads, so names resolve to 0 until it has been called.
 * getValueType sorts ids into the value-type codes 0, 3, 4 and 6, with 5 for every other id. The
 * is...Property methods test whether an id belongs to one family, such as padding, margin, border,
 * font or validators. Padding and RoundedCorners use the same ids and pass the value type 4 that
 * getValueType gives their side ids.
 */
package com.calreren.sdk.style;

import com.calreren.sdk.media.StringUtils;
import java.util.HashMap;
import java.util.Map;

public final class PropertyKeys {
    /**
     * Shared static map. It holds nothing until initNameIds runs, and a later put for the same
     * name overwrites the earlier one.
     */
    private static Map<String, Integer> idsByName = new HashMap<String, Integer>();

    /**
     * Looks up the value-type code of an id through fixed groups of case labels. Any id not listed
     * falls to the default 5, including the aggregates margin (84), padding (89), border (61) and
     * roundedCorners (71). Examples: paddingLeft (90) gives 4, opacity (52) gives 3, visible (53)
     * gives 0, bgColor (59) gives 6.
     */
    public static int getValueType(int id) {
        int result;

        switch (id) {
            // By the name map these ids are visible, pressConfirmation, requirePIN, markup,
            // endCapRounding and startCapRounding.
            case 53:
            case 54:
            case 137:
            case 160:
            case 174:
            case 177: {
                result = 0;
                break;
            }

            // Opacity, blur, lineHeight, letterSpacing, the two gradient opacities,
            // animateChanges, arc, radius, startAngle and thickness share code 3.
            case 52:
            case 60:
            case 161:
            case 162:
            case 168:
            case 170:
            case 171:
            case 172:
            case 175:
            case 176:
            case 178: {
                result = 3;
                break;
            }

            // The per-side box-model ids come first: offsets 80-83, margin sides 85-88, padding
            // sides 90-93, border sides 62-65 and corners 72-75. The aggregates are left out, so
            // they get 5.
            case 80:
            case 81:
            case 82:
            case 83:
            case 85:
            case 86:
            case 87:
            case 88:
            case 90:
            case 91:
            case 92:
            case 93:
            case 62:
            case 63:
            case 64:
            case 65:
            case 72:
            case 73:
            case 74:
            case 75:

            case 94: // innerWidth
            case 95: // innerHeight
            case 96: // outerWidth
            case 97: // outerHeight

            case 98: // extentX
            case 99: // extentY
            case 100: // maxChildExtentX
            case 101: // maxChildExtentY

            case 110: // fontSize
            // 153 is the id that name lookup gives for maxLength. The other maxLength id, 132, is
            // not listed anywhere, so it gets the default 5.
            case 153: // maxLength
            case 154: // textWidth
            case 155: // textHeight
            case 130: // editTextHeight
            case 105: // scrollX
            case 106: { // scrollY
                result = 4;
                break;
            }

            // Code 6 covers the press-confirmation texts, the foreground, background, border and
            // gradient colours, text, the font family, style, weight and variant, gradientAngle,
            // includeUrl and the form ids 120-124.
            case 55: // pressConfirmationMessage
            case 56: // pressConfirmationNoLabel
            case 57: // pressConfirmationYesLabel
            case 58: // fgColor
            case 59: // bgColor

            case 152: // text
            case 67: // borderColorLeft
            case 68: // borderColorRight
            case 69: // borderColorTop
            case 70: // borderColorBottom
            case 111: // fontFamily
            case 112: // fontStyle
            case 113: // fontWeight
            case 114: // fontVariant
            case 166: // gradientAngle
            case 167: // gradientStartColor
            case 169: // gradientEndColor
            case 165: // includeUrl
            case 173: // color
            case 120: // formId
            case 121: // formFieldId
            case 122: // currentValue
            case 123: // defaultValue
            case 124: { // rollbackValue
                result = 6;
                break;
            }

            default:
                result = 5;
                break;
        }

        return result;
    }

    /**
     * Returns 0 when StringUtils.isNotEmpty rejects the name, when the name is not in the map, and
     * for every name before initNameIds runs. initNameIds assigns no id 0, so 0 from here always
     * means not found.
     */
    public static int getIdForName(String name) {
        int id = 0;
        if (StringUtils.isNotEmpty(name)) {
            Integer temp = idsByName.get(name);
            id = temp == null ? 0 : temp;
        }
        return id;
    }

    /**
     * Running this again puts the same pairs in the same order, so the final map does not change.
     */
    public static void initNameIds() {
        idsByName.put("statusBarHeight", 1);
        idsByName.put("platform", 2);
        idsByName.put("isCalrerenPlayer", 5);
        idsByName.put("device_token", 3);
        idsByName.put("buildVersion", 4);
        idsByName.put("scalingFactor", 6);
        idsByName.put("isLandscape", 7);
        idsByName.put("isTablet", 8);
        idsByName.put("isWideMode", 9);
        idsByName.put("rootSceneId", 10);
        idsByName.put("homeSceneId", 11);
        idsByName.put("homeContentId", 12);
        idsByName.put("startSceneId", 13);
        idsByName.put("startContentId", 14);

        // These four names are put again with ids 80-83 further down. The later put replaces
        // these, so getIdForName("left") gives 80, not 15.
        idsByName.put("left", 15);
        idsByName.put("top", 16);
        idsByName.put("width", 17);
        idsByName.put("height", 18);

        idsByName.put("location_status", 19);
        idsByName.put("push_service_accepted", 20);
        idsByName.put("camera_service_accepted", 22);
        idsByName.put("location_service_accepted", 21);

        idsByName.put("scene_contentId", 31);
        idsByName.put("scene_isRendered", 33);
        idsByName.put("scene_instanceId", 32);
        idsByName.put("scene_templateId", 30);
        idsByName.put("scene_rootBox", 34);
        idsByName.put("scene_rootScene", 35);

        idsByName.put("var_lastValue", 40);
        idsByName.put("var_defaultValue", 41);
        idsByName.put("var_ttl", 42);

        idsByName.put("isRoot", 50);
        idsByName.put("isEnv", 51);

        idsByName.put("opacity", 52);
        idsByName.put("visible", 53);
        idsByName.put("pressConfirmation", 54);
        idsByName.put("pressConfirmationMessage", 55);
        idsByName.put("pressConfirmationNoLabel", 56);
        idsByName.put("pressConfirmationYesLabel", 57);
        idsByName.put("fgColor", 58);
        idsByName.put("bgColor", 59);
        idsByName.put("blur", 60);

        // Overwrite the left, top, width and height entries made above with the box-model ids that
        // isOffsetProperty and isBoxModelProperty test.
        idsByName.put("left", 80);
        idsByName.put("top", 81);
        idsByName.put("width", 82);
        idsByName.put("height", 83);
        idsByName.put("margin", 84);
        idsByName.put("marginLeft", 85);
        idsByName.put("marginTop", 86);
        idsByName.put("marginRight", 87);
        idsByName.put("marginBottom", 88);
        idsByName.put("padding", 89);
        idsByName.put("paddingLeft", 90);
        idsByName.put("paddingTop", 91);
        idsByName.put("paddingRight", 92);
        idsByName.put("paddingBottom", 93);

        idsByName.put("innerWidth", 94);
        idsByName.put("innerHeight", 95);
        idsByName.put("outerWidth", 96);
        idsByName.put("outerHeight", 97);

        idsByName.put("extentX", 98);
        idsByName.put("extentY", 99);
        idsByName.put("maxChildExtentX", 100);
        idsByName.put("maxChildExtentY", 101);

        // Border colour ids run left 67, right 68, top 69, bottom 70, unlike the border widths,
        // which run left, top, right, bottom (62-65).
        idsByName.put("border", 61);
        idsByName.put("borderLeft", 62);
        idsByName.put("borderTop", 63);
        idsByName.put("borderRight", 64);
        idsByName.put("borderBottom", 65);
        idsByName.put("borderColor", 66);
        idsByName.put("borderColorLeft", 67);
        idsByName.put("borderColorTop", 69);
        idsByName.put("borderColorRight", 68);
        idsByName.put("borderColorBottom", 70);

        // Corner ids run clockwise from top-left: 72 top-left, 73 top-right, 74 bottom-right, 75
        // bottom-left.
        idsByName.put("roundedCorners", 71);
        idsByName.put("roundedCornerTopLeft", 72);
        idsByName.put("roundedCornerTopRight", 73);
        idsByName.put("roundedCornerBottomRight", 74);
        idsByName.put("roundedCornerBottomLeft", 75);

        idsByName.put("include", 102);
        idsByName.put("includeContentId", 103);
        idsByName.put("included", 104);

        idsByName.put("scrollX", 105);
        idsByName.put("scrollY", 106);

        idsByName.put("fontSize", 110);
        idsByName.put("fontFamily", 111);
        idsByName.put("fontStyle", 112);
        idsByName.put("fontWeight", 113);
        idsByName.put("fontVariant", 114);

        idsByName.put("formId", 120);
        idsByName.put("formFieldId", 121);
        idsByName.put("currentValue", 122);
        idsByName.put("defaultValue", 123);
        idsByName.put("rollbackValue", 124);

        idsByName.put("password", 125);
        idsByName.put("placeholder", 126);
        idsByName.put("placeholderColor", 127);
        idsByName.put("keyboard", 128);
        idsByName.put("capitalization", 129);

        idsByName.put("editTextHeight", 130);
        idsByName.put("validators", 131);
        // This maxLength entry is overwritten by 153 later in this method, so lookup never returns
        // 132.
        idsByName.put("maxLength", 132);
        idsByName.put("minLength", 133);
        idsByName.put("allowedChars", 134);
        idsByName.put("minValue", 135);
        idsByName.put("maxValue", 136);
        idsByName.put("requirePIN", 137);

        idsByName.put("imgSrc", 138);
        idsByName.put("imgPosition", 139);
        idsByName.put("imgSize", 140);
        idsByName.put("imgRepeat", 141);
        idsByName.put("zoomable", 142);
        idsByName.put("naturalWidth", 143);
        idsByName.put("naturalHeight", 144);
        idsByName.put("naturalAspectRatio", 145);

        idsByName.put("prevSibling", 146);

        idsByName.put("replicantData", 147);
        idsByName.put("replicantIndex", 148);
        idsByName.put("replicationData", 149);
        idsByName.put("replicationLayout", 150);
        idsByName.put("replicationTemplate", 151);

        idsByName.put("text", 152);
        // Replaces the earlier "maxLength" to 132 mapping, so name lookup gives 153;
        // isValidatorProperty accepts both 132 and 153.
        idsByName.put("maxLength", 153);
        idsByName.put("markup", 160);
        idsByName.put("textWidth", 154);
        idsByName.put("textHeight", 155);
        idsByName.put("textIndent", 156);
        idsByName.put("textAlign", 157);
        idsByName.put("textTransform", 158);
        idsByName.put("textDecoration", 159);
        idsByName.put("lineHeight", 161);
        idsByName.put("letterSpacing", 162);

        idsByName.put("repeat", 163);
        idsByName.put("duration", 164);
        idsByName.put("includeUrl", 165);

        idsByName.put("gradientAngle", 166);
        idsByName.put("gradientStartColor", 167);
        idsByName.put("gradientStartOpacity", 168);
        idsByName.put("gradientEndColor", 169);
        idsByName.put("gradientEndOpacity", 170);

        idsByName.put("animateChanges", 171);
        idsByName.put("arc", 172);
        idsByName.put("color", 173);
        idsByName.put("endCapRounding", 174);
        idsByName.put("radius", 175);
        idsByName.put("startAngle", 176);
        idsByName.put("startCapRounding", 177);
        idsByName.put("thickness", 178);

        // pressable gets 183, the highest id in the map.
        idsByName.put("pressable", 183);
    }

    /**
     * True only for the size ids 94-101 (inner and outer width and height, extents and max child
     * extents); getValueType gives all of them 4.
     */
    public static boolean isSizeProperty(int id) {
        final boolean result;
        switch (id) {
            case 94: // innerWidth
            case 95: // innerHeight
            case 96: // outerWidth
            case 97: // outerHeight

            case 98: // extentX
            case 99: // extentY
            case 100: // maxChildExtentX
            case 101: // maxChildExtentY
            {
                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * True for the per-side ids of offsets, padding, margin, corners and border widths. It is
     * false for the aggregates margin (84), padding (89), roundedCorners (71) and border (61), and
     * for border colours; e.g. 90 gives true and 89 gives false.
     */
    public static boolean isBoxModelProperty(int id) {
        final boolean result;
        switch (id) {
            case 80: // left
            case 81: // top
            case 82: // width
            case 83: // height

            case 90: // paddingLeft
            case 91: // paddingTop
            case 92: // paddingRight
            case 93: // paddingBottom

            case 85: // marginLeft
            case 86: // marginTop
            case 87: // marginRight
            case 88: // marginBottom

            case 72: // roundedCornerTopLeft
            case 73: // roundedCornerTopRight
            case 74: // roundedCornerBottomRight
            case 75: // roundedCornerBottomLeft

            case 62: // borderLeft
            case 63: // borderTop
            case 64: // borderRight
            case 65: // borderBottom
            {
                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Only the box offsets 80-83; ids 15-18, which the same names pointed to before being
     * overwritten, are not included.
     */
    public static boolean isOffsetProperty(int id) {
        final boolean result;
        switch (id) {
            case 80: // left
            case 81: // top
            case 82: // width
            case 83: { // height
                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Unlike isBoxModelProperty, this includes the aggregate margin id 84 as well as the four
     * sides.
     */
    public static boolean isMarginProperty(int id) {
        final boolean result;
        switch (id) {
            case 84: // margin
            case 85: // marginLeft
            case 86: // marginTop
            case 87: // marginRight
            case 88: { // marginBottom
                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Includes the aggregate padding id 89, which Padding.setValue applies to all four sides.
     */
    public static boolean isPaddingProperty(int id) {
        final boolean result;
        switch (id) {
            case 89: // padding
            case 90: // paddingLeft
            case 91: // paddingTop
            case 92: // paddingRight
            case 93: { // paddingBottom
                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Includes the aggregate 71, which RoundedCorners.setValue applies to every corner.
     */
    public static boolean isRoundedCornerProperty(int id) {
        final boolean result;
        switch (id) {
            case 71: // roundedCorners
            case 72: // roundedCornerTopLeft
            case 73: // roundedCornerTopRight
            case 74: // roundedCornerBottomRight
            case 75: { // roundedCornerBottomLeft
                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Covers border widths and border colours plus both aggregates, 61 and 66, so it is wider than
     * the border part of isBoxModelProperty.
     */
    public static boolean isBorderProperty(int id) {
        final boolean result;
        switch (id) {
            case 61: // border
            case 62: // borderLeft
            case 63: // borderTop
            case 64: // borderRight
            case 65: // borderBottom
            case 66: // borderColor
            case 67: // borderColorLeft
            case 69: // borderColorTop
            case 68: // borderColorRight
            case 70: { // borderColorBottom
                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Only fontSize (110) has value type 4; the other four font ids have 6.
     */
    public static boolean isFontProperty(int id) {
        final boolean result;
        switch (id) {
            case 110: // fontSize
            case 111: // fontFamily
            case 112: // fontStyle
            case 113: // fontWeight
            case 114: { // fontVariant
                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * None of these text-input ids is listed in getValueType, so each has the default type 5.
     */
    public static boolean isInputProperty(int id) {
        final boolean result;
        switch (id) {
            case 125: // password
            case 126: // placeholder
            case 127: // placeholderColor
            case 128: // keyboard
            case 129: { // capitalization
                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Only four of the arc ids count; animateChanges, color and the two cap-rounding ids return
     * false.
     */
    public static boolean isArcStrokeProperty(int id) {
        boolean arcStroke = false;
        if (id == 172 // arc
                || id == 176 // startAngle
                || id == 175 // radius
                || id == 178) // thickness
            arcStroke = true;
        return arcStroke;
    }

    public static boolean isValidatorProperty(int id) {
        final boolean result;
        switch (id) {
            case 131: // validators
            case 132: // maxLength
            case 153: // maxLength
            case 133: // minLength
            case 134: // allowedChars
            case 135: // minValue
            case 136: { // maxValue
                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        return result;
    }
}
