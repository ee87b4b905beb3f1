/*
 * Box read from a JSON component that holds a duration in seconds, a repeat count and a
 * doneHandler list. Both attributes are lazy PropertyValues that setAttr can change later and that
 * getAttr and the getters read back as normalized numbers. isTimed and isActive report whether the
 * box has handlers to fire and whether it is live and visible, and destroy first removes any
 * Scheduler timer tied to the box before releasing its attributes.
 */
package com.calreren.sdk.scene;

import com.calreren.sdk.cache.Scheduler;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.style.PropertyValue;

public class DelayAction extends Box {
    private PropertyValue durationAttr;
    private PropertyValue repeatAttr;

    private org.json.simple.JSONArray doneHandler;
    static {
        DelayAction.class.getSimpleName();
    }

    /**
     * Defaults when the component omits them are a duration of 10.0 and a repeat of 1; doneHandler
     * stays as returned by ExpressionValues.getList.
     */
    static DelayAction create(SceneState sceneState, boolean dockingPass, org.json.simple.JSONObject component) {
        DelayAction n = (DelayAction) Component.create(new DelayAction(), sceneState, dockingPass, component);
        Integer repeatAttrValue = 1;
        Double durationAttrValue = 10.0;
        n.durationAttr = PropertyValue.ofCoerced(n, 3, ExpressionValues.getValue(component, "duration"), durationAttrValue, 164);
        n.repeatAttr = PropertyValue.ofCoerced(n, 4, ExpressionValues.getValue(component, "repeat"), repeatAttrValue, 163);
        n.doneHandler = ExpressionValues.getList(component, "doneHandler");
        return n;
    }

    /**
     * Converts seconds to whole milliseconds by truncating: 2.5 gives 2500 and 0.0015 gives 1,
     * while zero, a negative value or a missing attribute fall back to 1 second, which is 1000.
     */
    public final int getDurationMillis() {
        double durationValue;
        if(this.durationAttr != null) {
            durationValue = CommonUtils.toDouble(this.durationAttr.getValueLazily());
        } else {
            durationValue = 1.0;
        }
        if(durationValue <= 0.0) {
            durationValue = 1.0;
        }
        return (int)(durationValue * 1000.0);
    }

    /**
     * Keys 164 and 163 are the keys that create gives the duration and repeat attributes; any
     * other key goes to the base component. Calls after destroy are ignored.
     */
    final void setAttr(int key, Object value) {
        if(!this.isDestroyed) {
            switch(key) {
                case 164: {
                    if(this.durationAttr != null) {
                        this.durationAttr.update(value);
                        return;
                    }
                    return;
                }
                case 163: {
                    if(this.repeatAttr != null) {
                        this.repeatAttr.update(value);
                        return;
                    }
                    return;
                }
                default: {
                    super.setComponentProperty(key, value);
                    return;
                }
            }
        }
    }

    /**
     * Returns a key-value pair holding the normalized value, so key 164 yields milliseconds rather
     * than the stored seconds; returns null after destroy.
     */
    public final Object[] getAttr(int key) {
        if(this.isDestroyed) {
            return null;
        }
        switch(key) {
            case 164: {
                return new Object[] {key, this.getDurationMillis()};
            }
            case 163: {
                return new Object[] {key, this.getRepeatCount()};
            }
        }
        return super.getComponentProperty(key);
    }

    /**
     * A repeat of 0, a negative number or a missing attribute all give 1, so the count is always
     * at least 1.
     */
    public final int getRepeatCount() {
        int repeatValue;
        if(this.repeatAttr != null) {
            repeatValue = CommonUtils.toInt(this.repeatAttr.getValueLazily());
        } else {
            repeatValue = 1;
        }
        if(repeatValue <= 0) {
            return 1;
        }
        return repeatValue;
    }

    /**
     * A timer box gets a timer only when it has actions to fire.
     */
    public final boolean isTimed() {
        return !this.isDestroyed && this.doneHandler != null;
    }

    /**
     * The timer keeps firing while the box is live and visible.
     */
    public final boolean isActive() {
        return !this.isDestroyed && isVisible();
    }

    public final org.json.simple.JSONArray getDoneHandler() {
        return this.doneHandler;
    }

    @Override
    public void destroy() {
        if(!this.isDestroyed) {
            // Removing the timer first means the Scheduler no longer holds this box while its
            // attributes are cleared below.
            Scheduler.getInstance().removeTimerFor(this);
            super.destroy();
            if(this.durationAttr != null) {
                this.durationAttr.clear();
                this.durationAttr = null;
            }
            if(this.repeatAttr != null) {
                this.repeatAttr.clear();
                this.repeatAttr = null;
            }
        }
    }
}
