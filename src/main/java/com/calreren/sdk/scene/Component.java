/*
 * Turns scene JSON into a tree of boxes and keeps, per box, its attribute values, style objects,
 * computed sizes, included scene and animation targets. create fills a box in a fixed order:
 * id-tagged PropertyValues, then style objects, then children through createChild, which sets the
 * thread-local parent around each build, then the included scene. Writes arrive by id at
 * setComponentProperty, reach the style objects and rerun updateLayout. A changed extent makes the
 * parent recompute its child maxima, and every changed size notifies observers. The tree walks and
 * destroy treat an included scene's root box as one more child.
 */
package com.calreren.sdk.scene;

import android.widget.FrameLayout;

import com.calreren.sdk.action.Action;
import com.calreren.sdk.cache.Scheduler;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.style.BorderAttributes;
import com.calreren.sdk.style.Bounds;
import com.calreren.sdk.style.CompositeKey;
import com.calreren.sdk.style.MarginStyle;
import com.calreren.sdk.style.Padding;
import com.calreren.sdk.style.PositionAttributes;
import com.calreren.sdk.style.PropertyKeys;
import com.calreren.sdk.style.PropertyValue;
import com.calreren.sdk.style.RoundedCorners;
import com.calreren.sdk.style.ViewTypes;
import com.calreren.sdk.ui.view.ContentSource;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A box of a scene: the base of every scene element. It owns the box model (position, margin,
 * padding, border, corners), the common attributes (ids 50 to 60, 94 to 106, 146 to 148, 183),
 * its child boxes (JSON key "boxes") and the scene it includes (keys "include" and
 * "includeContentId"). Sizes are in dp; getLayoutParams converts them to pixels.
 */
public class Component extends Node {
    private static final String TAG = Component.class.getSimpleName();

    /**
     * JSON key of the list of child box definitions.
     */
    static final String CHILD_BOXES = "boxes";

    /**
     * Parent of the box being built on this thread, so that a box knows its parent while its
     * layout expressions are written.
     */
    private static final ThreadLocal<Component> BUILDING_PARENT = new ThreadLocal<Component>();

    /**
     * This is the ViewTypes id of the JSON "type". Attribute 51 tests for 2, isReplicator tests
     * for 7, and isGestureTarget tests for 6, 8 and 10.
     */
    int componentType;
    /**
     * It is set to name at creation, so getName gives the same text either way unless one of them
     * is changed later.
     */
    String boxId;
    String name;
    SceneState sceneState;
    /**
     * The scene included by this box, or null.
     */
    SceneState ownerScene;
    Component parent;
    /**
     * This is the previous child in JSON order, skipping entries that produced no box; it is null
     * for the first child. Attribute 146 returns it.
     */
    Component prevSibling;
    /**
     * Every walk and search iterates over a copy of this list, so destroying or adding boxes
     * during a walk does not throw ConcurrentModificationException.
     */
    List<Component> childBoxes = new ArrayList<Component>();
    JSONObject jsonObject;
    boolean replicated;
    /**
     * When set, destroy returns at once and leaves this box and everything beneath it alive.
     */
    boolean persistent;
    /**
     * Whether the boxes of this tree are registered by id with their scene.
     */
    boolean registered;
    /**
     * Set once prepareBox has run; nothing in this class resets it.
     */
    boolean prepared;
    /**
     * Set by setView and dropped for descendants by an ancestor's detach; isAttached tests it.
     */
    ContentSource view;
    PositionAttributes layout;
    MarginStyle marginStyle;
    Padding paddingStyle;
    BorderAttributes borderStyle;
    RoundedCorners corners;

    /**
     * Each value is tagged with the attribute id that setComponentProperty and
     * getComponentProperty switch on. Once a value is cleared, update and the setters skip it, and
     * getters fall back to their defaults only when the value is null.
     */
    PropertyValue opacityValue;
    PropertyValue visibleValue;
    PropertyValue confirmValue;
    PropertyValue confirmMessageValue;
    PropertyValue confirmNoValue;
    PropertyValue confirmYesValue;
    PropertyValue fgColorValue;
    PropertyValue bgColorValue;
    PropertyValue blurValue;
    PropertyValue includeValue;
    PropertyValue includeContentValue;
    PropertyValue includedValue;
    PropertyValue scrollXValue;
    PropertyValue scrollYValue;
    PropertyValue replicantDataValue;
    PropertyValue indexValue;
    PropertyValue pressableValue;
    JSONArray pressHandler;
    JSONArray doneHandler;
    JSONArray onScroll;

    /**
     * Computed sizes in dp, pushed by the box's PropertyValues and by its own layout pass.
     */
    private final Bounds margin = new Bounds();
    private final Bounds padding = new Bounds();
    private final Bounds border = new Bounds();
    /**
     * Edges of the box inside its parent: left, top, right = left + width, bottom = top + height.
     * Animations move these edges.
     */
    private final Bounds frame = new Bounds();
    /**
     * Ids 94 to 101: innerWidth, innerHeight, outerWidth, outerHeight, extentX, extentY,
     * maxChildExtentX, maxChildExtentY.
     */
    private final int[] sizes = new int[8];

    /**
     * These hold, per animated property (indexed as in currentValue), the start and end values
     * written by prepareAnimation and prepareExpando. getStartValue and getTargetValue read them.
     */
    private final double[] animationStart = new double[8];
    private final double[] animationTarget = new double[8];

    public Component() {
        setNodeType(NODETYPE_BOX);
    }

