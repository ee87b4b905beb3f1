/*
 * Builds one copy of a template component for each element of a data list and lays the copies out
 * as a vertical stack, a horizontal row or by their own options. `create` sets up three bindings
 * (data, template, layout) and calls `refresh` at once when a template expression and a data value
 * are both present. `refresh` destroys the previous copies, hides the template, gets a `JSONArray`
 * from the data (as is, or parsed from a string) and hands it to `replicateChildren`. Each copy
 * gets its element as `replicantData` plus its position. Timing for lists bound to `scene.vars.`
 * starts in `refresh` or `markStart` and is logged by `reportLoad` when the box is destroyed.
 */
package com.calreren.sdk.scene;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.style.CompositeKey;
import com.calreren.sdk.style.PropertyValue;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ReplicationBox extends Component {
    private static final String TAG = ReplicationBox.class.getSimpleName();

    private PropertyValue templateBinding;
    private PropertyValue dataBinding;
    private PropertyValue layoutBinding;
    /**
     * Copies built by the latest `refresh`; `refresh` destroys them, removes them from
     * `childBoxes` and empties this list before rebuilding.
     */
    private List<Component> replicas = new ArrayList<Component>();
    /**
     * Milliseconds since epoch, set by `refresh` and `markStart`; `reportLoad` measures elapsed
     * time from it.
     */
    private long startTime;
    /**
     * Set only in `create`, when both the template expression is non-empty and the data value is
     * non-null; it gates the first `refresh`.
     */
    private boolean loaded;

    static ReplicationBox create(SceneState sceneState, boolean isReplica, JSONObject attrs) {
        ReplicationBox result = (ReplicationBox) create(new ReplicationBox(), sceneState, isReplica, attrs);
        result.replicas = new ArrayList<Component>();

        // list binding
        Object obj = ExpressionValues.getValue(attrs, "replicationData");
        result.dataBinding =
                PropertyValue.ofCoerced(result, 5, obj, obj, 149);

        // template
        obj = ExpressionValues.getValue(attrs, "replicationTemplate");
        result.templateBinding =
                PropertyValue.ofCoerced(result, 1, obj, obj, 151);

        String layout = ExpressionValues.getStringOrNull(attrs, "replicationLayout");
        result.layoutBinding =
                PropertyValue.ofCoerced(result, 6, layout, layout, 150);

        if (StringUtils.isNotEmpty(result.templateBinding.getExpression())
                && result.dataBinding.getValueLazily() != null) {
            result.loaded = true;
        }

        if (result.loaded) {
            result.refresh();
        }

        return result;
    }

    /**
     * Returns without creating anything on a null or empty array. An exception partway leaves the
     * copies already added in place.
     */
    private void replicateChildren(Component template, JSONArray arr) {
        if (arr == null || arr.size() == 0)
            return;

        try {
            // remove the template's name so replicants don't reuse it
            JSONObject options = new JSONObject(template.jsonObject);
            options.remove("name");

            // The layout is read once, so all copies in one pass use the same placement.
            int type = getLayoutType();
            Component previous = null;
            for (int i = 0, len = arr.size(); i < len; ++i) {
                options.put("replicantData", arr.get(i));
                switch (type) {
                    // With three elements stacked vertically, the first gets `top` "0" and the
                    // second and third get the `prevSibling` expression, so each sits below the
                    // one before it.
                    case 0:
                        // standard; stack vertically
                        if (previous != null)
                            options.put("top", "^prevSibling.top + prevSibling.outerHeight");
                        else
                            options.put("top", "0");
                        break;
                    case 1:
                        // stack horizontally
                        if (previous != null)
                            options.put("left", "^prevSibling.left + prevSibling.outerWidth");
                        else
                            options.put("left", "0");
                        break;
                    default:
                        // leave the options as-is, and let the layout handle it
                        break;
                }

                Component replica = createChild(this, sceneState, false, options);
                // Marks the component as a copy and freezes its owning scene, if it has one.
                replica.replicated = true;
                if (replica.ownerScene != null)
                    replica.ownerScene.frozen = true;

                // Zero-based position in the array; for example, the third element gets index 2.
                replica.indexValue = PropertyValue.ofValue(replica, 4,
                        Integer.valueOf(i), 148);
                // layout dependency on previous replicant
                if (previous != null)
                    replica.prevSibling = previous;

                replicas.add(replica);
                // The parent is this box, so copies are attached here rather than to the
                // template's parent.
                replica.parent = this;

                initBox(replica);
                // Chains the next replica's layout to this one; the first replica starts at 0.
                previous = replica;
            }
        } catch (Exception e) {
        }
    }

    /**
     * True only when the data binding is not constant, its expression contains `scene.vars.`, and
     * its raw value is a `JSONArray` or a string that `parseList` accepts. This limits timing to
     * lists fed by scene variables.
     */
    private boolean hasSceneVars() {
        boolean result = false;
        if (dataBinding != null && !dataBinding.isConstant()) {
            String expression = dataBinding.getExpression();
            if (StringUtils.isNotEmpty(expression) && expression.contains("scene.vars.")) {
                Object obj = dataBinding.getRawValue();
                if (obj != null) {
                    result =
                            obj instanceof JSONArray
                                    || (obj instanceof String && ExpressionValues
                                            .parseList((String) obj) != null);
                }
            }
        }

        return result;
    }

    /**
     * Maps "horizontal" to 1 and "custom" to 2; a null, empty or other string gives 0, the
     * vertical stack. Matching is case-sensitive.
     */
    private int getLayoutType() {
        int result = 0;
        if (layoutBinding != null) {
            String layoutType = CommonUtils.toStringValue(layoutBinding.getValueLazily());
            if (StringUtils.isNotEmpty(layoutType)) {
                if (layoutType.equals("horizontal")) {
                    result = 1;
                } else if (layoutType.equals("custom")) {
                    result = 2;
                }
            }
        }

        return result;
    }

    /**
     * Logs the time since `startTime` in seconds; for example, 2500 ms gives 2.5.
     */
    final void reportLoad() {
        if (hasSceneVars()) {
            String varName = null;
            if (dataBinding != null && !dataBinding.isCleared()) {
                String expression = dataBinding.getExpression();
                // This is the first occurrence; with expression "scene.vars.items" the name
                // becomes "items".
                int lastIdx = expression.indexOf("scene.vars.");
                // 11 is the length of "scene.vars.", so at least one character must follow it.
                if (lastIdx >= 0 && lastIdx + 11 < expression.length()) {
                    varName = expression.substring(lastIdx + "scene.vars.".length());
                }
            }
            if (sceneState != null) {
                ReportManager.getInstance().logListViewTime(
                        CompositeKey.of(sceneState.id, sceneState.contentKey), varName,
                        (System.currentTimeMillis() - startTime) / 1000.0F);
            }
        }
    }

    /**
     * A destroyed box ignores every code. Code 146 is ignored; 149, 151 and 150 update the data,
     * template and layout bindings; any other code goes to `setComponentProperty`. Updating a
     * binding here does not call `refresh`.
     */
    final void setBinding(int bindingType, Object value) {
        if (isDestroyed)
            return;

        switch (bindingType) {
            case 146:
                break;
            case 149:
                if (dataBinding != null)
                    dataBinding.update(value);
                break;
            case 151:
                if (templateBinding != null)
                    templateBinding.update(value);
                break;
            case 150:
                if (layoutBinding != null)
                    layoutBinding.update(value);
                break;

            default:
                super.setComponentProperty(bindingType, value);
                break;
        }
    }
    
    /**
     * Returns null once destroyed; otherwise returns a pair of the code and its value.
     */
    public final Object[] getBindingState(int nameType) {
        Object[] result = null;
        if (!isDestroyed) {
            result = new Object[2];
            result[0] = Integer.valueOf(nameType);
            switch (nameType) {
                case 146:
                    break;
                case 149:
                    result[1] = dataBinding != null ? dataBinding.getValueLazily() : null;
                    break;
                case 150:
                    // Gives the computed layout number, not the raw layout string.
                    result[1] =
                            Integer.valueOf(getLayoutType());
                    break;
                case 151:
                    result[1] =
                            templateBinding != null ? CommonUtils.toStringValue(templateBinding
                                    .getValueLazily()) : null;
                    break;
                default:
                    // Replaces the whole pair with the result from the superclass.
                    result = super.getComponentProperty(nameType);
                    break;
            }
        }

        return result;
    }

    /**
     * Restarts timing only for lists bound to scene variables, unlike `refresh`, which always
     * resets it.
     */
    final void markStart() {
        if (hasSceneVars()) {
            startTime = System.currentTimeMillis();
        }
    }

    public final void refresh() {
        // Reset on every rebuild, so `reportLoad` measures from the latest refresh or `markStart`.
        startTime = System.currentTimeMillis();

        // get rid of old replicants
        for (Component replica : replicas) {
            replica.destroy();
        }
        // Copies leave `childBoxes` before `updateChildExtents`, so extents are recomputed without
        // them.
        childBoxes.removeAll(replicas);
        replicas.clear();
        super.updateChildExtents();

        if (templateBinding != null) {
            Component template = CommonUtils.asSdkObject(templateBinding.getValueLazily());
            // A missing template, or one that resolves to this box itself, produces no copies
            // after the old ones are removed.
            if (template != null && template != this) {
                // The template is hidden by giving it a constant false visibility, so only its
                // copies show.
                template.visibleValue =
                        PropertyValue.ofValue(template, 0,
                                Boolean.FALSE, 53);

                if (dataBinding != null) {
                    Object obj = dataBinding.getValueLazily();
                    if (obj != null) {
                        if (obj instanceof JSONArray) {
                            replicateChildren(template, (JSONArray) obj);
                        } else if (obj instanceof String) {
                            String arrayStr = (String) obj;
                            replicateChildren(template, ExpressionValues.parseList(arrayStr));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void destroy() {
        if (isDestroyed)
            return;

        // Runs first because `dataBinding` is still set here and is cleared below.
        reportLoad();
        super.destroy();

        if (replicas != null) {
            replicas.clear();
        }
        if (dataBinding != null) {
            dataBinding.clear();
            dataBinding = null;
        }
        if (templateBinding != null) {
            templateBinding.clear();
            templateBinding = null;
        }
    }
}
