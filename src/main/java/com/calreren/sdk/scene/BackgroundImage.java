/*
 * Models a background-image component whose image source, position, size, repeat, zoom flag, pixel
 * width and height, and width-to-height scale are each held as a PropertyValue under attribute ids
 * 138 to 145. create reads these from a JSON node and, when the image size is already known,
 * pre-sizes the component and starts loading the image. applyAttribute and getAttribute map the
 * same ids onto updates and reads, passing any other id to the Component base, while the parse
 * helpers turn keyword strings into integer codes. destroy releases the view and the cached image,
 * then clears and nulls every property, after which reads fall back to null or defaults.
 */
package com.calreren.sdk.scene;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.ImageCache;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.style.PropertyValue;
import com.calreren.sdk.ui.view.ZoomableImageView;

import java.util.HashMap;
import java.util.Map;

public class BackgroundImage extends Component
{

    private static final String TAG = BackgroundImage.class.getSimpleName();
    /**
     * Keyword-to-code table shared by all instances, built lazily and only once by
     * initPositionKeywords under the class lock.
     */
    private static Map<String, Integer> positionKeywords;
    private PropertyValue imageSource;
    private PropertyValue imagePosition;
    private PropertyValue imageSize;
    private PropertyValue imageRepeat;
    private PropertyValue zoomable;
    private PropertyValue width;
    private PropertyValue height;
    /**
     * Kept equal to width divided by height by setWidth and setHeight, and set to 1.0 whenever
     * height is zero or below.
     */
    private PropertyValue scale;

    /**
     * Returns null when the repeat property is absent, for example after destroy.
     */
    private String getRepeatString()
    {
        String s = null;
        if(imageRepeat != null)
            s = CommonUtils.toStringValue(imageRepeat.getValueLazily());
        return s;
    }

    /**
     * Does nothing after destroy, so a late size change cannot write into a cleared property.
     */
    private void setScale(double d)
    {
        if(!isDestroyed && scale != null)
            scale.setValue(d);
    }

    /**
     * Synchronized on the class so that concurrent first callers of parsePosition build the table
     * only once; later calls see a non-null map and return at once.
     */
    private static synchronized void initPositionKeywords()
    {
        if(positionKeywords == null)
        {
            positionKeywords = new HashMap<String, Integer>();
            positionKeywords.put("left top", Integer.valueOf(0));
            positionKeywords.put("top", Integer.valueOf(1));
            positionKeywords.put("right top", Integer.valueOf(2));
            positionKeywords.put("left", Integer.valueOf(3));
            positionKeywords.put("center", Integer.valueOf(4));
            positionKeywords.put("right", Integer.valueOf(5));
            positionKeywords.put("left bottom", Integer.valueOf(6));
            positionKeywords.put("bottom", Integer.valueOf(7));
            positionKeywords.put("right bottom", Integer.valueOf(9));
            positionKeywords.put("center top", Integer.valueOf(10));
            positionKeywords.put("center bottom", Integer.valueOf(11));
            positionKeywords.put("left center", Integer.valueOf(12));
            positionKeywords.put("center center", Integer.valueOf(13));
            positionKeywords.put("right center", Integer.valueOf(14));
        }
    }

    /**
     * Builds the base Component first, then attaches the properties; width, height and scale must
     * exist before the size lookup below, because setSize does nothing while either width or
     * height is null.
     */
    static BackgroundImage create(SceneState scenestate, boolean flag, org.json.simple.JSONObject jsonnode)
    {
        BackgroundImage backgroundimage = (BackgroundImage)Component.create(new BackgroundImage(), scenestate, flag, jsonnode);
        backgroundimage.width = PropertyValue.ofValue(backgroundimage, 4, Integer.valueOf(0), 143);
        backgroundimage.height = PropertyValue.ofValue(backgroundimage, 4, Integer.valueOf(0), 144);
        backgroundimage.scale = PropertyValue.ofValue(backgroundimage, 3, Double.valueOf(1.0D), 145);
        backgroundimage.zoomable = PropertyValue.ofCoerced(backgroundimage, 0, ExpressionValues.getValue(jsonnode, "zoomable"), Boolean.valueOf(false), 142);
        backgroundimage.imageSource = PropertyValue.ofCoerced(backgroundimage, 6, ExpressionValues.getValue(jsonnode, "imgSrc"), null, 138);
        // Read once so that the same string drives both the size lookup and the write-back below.
        String s = CommonUtils.toStringValue(backgroundimage.imageSource.getValueLazily());
        if(StringUtils.isNotEmpty(s))
        {
            // Pre-size from the known image dimensions, if any
            String s1 = VariableStore.resolveUrl(s);
            // The resolved URL is the key for the stored size lookup; a null result leaves width
            // and height at 0 and skips preloading.
            int ai[] = CalrerenCore.getInstance().settings.getSize(s1);
            if(ai != null)
            {
                // For a known 300 by 150 image this sets width 300 and height 150, and through
                // setHeight the scale becomes 300 / 150 = 2.0.
                backgroundimage.setSize(ai[0], ai[1]);
                ImageCache.getInstance().load(s1);
            }
        }
        // Writes back the unresolved source string, not the resolved URL used for the lookup.
        if(!backgroundimage.isDestroyed && backgroundimage.imageSource != null)
            backgroundimage.imageSource.setString(s);
        // Position defaults to "left top", which parsePosition maps to 0, the same code it returns
        // for an unknown keyword.
        backgroundimage.imagePosition = PropertyValue.ofCoerced(backgroundimage, 6, ExpressionValues.getValue(jsonnode, "imgPosition"), "left top", 139);
        backgroundimage.imageSize = PropertyValue.ofCoerced(backgroundimage, 6, ExpressionValues.getValue(jsonnode, "imgSize"), null, 140);
        backgroundimage.imageRepeat = PropertyValue.ofCoerced(backgroundimage, 6, ExpressionValues.getValue(jsonnode, "imgRepeat"), null, 141);
        return backgroundimage;
    }