    /**
     * Reads the common attributes, builds the style objects, the child boxes and the included
     * scene into target, and returns it. With register set, the boxes are registered by id with
     * their scene; the flag is handed on to the child boxes and the included scene.
     */
    static Component create(Component target, SceneState state, boolean register, JSONObject json) {
        // The parent is taken from the thread-local, so a box built through createChild knows its
        // parent before any of its PropertyValues exist. A box built directly gets null.
        target.parent = BUILDING_PARENT.get();
        target.sceneState = state;
        target.jsonObject = json;
        target.registered = register;
        target.componentType = ViewTypes.getTypeId(ExpressionValues.getStringOrNull(json, "type"));
        target.name = ExpressionValues.getStringOrNull(json, "name");
        target.boxId = target.name;
        // The box is in its scene's registry before any of its PropertyValues are created.
        if (register && state != null)
            state.registerBox(target);

        // The last argument is the attribute id, for example 52 for opacity. The second argument
        // follows the kind of the fourth: 0 beside booleans, 3 beside doubles, 4 beside ints and 6
        // beside strings.
        target.opacityValue = PropertyValue.ofCoerced(target, 3, ExpressionValues.getValue(json, "opacity"), 1.0, 52);
        target.visibleValue = PropertyValue.ofCoerced(target, 0, ExpressionValues.getValue(json, "visible"), true, 53);
        target.confirmValue = PropertyValue.ofCoerced(target, 0, ExpressionValues.getValue(json, "pressConfirmation"), false, 54);
        target.confirmMessageValue = PropertyValue.ofCoerced(target, 6, ExpressionValues.getValue(json, "pressConfirmationMessage"), "", 55);
        target.confirmNoValue = PropertyValue.ofCoerced(target, 6, ExpressionValues.getValue(json, "pressConfirmationNoLabel"), "No", 56);
        target.confirmYesValue = PropertyValue.ofCoerced(target, 6, ExpressionValues.getValue(json, "pressConfirmationYesLabel"), "Yes", 57);
        target.fgColorValue = PropertyValue.ofCoerced(target, 6, ExpressionValues.getValue(json, "fgColor"), null, 58);
        target.bgColorValue = PropertyValue.ofCoerced(target, 6, ExpressionValues.getValue(json, "bgColor"), null, 59);
        target.blurValue = PropertyValue.ofCoerced(target, 3, ExpressionValues.getValue(json, "blur"), 0.0, 60);
        target.includeValue = PropertyValue.ofCoerced(target, 6, ExpressionValues.getValue(json, "include"), null, 102);
        target.includeContentValue = PropertyValue.ofCoerced(target, 6, ExpressionValues.getValue(json, "includeContentId"), null, 103);
        target.includedValue = PropertyValue.ofCoerced(target, 0, ExpressionValues.getValue(json, "included"), true, 104);
        target.scrollXValue = PropertyValue.ofCoerced(target, 4, ExpressionValues.getValue(json, "scrollX"), 0, 105);
        target.scrollYValue = PropertyValue.ofCoerced(target, 4, ExpressionValues.getValue(json, "scrollY"), 0, 106);
        // replicantData is the one attribute built with ofValue, which takes no fallback argument.
        target.replicantDataValue = PropertyValue.ofValue(target, 5, ExpressionValues.getValue(json, "replicantData"), 147);
        target.pressableValue = PropertyValue.ofCoerced(target, 0, ExpressionValues.getValue(json, "pressable"), true, 183);
        target.pressHandler = ExpressionValues.getList(json, "pressHandler");
        target.doneHandler = ExpressionValues.getList(json, "doneHandler");
        target.onScroll = ExpressionValues.getList(json, "onScroll");

        // The style objects exist before any child is built, so they are in place whenever a child
        // reaches its parent during creation.
        target.layout = PositionAttributes.create(target, json);
        target.marginStyle = MarginStyle.create(target, json);
        target.paddingStyle = Padding.create(target, json);
        target.borderStyle = BorderAttributes.create(target, json);
        target.corners = RoundedCorners.create(target, json);

        JSONArray children = ExpressionValues.getList(json, CHILD_BOXES);
        if (children != null) {
            Component previous = null;
            // Null entries and entries that yield no box are skipped without a gap in the chain,
            // so prevSibling always links boxes actually added.
            for (int i = 0; i < children.size(); i++) {
                JSONObject childJson = ExpressionValues.getMapAt(children, i);
                if (childJson == null)
                    continue;
                // The child is built through createChild, so the thread-local parent is target for
                // that child's whole build, nested boxes included.
                Component child = createChild(target, state, register, childJson);
                if (child == null)
                    continue;
                child.prevSibling = previous;
                target.childBoxes.add(child);
                previous = child;
            }
        }

        if (target.hasTemplateRef())
            target.loadInclude();
        return target;
    }

    static Component createDefault(SceneState state, boolean register, JSONObject json) {
        return create(new Box(), state, register, json);
    }

    /**
     * Builds a box from its JSON as a child of parent (null for a scene's top box).
     */
    static Component createChild(Component parent, SceneState state, boolean register, JSONObject json) {
        // The previous parent is saved and restored instead of cleared, so nested builds unwind.
        // Building A's child B, and then B's child C, sets A, then B, then A again once C is done.
        Component previous = BUILDING_PARENT.get();
        BUILDING_PARENT.set(parent);
        try {
            return VariableStore.createComponent(state, register, json);
        } finally {
            // finally restores it even when building throws, so a failed box leaves no stale
            // parent on this thread for later builds.
            BUILDING_PARENT.set(previous);
        }
    }

