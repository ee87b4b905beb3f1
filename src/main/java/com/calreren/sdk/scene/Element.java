/*
 * Form field whose properties are split among three style groups built from the same JSON
 * component (font, text input and text validator), plus one integer attribute under key 130.
 * setAttr and getAttr send each key to the group that PropertyKeys assigns it to. They test font
 * first, then input, then validator, then key 130, and otherwise defer to FormField. The key 130
 * value is measured from the scene width through FontSizeParser and cached in its PropertyValue,
 * and destroy disposes each group and clears that attribute after the base teardown.
 */
package com.calreren.sdk.scene;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.style.FontSizeParser;
import com.calreren.sdk.style.FontStyle;
import com.calreren.sdk.style.PropertyKeys;
import com.calreren.sdk.style.PropertyValue;
import com.calreren.sdk.style.TextInputStyle;
import com.calreren.sdk.style.TextValidator;

public class Element extends FormField {
    private PropertyValue visibilityAttr;
    private TextInputStyle doubleAttrs;
    private FontStyle objectAttrs;
    private TextValidator dateAttrs;

    static Element create(Element node, SceneState sceneState, boolean dockingPass, org.json.simple.JSONObject component) {
        Element n = (Element) FormField.create(node, sceneState, dockingPass, component);
        n.doubleAttrs = TextInputStyle.create(n, component);
        n.objectAttrs = FontStyle.create(n, component);
        n.dateAttrs = TextValidator.create(n, component);
        // Seeded with Integer.MIN_VALUE, the same value getVisibility keeps for a measurement that
        // was not taken.
        Integer visibilityAttrValue = Integer.valueOf(Integer.MIN_VALUE);
        n.visibilityAttr = PropertyValue.ofValue(n, 4, visibilityAttrValue, 130);
        return n;
    }

    /**
     * Returns the FontStyle group, which is null after destroy.
     */
    public final FontStyle getDefaultValue() {
        return this.objectAttrs;
    }

    final void setAttr(int key, Object value) {
        if(this.isDestroyed) {
            return;
        }
        // The first matching category wins, so a key that PropertyKeys puts in several groups is
        // only sent to the font group; when the matching group is null, the value is dropped.
        if(PropertyKeys.isFontProperty(key)) {
            if(this.objectAttrs != null) {
                this.objectAttrs.update(key, value);
            }
        } else if(PropertyKeys.isInputProperty(key)) {
            if(this.doubleAttrs != null) {
                this.doubleAttrs.update(key, value);
            }
        } else if(PropertyKeys.isValidatorProperty(key)) {
            if(this.dateAttrs != null) {
                this.dateAttrs.update(key, value);
            }
        } else {
            switch(key) {
                case 130: {
                    if(this.visibilityAttr != null) {
                        this.visibilityAttr.update(value);
                    }
                    return;
                }
                default: {
                    super.setProperty(key, value);
                }
            }
        }
    }

    /**
     * A key whose group matches but is null falls through to the final return null rather than
     * reaching FormField.
     */
    final Object[] getAttr(int key) {
        if(this.isDestroyed) {
            return null;
        } else if(PropertyKeys.isFontProperty(key)) {
            if(this.objectAttrs != null) {
                return this.objectAttrs.getState(key);
            }
        } else if(PropertyKeys.isInputProperty(key)) {
            if(this.doubleAttrs != null) {
                return doubleAttrs.getState(key);
            }
        } else if(PropertyKeys.isValidatorProperty(key)) {
            if(this.dateAttrs != null) {
                return dateAttrs.getState(key);
            }
        } else if(key == 130) {
            return new Object[] {key, this.getVisibility()};
        } else {
            return super.getProperty(key);
        }
        return null;
    }

    /**
     * Resolves lazily and caches the result. When the scene width or the resolved size fails the
     * Helpers.isSet check, the stored value stays unresolved and the next call tries again. Returns 0 after
     * destroy.
     */
    private int getVisibility() {
        if(!this.isDestroyed && this.visibilityAttr != null) {
            if(!Helpers.isSet(CommonUtils.toInt(this.visibilityAttr.getValueLazily()))) {
                // No valid value stored yet: derive one from the scene width
                int sceneWidth = CalrerenCore.getInstance().settings.getWidth();
                int fontValue = Integer.MIN_VALUE;
                // Without a set width no measurement is taken, and fontValue keeps its unset
                // value, so nothing is stored.
                if(Helpers.isSet(sceneWidth)) {
                    fontValue = FontSizeParser.getInstance().measureLineHeight(this, sceneWidth);
                }
                if(Helpers.isSet(fontValue)) {
                    this.visibilityAttr.setInt(fontValue);
                }
            }
            // The value is read again from the attribute, so a freshly stored measurement and an
            // earlier cached one go through the same conversion.
            return CommonUtils.toInt(this.visibilityAttr.getValueLazily());
        }
        return 0;
    }

    /**
     * Returns the TextInputStyle group, which is null after destroy.
     */
    public final TextInputStyle getRollbackValue() {
        return this.doubleAttrs;
    }

    public final TextValidator getDateAttrs() {
        return this.dateAttrs;
    }

    @Override
    public void destroy() {
        if(!this.isDestroyed) {
            super.destroy();
            // Each group is disposed and its field nulled, so the getters above return null
            // afterwards.
            if(this.doubleAttrs != null) {
                this.doubleAttrs.dispose();
                this.doubleAttrs = null;
            }
            if(this.objectAttrs != null) {
                this.objectAttrs.dispose();
                this.objectAttrs = null;
            }
            if(this.dateAttrs != null) {
                this.dateAttrs.dispose();
                this.dateAttrs = null;
            }
            if(this.visibilityAttr != null) {
                this.visibilityAttr.clear();
                this.visibilityAttr = null;
            }
        }
    }
}