    /**
     * Maps "cover" to 1, "contain" to 2 and "stretch" to 3; null, empty or any other string yields
     * 0.
     */
    public static int parseSize(String s)
    {
        int i = 0;
        if(StringUtils.isNotEmpty(s))
        {
            if(Helpers.textEquals(s, "cover", false))
                i = 1;
            else
            if(Helpers.textEquals(s, "contain", false))
                i = 2;
            else
            if(Helpers.textEquals(s, "stretch", false))
                i = 3;
        } else
        {
            i = 0;
        }
        return i;
    }

    /**
     * Looks the string up as an exact key in the shared table, so "center" gives 4 and "right
     * bottom" gives 9. Null, empty or unlisted strings give 0, and so do other word orders such as
     * "top center".
     */
    public static int parsePosition(String s)
    {
        int i = 0;
        if(StringUtils.isNotEmpty(s))
        {
            initPositionKeywords();
            Integer integer = (Integer)positionKeywords.get(s);
            if(integer != null)
                i = integer.intValue();
            else
                i = 0;
        } else
        {
            i = 0;
        }
        return i;
    }

    /**
     * Routes an update to the property that owns attribute id i; ids outside 138 to 145 go to the
     * Component base, and nothing happens once destroyed. A property already nulled by destroy is
     * skipped rather than dereferenced.
     */
    final void applyAttribute(int i, Object obj)
    {
        if(isDestroyed)
            return;
        switch(i)
        {
        case 138:
            if(imageSource != null)
                imageSource.update(obj);
            break;

        case 139:
            if(imagePosition != null)
                imagePosition.update(obj);
            break;

        case 140:
            if(imageSize != null)
                imageSize.update(obj);
            break;

        case 141:
            if(imageRepeat != null)
                imageRepeat.update(obj);
            break;

        case 142:
            if(zoomable != null)
                zoomable.update(obj);
            break;

        case 143:
            if(width != null)
                width.update(obj);
            break;

        case 144:
            if(height != null)
                height.update(obj);
            break;

        case 145:
            if(scale != null)
                scale.update(obj);
            break;

        default:
            super.setComponentProperty(i, obj);
            break;
        }
    }

    /**
     * True only while the component is live and has a layout with a width value, and either the
     * layout width or the layout height is auto.
     */
    public final boolean hasImage()
    {
        return !isDestroyed && layout != null && layout.getWidth() != null && (layout.getWidth().isAuto() || layout.getHeight().isAuto());
    }

    /**
     * Returns a two-slot array holding the id and its current value, or null once destroyed; for
     * ids this class does not own, the base class's array replaces this one. Width and height come
     * back as Integer, 0 when their property is gone, and scale as Double, 1.0 when gone.
     */
    public final Object[] getAttribute(int i)
    {
        if(isDestroyed)
            return null;
        Object aobj2[] = new Object[2];
        aobj2[0] = Integer.valueOf(i);
        switch(i)
        {
        case 138:
            aobj2[1] = getImageSource();
            break;

        case 139:
            aobj2[1] = getImagePosition();
            break;

        case 140:
            aobj2[1] = getImageSize();
            break;

        case 141:
            aobj2[1] = getRepeatString();
            break;

        case 142:
            aobj2[1] = Boolean.valueOf(isZoomable());
            break;

        case 143:
            Object ai[] = aobj2;
            Object obj = width;
            int j = 0;
            if(obj != null)
                j = CommonUtils.toInt(width.getValueLazily());
            ai[1] = Integer.valueOf(j);
            break;

        case 144:
            Object ai1[] = aobj2;
            Object obj2 = height;
            int k = 0;
            if(obj2 != null)
                k = CommonUtils.toInt(height.getValueLazily());
            ai1[1] = Integer.valueOf(k);
            break;

        case 145:
            aobj2[1] = Double.valueOf(scale != null ? CommonUtils.toDouble(scale.getValueLazily()) : 1.0D);
            break;

        default:
            aobj2 = super.getComponentProperty(i);
            break;
        }
        return aobj2;
    }