    /**
     * Drops the included scene and builds the one that the include attributes name, when its
     * template is stored.
     */
    private void loadInclude() {
        // Any previous included scene is torn down first, so this can run again whenever the
        // include attribute is replaced.
        if (ownerScene != null) {
            if (ownerScene.rootBox != null)
                ownerScene.rootBox.destroy();
            ownerScene.dispose();
            ownerScene = null;
        }
        String sceneId = getInclude();
        // An empty id, or one that isNotMinusOne rejects, leaves the box without an included
        // scene, because the old one is already gone at this point.
        if (!StringUtils.isNotEmpty(sceneId) || !StringUtils.isNotMinusOne(sceneId))
            return;
        SceneTemplate template = CalrerenCore.getInstance().settings.getScene(sceneId);
        // A scene id with no stored template likewise leaves the box without an included scene.
        if (template == null)
            return;
        ownerScene = VariableStore.makeEntry(this, template, sceneId, getIncludeAction());
        ownerScene.loadRootBox(this, registered);
    }

    // ---------------------------------------------------------------- attribute dispatch

    /**
     * Sets one attribute: box-model ids go to the owning style object, the common ids to this
     * box. A null value re-evaluates an expression-backed attribute.
     */
    void setComponentProperty(int id, Object value) {
        // A destroyed box ignores writes, since its style objects and values have already been
        // released.
        if (isDestroyed)
            return;
        if (PropertyKeys.isOffsetProperty(id)) {
            if (layout != null) {
                layout.setAttribute(id, value);
                // applyOffset runs only after the layout has taken the new value, because it reads
                // that value back.
                applyOffset(id);
            }
        } else if (PropertyKeys.isMarginProperty(id)) {
            if (marginStyle != null)
                marginStyle.update(id, value);
            // updateLayout runs even without a style object; that side of the box model is then
            // read as 0.
            updateLayout();
        } else if (PropertyKeys.isPaddingProperty(id)) {
            if (paddingStyle != null)
                paddingStyle.setValue(id, value);
            updateLayout();
        } else if (PropertyKeys.isBorderProperty(id)) {
            if (borderStyle != null)
                borderStyle.setAttribute(id, value);
            updateLayout();
        } else if (PropertyKeys.isRoundedCornerProperty(id)) {
            // Corners do not enter any size, so no layout pass follows.
            if (corners != null)
                corners.setValue(id, value);
        } else {
            // Ids missing from this list, such as 50, 51, the computed sizes 94 to 101 and 146,
            // are read-only and fall through to the default.
            switch (id) {
                case 52: update(opacityValue, value); break;
                case 53: update(visibleValue, value); break;
                case 54: update(confirmValue, value); break;
                case 55: update(confirmMessageValue, value); break;
                case 56: update(confirmNoValue, value); break;
                case 57: update(confirmYesValue, value); break;
                case 58: update(fgColorValue, value); break;
                case 59: update(bgColorValue, value); break;
                case 60: update(blurValue, value); break;
                case 102: update(includeValue, value); break;
                case 103: update(includeContentValue, value); break;
                case 104: update(includedValue, value); break;
                case 105: update(scrollXValue, value); break;
                case 106: update(scrollYValue, value); break;
                case 147: update(replicantDataValue, value); break;
                case 148: update(indexValue, value); break;
                case 183: update(pressableValue, value); break;
                default: break;
            }
        }
    }

    private static void update(PropertyValue value, Object newValue) {
        if (value != null && !value.isCleared())
            value.update(newValue);
    }

    /**
     * Pushes the current value of an offset attribute through the box model.
     */
    private void applyOffset(int id) {
        PropertyValue value = offsetValue(id);
        // Integer.MIN_VALUE marks an unset int (the value Helpers.isSet tests for), so an unset
        // offset never reaches the layout.
        if (value == null || value.isCleared() || value.getIntValue() == Integer.MIN_VALUE)
            return;
        switch (id) {
            case 80: layout.applyLeft(value.getIntValue()); break;
            case 81: layout.applyTop(value.getIntValue()); break;
            case 82: layout.applyWidth(value.getIntValue()); break;
            case 83: layout.applyHeight(value.getIntValue()); break;
            default: break;
        }
    }

    /**
     * Ids 80 to 83 are left, top, width and height. Any other offset id gives null, so applyOffset
     * skips it.
     */
    private PropertyValue offsetValue(int id) {
        if (layout == null)
            return null;
        switch (id) {
            case 80: return layout.getLeft();
            case 81: return layout.getTop();
            case 82: return layout.getWidth();
            case 83: return layout.getHeight();
            default: return null;
        }
    }

