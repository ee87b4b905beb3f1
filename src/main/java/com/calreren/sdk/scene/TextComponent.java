/*
 * Represents a text element whose styling values live in PropertyValue fields keyed 152 to 162,
 * with font keys handed to a separate FontStyle. create reads each value from the JSON with a
 * default, and applyProperty routes updates by key. readProperty answers with {key, value} pairs
 * and falls back to the parent's component properties for other keys. The displayed string is
 * built in three steps: maxLength truncation, case transform, and optional HTML conversion in
 * toSpanned. Values under keys 154 and 155 are recomputed by measuring the text when the component
 * has auto size.
 */
package com.calreren.sdk.scene;

import android.annotation.TargetApi;
import android.text.Html;
import android.text.Spanned;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.style.FontSizeParser;
import com.calreren.sdk.style.FontStyle;
import com.calreren.sdk.style.PropertyKeys;
import com.calreren.sdk.style.PropertyValue;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;

@SuppressWarnings("deprecation")
public class TextComponent extends Component
{
	@SuppressWarnings("unused")
	private static final String TAG = TextComponent.class.getSimpleName();

    private PropertyValue text;
    private PropertyValue textIndent;
    private PropertyValue textAlign;
    private PropertyValue textTransform;
    private PropertyValue textDecoration;
    private PropertyValue maxLength;
    private PropertyValue markup;
    private PropertyValue color;
    private PropertyValue backgroundColor;
    private PropertyValue lineHeight;
    private PropertyValue letterSpacing;
    private FontStyle fontStyle;
    
	static TextComponent create(SceneState sceneState, boolean component3D,
			org.json.simple.JSONObject jsonObj) {
		TextComponent component = (TextComponent) Component.create(new TextComponent(), sceneState,
                component3D, jsonObj);
        // Each value is coerced to the given default when the JSON lacks it, such as empty text,
        // maxLength 0 for no limit and lineHeight 120. The last argument is the key that
        // applyProperty and readProperty use for the field.
        component.text = PropertyValue.ofCoerced(component, 6,
        	ExpressionValues.getValue(jsonObj, "text"), "", 152);
        component.textIndent = PropertyValue.ofCoerced(component, 4,
    		ExpressionValues.getValue(jsonObj, "textIndent"), 0, 156);
        component.textAlign = PropertyValue.ofCoerced(component, 6,
    		ExpressionValues.getValue(jsonObj, "textAlign"), null, 157);
        component.textTransform = PropertyValue.ofCoerced(component, 6,
    		ExpressionValues.getValue(jsonObj, "textTransform"), null, 158);
        component.textDecoration = PropertyValue.ofCoerced(component, 6,
        	ExpressionValues.getValue(jsonObj, "textDecoration"), null, 159);
        component.fontStyle = FontStyle.create(component, jsonObj);
        component.maxLength = PropertyValue.ofCoerced(component, 4,
    		ExpressionValues.getValue(jsonObj, "maxLength"), 0, 153);
        component.markup = PropertyValue.ofCoerced(component, 0,
    		ExpressionValues.getValue(jsonObj, "markup"), false, 160);
        // The measured text width and height (keys 154 and 155) start at Integer.MIN_VALUE and
        // are filled in later.
        component.color = PropertyValue.ofValue(component, 4, Integer.MIN_VALUE, 154);
        component.backgroundColor = PropertyValue.ofValue(component, 4, Integer.MIN_VALUE, 155);
        component.lineHeight = PropertyValue.ofCoerced(component, 3, 
            ExpressionValues.getValue(jsonObj, "lineHeight"), 120, 161);
        component.letterSpacing = PropertyValue.ofCoerced(component, 3, 
            ExpressionValues.getValue(jsonObj, "letterSpacing"), 0, 162);
        return component;
	}

	/**
	 * Returns the key 154 value; a null or cleared field yields 0. When bGetFromRender is true and
	 * the stored value is set, that value is returned as is. Otherwise, with auto size, the text
	 * is measured, and a result that differs from the stored one is stored and returned. If
	 * nothing is measured, the raw value is converted with toInt.
	 */
	private int resolveColor(boolean bGetFromRender) {
		if (color == null || color.isCleared())
			return 0;
		int resolvedColor = color.getIntValue(), intVal = Integer.MIN_VALUE;
		if (bGetFromRender && Helpers.isSet(resolvedColor))
			return resolvedColor;
		if (hasAutoSize()) {
		    // getAvailableWidth supplies the width the measurement runs against; it is used only
		    // when Helpers.isSet accepts it.
		    int fontSize = getAvailableWidth();
		    if (Helpers.isSet(fontSize)) {
		        FontSizeParser.getInstance();
		        intVal = FontSizeParser.measureWidth(this, fontSize);
		    }
		    if (Helpers.isSet(intVal) && resolvedColor != intVal)
		    {
		        color.setInt(intVal);
		        resolvedColor = intVal;
		    }
		    else
		        resolvedColor = CommonUtils.toInt(color.getRawValue());
		} else
			resolvedColor = CommonUtils.toInt(color.getRawValue());
		return resolvedColor;
	}