    /**
     * Returns the unresolved source string as stored, or null once the property is gone.
     */
    public final String getImageSource()
    {
        String obj = null;
        if(imageSource != null)
            obj = CommonUtils.toStringValue(imageSource.getValueLazily());
        return obj;
    }

    /**
     * Sets width then height, and each step recomputes the scale: starting from 0 by 0,
     * setSize(200, 100) leaves scale 1.0 after the width step and 2.0 after the height step. It
     * needs both properties, so it does nothing before create attaches them or after destroy.
     */
    public final void setSize(int i, int j)
    {
        if(!isDestroyed && width != null && height != null)
        {
            setWidth(i);
            setHeight(j);
        }
    }

    public final String getImagePosition()
    {
        String obj = null;
        if(imagePosition != null)
            obj = CommonUtils.toStringValue(imagePosition.getValueLazily());
        return obj;
    }

    public final String getImageSize()
    {
        String obj = null;
        if(imageSize != null)
            obj = CommonUtils.toStringValue(imageSize.getValueLazily());
        return obj;
    }

    /**
     * Repeated calls return at once; the first runs base cleanup, then releases this component's
     * own resources.
     */
    @Override
    public void destroy()
    {
        if(isDestroyed)
            return;
        super.destroy();
        if(view != null)
        {
            ((ZoomableImageView)view).markReleased(true);
            view = null;
        }
        if(imageSource != null)
        {
            // Releases the cache entry keyed by the current source string before the property is
            // cleared, since the key cannot be read afterwards.
            ImageCache.getInstance().release(CommonUtils.toStringValue(imageSource.getValueLazily()));
            imageSource.clear();
            imageSource = null;
        }
        if(imagePosition != null)
        {
            imagePosition.clear();
            imagePosition = null;
        }
        if(imageSize != null)
        {
            imageSize.clear();
            imageSize = null;
        }
        if(imageRepeat != null)
        {
            imageRepeat.clear();
            imageRepeat = null;
        }
        if(zoomable != null)
        {
            zoomable.clear();
            zoomable = null;
        }
        if(scale != null)
        {
            scale.clear();
            scale = null;
        }
        if(width != null)
        {
            width.clear();
            width = null;
        }
        if(height != null)
        {
            height.clear();
            height = null;
        }
    }

    /**
     * Skips the work when the width is unchanged, so the scale is recomputed only on an actual
     * change; the new scale is the new width over the current height, or 1.0 when the height is
     * zero or negative.
     */
    public final void setWidth(int i)
    {
        if(!isDestroyed && width != null && width.getIntValue() != i)
        {
            width.setInt(i);
            int j = CommonUtils.toInt(height.getValueLazily());
            setScale(j <= 0 ? 1.0D : (float)i / (float)j);
        }
    }

    /**
     * Mirrors setWidth: with width 150 and a new height of 50 the scale becomes 3.0, and a height
     * of zero or below gives 1.0.
     */
    public final void setHeight(int i)
    {
        if(!isDestroyed && height != null && height.getIntValue() != i)
        {
            height.setInt(i);
            int j = CommonUtils.toInt(width.getValueLazily());
            setScale(i <= 0 ? 1.0D : (float)j / (float)i);
        }
    }

    /**
     * False when the property is missing, such as after destroy, or when it holds a false value.
     */
    public final boolean isZoomable()
    {
        boolean flag = true;
        if(zoomable == null || !CommonUtils.toBoolean(zoomable.getValueLazily()))
            flag = false;
        return flag;
    }

    /**
     * Maps "repeat-x" to 1, "repeat-y" to 2 and "repeat" to 3; a missing, empty or other value
     * gives 0, which hasRepeat treats as no repetition.
     */
    public final int getRepeatMode()
    {
        int i = 0;
        String s = getRepeatString();
        if(!StringUtils.isNotEmpty(s))
            i = 0;
        else
        if(Helpers.textEquals(s, "repeat-x", false))
            i = 1;
        else
        if(Helpers.textEquals(s, "repeat-y", false))
            i = 2;
        else
        if(Helpers.textEquals(s, "repeat", false))
            i = 3;
        else
            i = 0;
        return i;
    }

    public final boolean hasRepeat()
    {
        return getRepeatMode() != 0;
    }

}