    /**
     * Returns {id, value} for one attribute, or null once destroyed.
     */
    public Object[] getComponentProperty(int id) {
        if (isDestroyed)
            return null;
        if (PropertyKeys.isOffsetProperty(id))
            return layout != null ? layout.getAttribute(id) : new Object[] {id, null};
        if (PropertyKeys.isMarginProperty(id))
            return marginStyle != null ? marginStyle.getState(id) : new Object[] {id, null};
        if (PropertyKeys.isPaddingProperty(id))
            return paddingStyle != null ? paddingStyle.getPropertyPair(id) : new Object[] {id, null};
        if (PropertyKeys.isBorderProperty(id))
            return borderStyle != null ? borderStyle.getAttribute(id) : new Object[] {id, null};
        if (PropertyKeys.isRoundedCornerProperty(id))
            return corners != null ? corners.getPropertyPair(id) : new Object[] {id, null};
        Object value = null;
        switch (id) {
            case 50: value = isRoot(); break;
            // Attribute 51 is true only for type id 2.
            case 51: value = componentType == 2; break;
            case 52: value = getOpacity(); break;
            case 53: value = isVisible(); break;
            case 54: value = isConfirmRequired(); break;
            case 55: value = getConfirmMessage(); break;
            case 56: value = getCancelLabel(); break;
            case 57: value = getConfirmLabel(); break;
            case 58: value = getTextColor(); break;
            case 59: value = getBackgroundColor(); break;
            case 60: value = blurValue != null ? CommonUtils.toDouble(blurValue.getValueLazily()) : 0.0; break;
            case 94: case 95: case 96: case 97: case 98: case 99: case 100: case 101:
                // Ids 94 to 101 map to sizes[0] to sizes[7]; for example, 96 (outerWidth) is
                // sizes[2].
                value = sizes[id - 94];
                break;
            case 102: value = getInclude(); break;
            case 103: value = getIncludeAction(); break;
            case 104: value = isIncluded(); break;
            // The scroll offsets can be null here, unlike most attributes, which fall back to a
            // default.
            case 105: value = scrollXValue != null ? scrollXValue.getIntValue() : null; break;
            case 106: value = scrollYValue != null ? scrollYValue.getIntValue() : null; break;
            case 146: value = prevSibling; break;
            case 147: value = replicantDataValue != null ? replicantDataValue.getValueLazily() : null; break;
            case 148: value = indexValue != null ? indexValue.getValueLazily() : null; break;
            case 183: value = isEnabled(); break;
            default: break;
        }
        return new Object[] {id, value};
    }

    /**
     * Replaces the include attribute (102) with the given value and loads the scene it names.
     */
    public final void setProperty(PropertyValue include) {
        if (isDestroyed || include == null)
            return;
        // The old value is cleared unless it is the same object passed in, so passing the current
        // value again keeps it live.
        if (includeValue != null && includeValue != include)
            includeValue.clear();
        includeValue = include;
        loadInclude();
    }

    // ---------------------------------------------------------------- layout

    private static int intOf(PropertyValue value) {
        // Missing, cleared and unset values all count as 0 in the layout arithmetic.
        if (value == null || value.isCleared())
            return 0;
        int i = value.getIntValue();
        return i == Integer.MIN_VALUE ? 0 : i;
    }

    /**
     * Stores one computed size and tells its observers when it changed.
     */
    private boolean setSize(int id, int value) {
        // An unchanged size returns false without notifying anyone, which keeps the parent's
        // extent pass from running when nothing moved.
        if (sizes[id - 94] == value)
            return false;
        sizes[id - 94] = value;
        notifyObserversForAttribute(id);
        return true;
    }

    /**
     * Recomputes the horizontal box model from left, width, margins, padding and border.
     */
    public final void updateHorizontalLayout() {
        if (isDestroyed || layout == null)
            return;
        // Worked example: left 10, width 100, margins 5 and 7, padding 4 and 6. That gives
        // innerWidth 100-4-6 = 90, outerWidth 100+5+7 = 112, extentX 10+100+7 = 117, and a frame
        // from 10 to 110.
        int x = intOf(layout.getLeft());
        int w = intOf(layout.getWidth());
        int ml = marginStyle != null ? intOf(marginStyle.getMarginLeftProperty()) : 0;
        int mr = marginStyle != null ? intOf(marginStyle.getMarginRightProperty()) : 0;
        int pl = paddingStyle != null ? intOf(paddingStyle.getPaddingLeft()) : 0;
        int pr = paddingStyle != null ? intOf(paddingStyle.getPaddingRight()) : 0;
        margin.setLeft(ml);
        margin.setRight(mr);
        padding.setLeft(pl);
        padding.setRight(pr);
        if (borderStyle != null) {
            border.setLeft(intOf(borderStyle.getLeft()));
            border.setRight(intOf(borderStyle.getRight()));
        }
        frame.setLeft(x);
        frame.setRight(x + w);
        // The inner width is clamped at 0, so padding wider than the box gives 0, never a negative
        // width.
        setSize(94, Math.max(0, w - pl - pr));
        setSize(96, w + ml + mr);
        // Only a changed extentX makes the parent recompute its maxChildExtent sizes (100 and
        // 101). The parent's own extents are not recomputed by this call.
        if (setSize(98, x + w + mr) && parent != null)
            parent.updateChildExtents();
    }

    /**
     * Vertical counterpart of updateHorizontalLayout.
     */
    public final void updateVerticalLayout() {
        if (isDestroyed || layout == null)
            return;
        int y = intOf(layout.getTop());
        int h = intOf(layout.getHeight());
        int mt = marginStyle != null ? intOf(marginStyle.getMarginTopProperty()) : 0;
        int mb = marginStyle != null ? intOf(marginStyle.getMarginBottomProperty()) : 0;
        int pt = paddingStyle != null ? intOf(paddingStyle.getPaddingTop()) : 0;
        int pb = paddingStyle != null ? intOf(paddingStyle.getPaddingBottom()) : 0;
        margin.setTop(mt);
        margin.setBottom(mb);
        padding.setTop(pt);
        padding.setBottom(pb);
        if (borderStyle != null) {
            border.setTop(intOf(borderStyle.getTop()));
            border.setBottom(intOf(borderStyle.getBottom()));
        }
        frame.setTop(y);
        frame.setBottom(y + h);
        setSize(95, Math.max(0, h - pt - pb));
        setSize(97, h + mt + mb);
        if (setSize(99, y + h + mb) && parent != null)
            parent.updateChildExtents();
    }

    /**
     * Horizontal runs first, then vertical, and each may start the parent's child-extent pass
     * separately.
     */
    final void updateLayout() {
        updateHorizontalLayout();
        updateVerticalLayout();
    }