	/**
	 * A positive maxLength shorter than the text cuts it and appends three dots, so Hello world
	 * with maxLength 5 becomes Hello..., 8 characters long. A limit of 0, or one at least as long
	 * as the text, leaves it whole.
	 */
	private String getTruncatedText() {
		if (text == null)
			return null;
		int maxChars = maxLength != null? CommonUtils.toInt(maxLength.getValueLazily()) : 0;
		String finalText = CommonUtils.toStringValue(text.getValueLazily());
		if (finalText != null) {
			if (maxChars > 0 && maxChars < finalText.length())
				finalText = finalText.substring(0, maxChars) + "...";
		}
		return finalText;
	}

	private int getTextTransform() {
		return textTransform != null ? FontSizeParser.parseTextTransform(CommonUtils.toStringValue(textTransform.getValueLazily())) : 0;
	}

    public final String getTransformedText() {
        String finalText = getTruncatedText();
        if (StringUtils.isNotEmpty(finalText)) {
            // Codes come from FontSizeParser.parseTextTransform: 1 capitalizes words, 2
            // upper-cases and 3 lower-cases. Any other code, including 0 when no transform is set,
            // leaves the text as it is.
            int nVal = getTextTransform();

            switch (nVal) {
                case 1:
                    finalText = StringUtils.capitalizeWords(finalText);
                    break;
                case 2:
                    // toUpperCase and toLowerCase without arguments follow the device's default
                    // locale.
                    finalText = finalText.toUpperCase();
                    break;
                case 3:
                    finalText = finalText.toLowerCase();
                    break;
            }
        }
        return finalText;
    }

    final void applyProperty(int propKey, Object propObjValue) {
        if (isDestroyed)
            return;
        // Font keys are checked first and go only to fontStyle; a null fontStyle drops them.
        if (PropertyKeys.isFontProperty(propKey)) {
            if (fontStyle != null)
                fontStyle.update(propKey, propObjValue);
        } else {
            switch (propKey) {
                case 152:
                    if (text == null)
                        return;
                    String textValue = CommonUtils.toStringValue(propObjValue);
                    // updateString reports whether the text changed. The measured sizes are
                    // refreshed first and the change is fired only afterwards, so listeners see
                    // the new sizes.
                    boolean bChanged = text.updateString(textValue);
                    if (!isDestroyed && layout != null) {
                        PropertyValue sizeObj = layout.getHeight();
                        PropertyValue bgColorObj = layout.getWidth();
                        // Re-measuring is done only when the layout height or width is auto, since
                        // a fixed size does not depend on the text.
                        if (bgColorObj != null && sizeObj != null && (sizeObj.isAuto() || bgColorObj.isAuto())) {
                            // data binding of the text, measure its width and height again
                            resolveColor(false);
                            resolveBackgroundColor(false);
                        }
                    }
                    if (bChanged)
                        text.fireChanged();
                    break;
                case 153:
                    if (maxLength != null)
                        maxLength.update(propObjValue);
                    break;
                case 154:
                    if (color != null)
                        color.update(propObjValue);
                    break;
                case 155:
                    if (backgroundColor != null)
                        backgroundColor.update(propObjValue);
                    break;
                case 156:
                    if (textIndent != null)
                        textIndent.update(propObjValue);
                    break;
                case 157:
                    if (textAlign != null)
                        textAlign.update(propObjValue);
                    break;
                case 158:
                    if (textTransform != null)
                        textTransform.update(propObjValue);
                    break;
                case 159:
                    if (textDecoration != null)
                        textDecoration.update(propObjValue);
                    break;
                case 160:
                    if (markup != null)
                        markup.update(propObjValue);
                    break;
                case 161:
                    if (lineHeight != null)
                        lineHeight.update(propObjValue);
                    break;
                case 162:
                    if (letterSpacing != null)
                        letterSpacing.update(propObjValue);
                    break;
                default:
                    super.setComponentProperty(propKey, propObjValue);
                    break;
            }
        }
    }

    public final Object[] readProperty(int propKey)
    {
        if (isDestroyed)
            return null;
        // Slot 0 holds the key and slot 1 the value; the default branch replaces the whole array
        // with the parent's answer.
        Object[] propObjs = new Object[2];
        propObjs[0] = propKey;
        switch (propKey)
        {
            case 152:
                propObjs[1] = getTruncatedText();
                break;
            case 153:
                propObjs[1] = maxLength != null ? CommonUtils.toInt(maxLength.getValueLazily()) : 0;
                break;
            case 154:
                // Passing true lets a stored measurement be returned without measuring again.
                propObjs[1] = resolveColor(true);
                break;
            case 155:
                propObjs[1] = resolveBackgroundColor(true);
                break;
            case 156:
                propObjs[1] = textIndent != null ? CommonUtils.toInt(textIndent.getValueLazily()) : 0;
                break;
            case 157:
                propObjs[1] = getTextAlign();
                break;
            case 159:
                propObjs[1] = getTextDecoration();
                break;
            case 158:
                propObjs[1] = getTextTransform();
                break;
            case 160:
                propObjs[1] = isMarkup();
                break;
            case 161:
                propObjs[1] = getLineHeight();
                break;
            case 162:
                propObjs[1] = getLetterSpacing();
                break;
            default:
                propObjs = super.getComponentProperty(propKey);
                break;
        }
        return propObjs;
    }

