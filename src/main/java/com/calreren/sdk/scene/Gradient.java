/*
 * Models a linear gradient component with a direction keyword, start and end colors, and start and
 * end opacities, each stored as a PropertyValue under attribute ids 166 to 170. create fills them
 * from a JSON node with defaults of "down", "#ffffff", "#000000" and opacity 1. applyAttribute and
 * getAttribute route those ids to the properties and any other id to the Component base.
 * getAngleType and the ARGB getters turn the stored strings and opacities into integer codes and
 * packed colors, and destroy clears every property, after which the private getters fall back to
 * the same defaults.
 */
package com.calreren.sdk.scene;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.style.PropertyValue;

public class Gradient extends Component
{

    private static final String TAG = Gradient.class.getSimpleName();
    private PropertyValue angle;
    private PropertyValue startColor;
    private PropertyValue startOpacity;
    private PropertyValue endColor;
    private PropertyValue endOpacity;

    /**
     * The default matches the creation default, so reads after destroy still return "#ffffff".
     */
    private String getStartColor()
    {
        String s = "#ffffff";
        if(startColor != null)
            s = CommonUtils.toStringValue(startColor.getValueLazily());
        return s;
    }

    /**
     * Opacity defaults to 1.0 when the property is gone; the value is not clamped here.
     */
    private double getStartOpacity()
    {
        double d = 1.0D;
        if(startOpacity != null)
            d = CommonUtils.toDouble(startOpacity.getValueLazily());
        return d;
    }

    private String getEndColor()
    {
        String s = "#000000";
        if(endColor != null)
            s = CommonUtils.toStringValue(endColor.getValueLazily());
        return s;
    }

    private double getEndOpacity()
    {
        double d = 1.0D;
        if(endOpacity != null)
            d = CommonUtils.toDouble(endOpacity.getValueLazily());
        return d;
    }

    static Gradient create(SceneState scenestate, boolean flag, org.json.simple.JSONObject jsonnode)
    {
        Gradient gradient = (Gradient)Component.create(new Gradient(), scenestate, flag, jsonnode);
        gradient.angle = PropertyValue.ofCoerced(gradient, 6, ExpressionValues.getValue(jsonnode, "gradientAngle"), "down", 166);
        gradient.startColor = PropertyValue.ofCoerced(gradient, 6, ExpressionValues.getValue(jsonnode, "gradientStartColor"), "#ffffff", 167);
        gradient.startOpacity = PropertyValue.ofCoerced(gradient, 3, ExpressionValues.getValue(jsonnode, "gradientStartOpacity"), Integer.valueOf(1), 168);
        gradient.endColor = PropertyValue.ofCoerced(gradient, 6, ExpressionValues.getValue(jsonnode, "gradientEndColor"), "#000000", 169);
        gradient.endOpacity = PropertyValue.ofCoerced(gradient, 3, ExpressionValues.getValue(jsonnode, "gradientEndOpacity"), Integer.valueOf(1), 170);
        return gradient;
    }

    /**
     * Ids 166 to 170 update the matching property, and any other id goes to the Component base;
     * nothing happens after destroy.
     */
    final void applyAttribute(int i, Object obj)
    {
        if(isDestroyed)
            return;
        switch(i)
        {
        case 166: 
            if(angle != null)
                angle.update(obj);
            break;

        case 167: 
            if(startColor != null)
                startColor.update(obj);
            break;

        case 168: 
            if(startOpacity != null)
                startOpacity.update(obj);
            break;

        case 169: 
            if(endColor != null)
                endColor.update(obj);
            break;

        case 170: 
            if(endOpacity != null)
                endOpacity.update(obj);
            break;

        default:
            super.setComponentProperty(i, obj);
            break;
        }
    }

    /**
     * Returns the id and its value in a two-slot array, or null once destroyed; the angle slot is
     * null when its property is gone, while colors and opacities fall back to their defaults.
     */
    public final Object[] getAttribute(int i)
    {
        if(isDestroyed)
            return null;
        Object aobj2[] = new Object[2];
        aobj2[0] = Integer.valueOf(i);
        switch(i)
        {
        case 166: 
            Object aobj[] = aobj2;
            Object obj = null;
            if(angle != null)
                obj = CommonUtils.toStringValue(angle.getValueLazily());
            aobj[1] = obj;
            break;

        case 167: 
            aobj2[1] = getStartColor();
            break;

        case 168: 
            aobj2[1] = Double.valueOf(getStartOpacity());
            break;

        case 169: 
            aobj2[1] = getEndColor();
            break;

        case 170: 
            aobj2[1] = Double.valueOf(getEndOpacity());
            break;

        default:
            aobj2 = super.getComponentProperty(i);
            break;
        }
        return aobj2;
    }

    /**
     * Codes are up 0, down 1, left 2, right 3, ltrdesc 4, ltrasc 5, rtldesc 6 and rtlasc 7. A
     * missing or cleared property, an empty string or an unrecognized keyword all give 1, the same
     * as "down".
     */
    public final int getAngleType()
    {
        int i = 1;
        if(angle != null && !angle.isCleared())
        {
            String s = CommonUtils.toStringValue(angle.getValueLazily());
            if(StringUtils.isNotEmpty(s))
            {
                if(Helpers.textEquals((String)s, "up", false))
                    i = 0;
                else if(Helpers.textEquals((String)s, "down", false))
                    i = 1;
                else if(Helpers.textEquals((String)s, "left", false))
                    i = 2;
                else if(Helpers.textEquals((String)s, "right", false))
                    i = 3;
                else if(Helpers.textEquals((String)s, "ltrdesc", false))
                    i = 4;
                else if(Helpers.textEquals((String)s, "ltrasc", false))
                    i = 5;
                else if(Helpers.textEquals((String)s, "rtldesc", false))
                    i = 6;
                else if(Helpers.textEquals((String)s, "rtlasc", false))
                    i = 7;
            } else
            {
                i = 1;
            }
        }
        return i;
    }

    /**
     * Alpha is the opacity times 255, truncated: 1.0 gives 255, 0.5 gives 127 and 0.0 gives 0. The
     * color string and the alpha are then combined by CommonUtils.parseColorWithAlpha.
     */
    public final int getStartArgb()
    {
        String s = getStartColor();
        int i = (int)(getStartOpacity() * 255D);
        return CommonUtils.parseColorWithAlpha(s, i, -1);
    }

    /**
     * Uses the same alpha rule as getStartArgb, with a different last argument passed to
     * CommonUtils.parseColorWithAlpha.
     */
    public final int getEndArgb()
    {
        String s = getEndColor();
        int i = (int)(getEndOpacity() * 255D);
        return CommonUtils.parseColorWithAlpha(s, i, 0xff000000);
    }

    /**
     * Synchronized, and repeated calls return at once; base cleanup runs before the properties are
     * cleared and nulled.
     */
    @Override
    public synchronized void destroy()
    {
        if(isDestroyed)
            return;
        super.destroy();
        if(angle != null)
        {
            angle.clear();
            angle = null;
        }
        if(startColor != null)
        {
            startColor.clear();
            startColor = null;
        }
        if(startOpacity != null)
        {
            startOpacity.clear();
            startOpacity = null;
        }
        if(endColor != null)
        {
            endColor.clear();
            endColor = null;
        }
        if(endOpacity != null)
        {
            endOpacity.clear();
            endOpacity = null;
        }
    }
}