    /**
     * Recomputes maxChildExtentX and maxChildExtentY from the visible child boxes and the root
     * box of the included scene.
     */
    final void updateChildExtents() {
        if (isDestroyed)
            return;
        int maxX = 0;
        int maxY = 0;
        List<Component> kids = new ArrayList<Component>(childBoxes);
        // The included scene's root box counts as a child, so an include box's extents grow with
        // the scene it shows.
        if (ownerScene != null && ownerScene.rootBox != null)
            kids.add(ownerScene.rootBox);
        for (Component kid : kids) {
            // Hidden and destroyed children are left out. Children with extentX 117 and 80, the
            // first one hidden, give maxChildExtentX 80. With no visible child, both maxima are 0.
            if (kid == null || kid.isDestroyed || !kid.isVisible())
                continue;
            // The child's extents are read straight from its sizes array, so they are whatever its
            // last layout pass stored.
            maxX = Math.max(maxX, kid.sizes[98 - 94]);
            maxY = Math.max(maxY, kid.sizes[99 - 94]);
        }
        setSize(100, maxX);
        setSize(101, maxY);
    }

    /**
     * Resolves the box's layout before it is bound: expression-valued margins, padding and
     * position, then the computed sizes.
     */
    public void prepareBox() {
        if (isDestroyed)
            return;
        if (marginStyle != null)
            marginStyle.reapplyMargins();
        if (paddingStyle != null)
            paddingStyle.syncPaddingValues();
        if (layout != null)
            layout.resolveAll();
        // Sizes are computed only after every style has resolved its values, and the child extents
        // only after this box's own layout.
        updateLayout();
        updateChildExtents();
        prepared = true;
    }

    /**
     * Adds a box built for this one (a replica) as a child and prepares it.
     */
    final void initBox(Component child) {
        if (child == null)
            return;
        // The parent is set directly here, not through the thread-local that create uses.
        child.parent = this;
        childBoxes.add(child);
        // The child is prepared after it is in the list, so an extent change it reports reaches
        // this box. updateChildExtents still runs afterwards for the case where the child's
        // extents did not change.
        child.prepareBox();
        updateChildExtents();
    }