	/**
	 * Returns the key 155 value, the height counterpart of resolveColor; a null or cleared field
	 * yields 0. When bGetFromRender is true and the stored value is set, it is written back and
	 * returned. With auto size and an unlocked layout width, the text is measured against that
	 * width, and a differing result is stored. Otherwise the raw value is converted with toInt.
	 */
	public final int resolveBackgroundColor(boolean bGetFromRender) {
		if (backgroundColor == null || backgroundColor.isCleared())
			return 0;
		int resolvedColor = backgroundColor.getIntValue(), intVal = Integer.MIN_VALUE;
		if (bGetFromRender && Helpers.isSet(resolvedColor)) {
			backgroundColor.setInt(resolvedColor);
		} else if (hasAutoSize() && layout != null && layout.getWidth() != null && !layout.getWidth().isLocked()) {
		    int fontSize = CommonUtils.toInt(layout.getWidth().getValueLazily());
		    if (Helpers.isSet(fontSize)) {
		        FontSizeParser.getInstance();
		        intVal = FontSizeParser.measureHeight(this, fontSize);
		    }
		    if (Helpers.isSet(intVal) && resolvedColor != intVal)
		    {
		        backgroundColor.setInt(intVal);
		        resolvedColor = intVal;
		    }		    
		    else
		        resolvedColor = CommonUtils.toInt(backgroundColor.getRawValue());
		} else {
			resolvedColor = CommonUtils.toInt(backgroundColor.getRawValue());
		}
		return resolvedColor;
	}

    @TargetApi(24)
    public final Spanned toSpanned()
    {
        String text = getTransformedText();
        if (!StringUtils.isNotEmpty(text)) {
            return null;
        }
    
        // Convert new line sequences to html breaklines
        String htmlText = text.replace("\n", "<br/>");
    
        // Convert the html into styled text
        if (CommonUtils.isSdkAtLeast(24)) {
            // Html.fromHtml treats plain newlines as collapsible whitespace, which is why they
            // were replaced with br tags. API 24 and later take the mode flag; older releases use
            // the one-argument form.
            return Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(htmlText);
        }
    }

	public final boolean isMarkup() {
		return markup != null && CommonUtils.toBoolean(markup.getValueLazily());
	}

	/**
	 * An absent value parses to 0 here, as it does for decoration and transform.
	 */
	final public int getTextAlign() {
		return textAlign != null? FontSizeParser.parseTextAlign(CommonUtils.toStringValue(textAlign.getValueLazily())) : 0;
	}

	@Override
	public void destroy() {
		if (isDestroyed)
			return;
		// The parent is torn down first, then each PropertyValue is cleared and dropped and
		// fontStyle is disposed; the isDestroyed check at the top makes repeat calls return at
		// once.
		super.destroy();
		if (fontStyle != null) {
			fontStyle.dispose();
			fontStyle = null;
		}
		if (text != null) {
			text.clear();
			text = null;
		}
		if (textIndent != null) {
			textIndent.clear();
			textIndent = null;
		}
		if (textAlign != null) {
			textAlign.clear();
			textAlign = null;
		}
		if (textTransform != null) {
			textTransform.clear();
			textTransform = null;
		}
		if (textDecoration != null) {
			textDecoration.clear();
			textDecoration = null;
		}
		if (maxLength != null) {
			maxLength.clear();
			maxLength = null;
		}
		if (markup != null) {
			markup.clear();
			markup = null;
		}
		if (color != null) {
			color.clear();
			color = null;
		}
		if (backgroundColor != null) {
			backgroundColor.clear();
			backgroundColor = null;
		}
		if (lineHeight != null) {
		    lineHeight.clear();
		    lineHeight = null;
		}
		if (letterSpacing != null) {
		    letterSpacing.clear();
		    letterSpacing = null;		    
		}
	}

    final public int getTextDecoration() {
        return textDecoration != null? FontSizeParser.parseTextDecoration(CommonUtils.toStringValue(textDecoration.getValueLazily())) : 0;

    }

    public final FontStyle getFontStyle() {
        return fontStyle;
    }

    /**
     * Both fall back to 0 when the field has been cleared by destroy, not to the create defaults
     * such as 120 for lineHeight.
     */
    public final double getLetterSpacing() {
        return letterSpacing != null ? CommonUtils.toDouble(letterSpacing.getValueLazily()) : 0;
    }

    public final double getLineHeight() {
        return lineHeight != null ? CommonUtils.toDouble(lineHeight.getValueLazily()) : 0;
    }
}