    public final FrameLayout.LayoutParams getLayoutParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                CommonUtils.dpToPxInt(Math.max(0, frame.getRight() - frame.getLeft())),
                CommonUtils.dpToPxInt(Math.max(0, frame.getBottom() - frame.getTop())));
        // The margins place the box inside the parent's padding: a frame left of 10 dp with a
        // parent padding-left of 4 dp gives leftMargin dpToPxInt(14).
        lp.leftMargin = CommonUtils.dpToPxInt(frame.getLeft() + (parent != null ? parent.padding.getLeft() : 0));
        lp.topMargin = CommonUtils.dpToPxInt(frame.getTop() + (parent != null ? parent.padding.getTop() : 0));
        return lp;
    }

    public final PositionAttributes getDimensions() { return layout; }

    public final Bounds getMargin() { return margin; }
    public final Bounds getPadding() { return padding; }
    public final Bounds getBorder() { return border; }
    public final Bounds getGutters() { return frame; }

    public final BorderAttributes getBorderAttributes() { return borderStyle; }

    public final RoundedCorners getRoundedCorners() { return corners; }

    /**
     * Width and height of the content (children plus padding), in dp.
     */
    public final int getContentWidth() {
        // This is maxChildExtentX plus the horizontal padding; for example, children reaching 117
        // dp with padding 4 and 6 give 127.
        return sizes[100 - 94] + padding.getLeft() + padding.getRight();
    }

    public final int getContentHeight() {
        return sizes[101 - 94] + padding.getTop() + padding.getBottom();
    }

    /**
     * 0 while the box is frozen (hidden), 3 once its size is restored, as AdjustBoundsAction
     * queues them.
     */
    public final int getSizingMode() {
        return isVisible() ? 3 : 0;
    }

    public final boolean isRoot() {
        return parent == null;
    }

    /**
     * Whether text in this box sizes itself: its width or height is automatic.
     */
    public final boolean hasAutoSize() {
        // Both the width and height values must exist; after that, any one auto value or the
        // layout's own auto flag is enough.
        return layout != null && layout.getWidth() != null && layout.getHeight() != null
                && (layout.getWidth().isAuto() || layout.getHeight().isAuto() || layout.isAutoSized());
    }

    /**
     * The width left for this box's content inside its parent, in dp: the parent's inner width
     * (the screen width for a root box) less this box's margins and padding.
     */
    public final int getAvailableWidth() {
        // sizes[0] is the parent's innerWidth (94), and a root box uses the width from
        // CalrerenCore's settings. A parent inner width of 90 with margins 5 and 7 and padding 4
        // and 6 gives 90-22 = 68.
        int width = parent != null ? parent.sizes[0] : CalrerenCore.getInstance().settings.getWidth();
        return width - margin.getLeft() - margin.getRight() - padding.getLeft() - padding.getRight();
    }

    // ---------------------------------------------------------------- scroll

    /**
     * Scroll switches of a box, whole and per axis.
     */
    public static final class ScrollSettings {
        /**
         * getScrollSettings fills vertical and horizontal, and the per-axis instances it creates
         * leave their own vertical and horizontal null.
         */
        private final boolean enabled;
        private ScrollSettings vertical;
        private ScrollSettings horizontal;

        ScrollSettings(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public ScrollSettings getVertical() {
            return vertical;
        }

        public ScrollSettings getHorizontal() {
            return horizontal;
        }
    }

    /**
     * True when the content is wider than the box.
     */
    public final boolean isScrollEnabled() {
        // A content width of 127 against a width attribute of 100 enables horizontal scrolling,
        // while 100 against 100 does not.
        return layout != null && getContentWidth() > intOf(layout.getWidth());
    }

    /**
     * True when the content is taller than the box.
     */
    public final boolean isVerticalScrollEnabled() {
        return layout != null && getContentHeight() > intOf(layout.getHeight());
    }

    public final boolean isScrollable() {
        return isScrollEnabled() || isVerticalScrollEnabled();
    }

    public final ScrollSettings getScrollSettings() {
        // Every flag is computed at the moment of the call, so the result is a snapshot and does
        // not follow later layout changes.
        ScrollSettings settings = new ScrollSettings(isScrollable());
        settings.vertical = new ScrollSettings(isVerticalScrollEnabled());
        settings.horizontal = new ScrollSettings(isScrollEnabled());
        return settings;
    }

    /**
     * Records a scroll offset of the box's view without sending it back to the view.
     */
    public final void setScrollX(int x) {
        if (scrollXValue != null && !scrollXValue.isCleared())
            scrollXValue.updateInt(x);
    }

    public final void setScrollY(int y) {
        if (scrollYValue != null && !scrollYValue.isCleared())
            scrollYValue.updateInt(y);
    }

    public final JSONArray getOnScroll() {
        return onScroll;
    }

    /**
     * The first "pull" child box, whose actions refresh this box.
     */
    public final ActionNode getRefreshAction() {
        // The first live ActionNode in child order wins, and an included scene's root box is not
        // searched.
        for (Component kid : new ArrayList<Component>(childBoxes)) {
            if (kid instanceof ActionNode && !kid.isDestroyed)
                return (ActionNode) kid;
        }
        return null;
    }

    /**
     * This box when it is a swipe box, else its first swipe child box.
     */
    public final SwipeComponent getSwipeComponent() {
        if (this instanceof SwipeComponent)
            return (SwipeComponent) this;
        // Only direct children are searched, one level deep.
        for (Component kid : new ArrayList<Component>(childBoxes)) {
            if (kid instanceof SwipeComponent && !kid.isDestroyed)
                return (SwipeComponent) kid;
        }
        return null;
    }

    // ---------------------------------------------------------------- type, tree and scene

    public final int getComponentType() { return componentType; }

    public final SceneState getSceneState() { return sceneState; }

    public final Component getParentComponent() { return parent; }

    public final Component getPrevSibling() {
        return prevSibling;
    }

    public final List<Component> getChildren() {
        return childBoxes;
    }

    /**
     * The direct child box with the given name.
     */
    public final Component findChild(String childName) {
        if (!StringUtils.isNotEmpty(childName))
            return null;
        for (Component kid : new ArrayList<Component>(childBoxes)) {
            // The match is case-sensitive and on name, not boxId, and the first live match wins
            // when names repeat.
            if (kid != null && !kid.isDestroyed && Helpers.textEquals(childName, kid.name, false))
                return kid;
        }
        return null;
    }

    /**
     * The root box of this box's scene.
     */
    public final Component getRootComponent() {
        // A box with no scene, or whose scene has no root box yet, counts as its own root.
        return sceneState != null && sceneState.rootBox != null ? sceneState.rootBox : this;
    }

    /**
     * The include box that shows this box's scene, or null for the top scene.
     */
    public final Component getContainer() {
        return sceneState != null && sceneState.rootBox != null ? sceneState.rootBox.parent : null;
    }

    public final SceneTemplate getDefinition() {
        return sceneState != null ? sceneState.getDefinition() : null;
    }

    public final boolean hasTemplateRef() {
        String include = getInclude();
        return StringUtils.isNotEmpty(include) && StringUtils.isNotMinusOne(include);
    }

    public final SceneState getIncludedScene() { return ownerScene; }

    /**
     * True when the box shows an included scene, whose root box is bound in place of children.
     */
    public final boolean isReplica() {
        return ownerScene != null;
    }

    public final boolean isIncluded() {
        // A box with no included value counts as included.
        return includedValue == null || CommonUtils.toBoolean(includedValue.getValueLazily());
    }

    public final String getInclude() {
        return includeValue != null ? CommonUtils.toStringValue(includeValue.getValueLazily()) : null;
    }

    public final String getIncludeAction() {
        return includeContentValue != null ? CommonUtils.toStringValue(includeContentValue.getValueLazily()) : null;
    }

    /**
     * The include attribute (102).
     */
    public final PropertyValue getStyle() {
        return includeValue;
    }

    /**
     * Scene id and content id of this box's scene.
     */
    public final CompositeKey getIdentity() {
        return sceneState != null ? CompositeKey.of(sceneState.id, sceneState.contentKey) : null;
    }

    /**
     * Scene id and content id of the included scene.
     */
    public final CompositeKey getContentIdentity() {
        return ownerScene != null ? CompositeKey.of(ownerScene.id, ownerScene.contentKey) : null;
    }

    /**
     * An included scene that belongs to a replica is frozen and cannot be replaced.
     */
    public final boolean isDisabled() {
        return isDestroyed || (ownerScene != null && ownerScene.frozen);
    }

    public final boolean isReplicated() {
        return replicated;
    }

    public final boolean isDetached() {
        return isDestroyed || sceneState == null;
    }

    public final boolean isContainer() {
        return !childBoxes.isEmpty();
    }

    public final boolean isReplicator() {
        return componentType == 7;
    }

    final void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /**
     * The name given in the scene, else the id the scene gave the box.
     */
    public final String getName() {
        return name != null ? name : boxId;
    }

    // ---------------------------------------------------------------- tree walks

    private List<Component> subtree() {
        List<Component> result = new ArrayList<Component>();
        collect(result);
        return result;
    }

    /**
     * The walk is pre-order: the box, then its children in order, then the included scene's root
     * box. A destroyed box and everything beneath it are left out.
     */
    private void collect(List<Component> result) {
        if (isDestroyed)
            return;
        result.add(this);
        for (Component kid : new ArrayList<Component>(childBoxes)) {
            if (kid != null)
                kid.collect(result);
        }
        if (ownerScene != null && ownerScene.rootBox != null)
            ownerScene.rootBox.collect(result);
    }

    /**
     * The timer boxes of this box, its children and its included scenes.
     */
    public final List<DelayAction> getDelayActions() {
        List<DelayAction> result = new ArrayList<DelayAction>();
        for (Component box : subtree()) {
            if (box instanceof DelayAction)
                result.add((DelayAction) box);
        }
        return result;
    }

    /**
     * Marks the scenes of this tree as shown (scene attribute 33).
     */
    public final void onShown() {
        for (Component box : subtree()) {
            // The scene is marked once per box, so a scene holding many boxes gets
            // setVisible(true) many times.
            if (box.sceneState != null)
                box.sceneState.setVisible(true);
        }
    }

    /**
     * Stops the timers of this tree.
     */
    public final void pause() {
        // Each timer box of the tree is removed from the Scheduler, and resume hands the same
        // boxes back through onPageVisible.
        for (DelayAction delay : getDelayActions())
            Scheduler.getInstance().removeTimerFor(delay);
    }

    /**
     * Starts the timers of this tree again.
     */
    public final void resume() {
        for (DelayAction delay : getDelayActions())
            Scheduler.getInstance().onPageVisible(delay);
    }

    /**
     * Called once the views of this tree are built: the lists report their load time.
     */
    public final void finishLoad() {
        for (Component box : subtree()) {
            if (box instanceof ReplicationBox)
                ((ReplicationBox) box).reportLoad();
        }
    }

    /**
     * Unlinks the child boxes from their views before the views are rebuilt.
     */
    public final void detach() {
        for (Component box : subtree()) {
            // Only descendants lose their view; this box keeps its own.
            if (box != this)
                box.view = null;
        }
    }

    // ---------------------------------------------------------------- view

    public final ContentSource getContentSource() { return view; }

    public final void setView(ContentSource view) {
        this.view = view;
    }

    public final boolean isAttached() {
        return view != null;
    }

    public final boolean isVisible() {
        // A missing visible value means visible; otherwise the lazily computed value is coerced to
        // a boolean.
        return visibleValue == null || CommonUtils.toBoolean(visibleValue.getValueLazily());
    }

    /**
     * A box that is hidden or shown again changes the extents of its parent.
     */
    public final void applyVisibility() {
        // Only the parent is recomputed, so a root box has nothing to update.
        if (parent != null)
            parent.updateChildExtents();
    }

    public final double getOpacity() {
        return opacityValue != null ? CommonUtils.toDouble(opacityValue.getValueLazily()) : 1.0;
    }

    public final void setOpacity(double opacity) {
        if (opacityValue != null && !opacityValue.isCleared())
            opacityValue.setValue(opacity);
    }

    public final String getBackgroundColor() {
        return bgColorValue != null ? CommonUtils.toStringValue(bgColorValue.getValueLazily()) : null;
    }

    public final String getTextColor() {
        return fgColorValue != null ? CommonUtils.toStringValue(fgColorValue.getValueLazily()) : null;
    }

    /**
     * Borders and rounded corners are drawn by an overlay view.
     */
    public final boolean hasOverlay() {
        return (borderStyle != null && borderStyle.hasBorderWidth())
                || (corners != null && corners.hasRoundedCorners());
    }

    // ---------------------------------------------------------------- animation

    /**
     * Index of an animated property: 0 left, 1 right, 2 top, 3 bottom edge, 4 opacity; 5 left and
     * 6 top of the whole box, 7 width.
     */
    private double currentValue(int property) {
        switch (property) {
            case 0: case 5: return frame.getLeft();
            case 1: return frame.getRight();
            case 2: case 6: return frame.getTop();
            case 3: return frame.getBottom();
            case 4: return getOpacity();
            case 7: return frame.getRight() - frame.getLeft();
            // Unknown indexes give NaN, the same value getStartValue returns for an index out of
            // range.
            default: return Double.NaN;
        }
    }

    /**
     * Sets where an animation of the property starts and ends; a negative or NaN start means the
     * current value. With autoReverse, a box already at the target goes back to the start.
     */
    public final void prepareAnimation(int property, double to, double from, boolean autoReverse) {
        // An out-of-range property is ignored, and earlier start and target values stay as they
        // were.
        if (property < 0 || property >= animationStart.length)
            return;
        double current = currentValue(property);
        // A negative from is treated like NaN, so from -20 starts at the current value.
        double start = (Double.isNaN(from) || from < 0) ? current : from;
        // This is an exact == test. With current 50, to 50, from 0 and autoReverse, the box
        // animates from 50 to 0. With current 49.9, it animates from 0 to 50.
        if (autoReverse && current == to) {
            animationStart[property] = to;
            animationTarget[property] = start;
        } else {
            animationStart[property] = start;
            animationTarget[property] = to;
        }
    }

    /**
     * Toggles the box between collapsed and expanded: the bottom edge moves between the top and
     * the full height, or the top edge (orientation 1) between the full height and the top.
     */
    public final void prepareExpando(com.calreren.sdk.action.ExpandoAction action) {
        int top = intOf(layout != null ? layout.getTop() : null);
        int height = intOf(layout != null ? layout.getHeight() : null);
        // Orientation 1 animates the top edge (index 2); any other orientation, or a null action,
        // animates the bottom edge (index 3).
        if (action != null && action.getOrientation() == 1) {
            // Example: top 0 and height 200. A frame top at 0 counts as expanded and goes from 0
            // to 200, while a frame top at 200 goes back to 0.
            boolean expanded = frame.getTop() <= top;
            animationStart[2] = frame.getTop();
            animationTarget[2] = expanded ? top + height : top;
        } else {
            // Example: top 0 and height 200. A bottom edge at 200 counts as expanded and goes to
            // 0, while a bottom edge at 0 goes to 200.
            boolean expanded = frame.getBottom() >= top + height;
            animationStart[3] = frame.getBottom();
            animationTarget[3] = expanded ? top : top + height;
        }
    }

    public final double getStartValue(int property) {
        return property >= 0 && property < animationStart.length ? animationStart[property] : Double.NaN;
    }

    public final double getTargetValue(int property) {
        return property >= 0 && property < animationTarget.length ? animationTarget[property] : Double.NaN;
    }

    // ---------------------------------------------------------------- touch and press

    public final JSONArray getPressActions() {
        return pressHandler;
    }

    /**
     * The actions that follow the press actions ("doneHandler").
     */
    public final JSONArray getFollowUpActions() {
        return doneHandler;
    }

    /**
     * The press action of the box, or null when it has no press handler.
     */
    public final Action getAction() {
        if (pressHandler == null)
            return null;
        // A new Action is created from the same press handler list on every call.
        Action action = Action.create(this, pressHandler);
        if (action != null)
            action.setScene(this);
        return action;
    }

    public final boolean isButton() {
        return pressHandler != null;
    }

    public final boolean isGestureTarget() {
        // Types 6, 8 and 10 take touches even without a press handler.
        return componentType == 6 || componentType == 8 || componentType == 10;
    }

    public final boolean isTouchable() {
        return isButton() || isGestureTarget();
    }

    public final boolean isEnabled() {
        // A destroyed box is never enabled; otherwise a missing pressable value means enabled.
        return !isDestroyed && (pressableValue == null || CommonUtils.toBoolean(pressableValue.getValueLazily()));
    }

    public final boolean hasConfirmation() {
        // This tells whether the confirmation attribute is live, whatever its value;
        // isConfirmRequired reads the value itself.
        return confirmValue != null && !confirmValue.isCleared();
    }

    public final boolean isConfirmRequired() {
        return confirmValue != null && CommonUtils.toBoolean(confirmValue.getValueLazily());
    }

    public final String getConfirmMessage() {
        return confirmMessageValue != null ? CommonUtils.toStringValue(confirmMessageValue.getValueLazily()) : "";
    }

    public final String getConfirmLabel() {
        return confirmYesValue != null ? CommonUtils.toStringValue(confirmYesValue.getValueLazily()) : "Yes";
    }

    public final String getCancelLabel() {
        return confirmNoValue != null ? CommonUtils.toStringValue(confirmNoValue.getValueLazily()) : "No";
    }

    // ---------------------------------------------------------------- teardown

    private static void clear(PropertyValue value) {
        if (value != null)
            value.clear();
    }

    /**
     * Unregisters the box, destroys its children and included scene, and releases its style
     * objects and attributes. The environment box is persistent and stays.
     */
    @Override
    public synchronized void destroy() {
        // A second call does nothing. A persistent box keeps itself and everything under it,
        // though its parent's destroy still drops it from the parent's child list.
        if (isDestroyed || persistent)
            return;
        // The box leaves its scene's registry and the settings' observers before anything below it
        // is torn down.
        if (sceneState != null)
            sceneState.unregisterBox(this);
        VariableStore settings = CalrerenCore.getInstance().settings;
        if (settings != null)
            settings.removeObservers(this);
        // The children are destroyed through a copy, because each destroy can change the tree, and
        // the list is emptied afterwards.
        for (Component kid : new ArrayList<Component>(childBoxes)) {
            if (kid != null)
                kid.destroy();
        }
        childBoxes.clear();
        if (ownerScene != null) {
            if (ownerScene.rootBox != null)
                ownerScene.rootBox.destroy();
            ownerScene.dispose();
            ownerScene = null;
        }
        // The Node part is torn down between the tree and the style objects.
        super.destroy();
        if (layout != null) {
            layout.dispose();
            layout = null;
        }
        if (marginStyle != null) {
            marginStyle.dispose();
            marginStyle = null;
        }
        if (paddingStyle != null) {
            paddingStyle.dispose();
            paddingStyle = null;
        }
        if (borderStyle != null) {
            borderStyle.dispose();
            borderStyle = null;
        }
        if (corners != null) {
            corners.dispose();
            corners = null;
        }
        clear(opacityValue);
        clear(visibleValue);
        clear(confirmValue);
        clear(confirmMessageValue);
        clear(confirmNoValue);
        clear(confirmYesValue);
        clear(fgColorValue);
        clear(bgColorValue);
        clear(blurValue);
        clear(includeValue);
        clear(includeContentValue);
        clear(includedValue);
        clear(scrollXValue);
        clear(scrollYValue);
        clear(replicantDataValue);
        clear(indexValue);
        clear(pressableValue);
        // The tree links are dropped last, so the released box no longer reaches its old parent or
        // sibling.
        parent = null;
        prevSibling = null;
    }
}
