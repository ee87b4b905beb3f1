/*
 * Builds and runs a navigation action that moves the app to a destination scene and optional
 * element. The action is built either from explicit from/to keys or from a script argument array.
 * The destination parts and the parent reference are held as lazily evaluated PropertyValue
 * fields. execute first checks its preconditions. For type 5 it pops the NavigationStack and
 * submits a fresh type-1 action to the previous entry. Otherwise it settles the element id, then
 * branches on type: type 1 replaces the root scene, and types 2 and 3 resolve a parent component
 * and start local navigation. When no scene config exists, the action goes to
 * ActionHandler.startTask.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.cache.Scheduler;
import com.calreren.sdk.cache.VarCache;
import com.calreren.sdk.expression.ExpressionResolver;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.ActionHandler;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.NavigationStack;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.scene.SceneTemplate;
import com.calreren.sdk.style.CompositeKey;
import com.calreren.sdk.style.TransitionAnimations;
import com.calreren.sdk.style.PropertyValue;
import com.calreren.sdk.ui.activity.JGOMainActivity;

import org.json.simple.JSONArray;

public class NavigateAction extends Action {
    private static final String tag = NavigateAction.class.getSimpleName();

    /**
     * Key of where navigation starts. The key-based create sets it, and execute replaces it for
     * types 2 and 3 when a container or content identity is available. It takes part in isSameAs
     * and describe.
     */
    private CompositeKey source;
    /**
     * Destination scene id and element id. getDestination evaluates both lazily each time it is
     * called, so rewrites made in execute show up in later reads.
     */
    private PropertyValue sceneId;
    private PropertyValue elementId;
    /**
     * Transition type from TransitionAnimations.parseTransitionType. It stays at the int default 0
     * when a script supplies fewer than four arguments.
     */
    private int mode;
    /**
     * Expression for the component that hosts local navigation. bindScene overwrites its value
     * with a concrete component before the type 2 and 3 paths read the source.
     */
    private PropertyValue parentRef;

    /**
     * Set to true through markReplaced and exposed by isReplaced. reset and copy leave it out.
     */
    private boolean replaced = false;

    /**
     * Used by the back-navigation path to build a type-1 action from the popped key to the new top
     * key. A null `to` leaves both destination parts null.
     */
    public static NavigateAction create(int type, int triggerType, CompositeKey from, CompositeKey to, int mode, Component ownerScene) {
        NavigateAction navAction = new NavigateAction();
        navAction.setScene(ownerScene);
        navAction.type = type;
        navAction.subtype = triggerType;
        navAction.mode = mode;
        navAction.source = from;

        String sId = (to != null ? to.getFirst() : null);
        String eId = (to != null ? to.getSecond() : null);
        navAction.sceneId = PropertyValue.ofCoerced(null, 6, sId, sId, 0);
        navAction.elementId = PropertyValue.ofCoerced(null, 6, eId, eId, 0);

        String parentRefExpr = null;
        // Only type 2 receives a default parent expression here, and it is written without the "^"
        // prefix that the script-based create uses. Every other type gets a null expression.
        if (navAction.type == 2) {
            parentRefExpr = "this.scene.rootBox.parent";
        }
        navAction.parentRef = PropertyValue.ofExpression(ownerScene, 1, parentRefExpr, 0);

        return navAction;
    }

    /**
     * Argument layout: [0] action type name, [1] scene id, [2] element id, [3] transition name,
     * [4] parent expression (read only when type is not 2). args must be non-null because size()
     * is called on it.
     */
    public static NavigateAction create(Component scene, JSONArray args) {
        NavigateAction navAction = new NavigateAction();

        String typeName = ExpressionValues.getStringAt(args, 0);
        navAction.type = ActionTypeIds.typeOf(typeName);

        navAction.setScene(scene);

        String sceneId = null;
        int numArgs = args.size();
        if (numArgs > 1) {
            Object target = ExpressionValues.getElement(args, 1);
            sceneId = CommonUtils.toStringValue(target);
        }
        navAction.sceneId = PropertyValue.ofCoerced(scene, 6, sceneId, sceneId, 0);

        String elemId = null;
        if (numArgs > 2) {
            Object target = ExpressionValues.getElement(args, 2);
            elemId = CommonUtils.toStringValue(target);
            // Example: a third argument given as the quoted text "null" is unquoted to "null",
            // which matches case-insensitively and becomes a real null. elementId then names no
            // element, and execute may fall back to the scene's own id.
            elemId = StringUtils.unquote(elemId);
            if (Helpers.textEquals("null", elemId, false)) {
                elemId = null; // a literal "null" means no element
            }
        }
        navAction.elementId = PropertyValue.ofCoerced(scene, 6, elemId, elemId, 0);

        if (numArgs > 3) {
            String modeName = ExpressionValues.getStringAt(args, 3);
            int mode = TransitionAnimations.parseTransitionType(modeName);
            navAction.mode = mode;
        }

        String parentRefExpr = null;
        // Type 2 ignores argument 4 and always resolves the parent from the owning scene's root
        // box.
        if (navAction.type == 2) {
            parentRefExpr = "^this.scene.rootBox.parent";
        } else {
            parentRefExpr = ExpressionValues.getStringAt(args, 4);
        }
        navAction.parentRef = PropertyValue.ofExpression(scene, 1, parentRefExpr, 0);

        return navAction;
    }

    //
    // Getters
    //
    public final PropertyValue getParentRef() {
        return parentRef;
    }

    public final CompositeKey getSource() {
        return source;
    }

    public final int getMode() {
        return mode;
    }

    public final boolean isReplaced() {
        return replaced;
    }

    public final PropertyValue getSceneId(){
        return sceneId;
    }

    public final CompositeKey getDestination() {
        // A fresh key is built on every call from the lazily evaluated values. A null sceneId
        // field gives a null first part.
        return CompositeKey.of(sceneId != null ? CommonUtils.toStringValue(sceneId.getValueLazily()) : null, elementIdText());
    }

    //
    // Actions
    //

    @Override
    public final void execute() {

        // With no activity nothing can be shown, so the action is finished at once rather than
        // left pending.
        if (CalrerenCore.getInstance().getActivity() == null) {
            ActionQueue.getInstance().finishAction(this);
            return;
        }

        // Back navigation
        if (type == 5) {
            JGOMainActivity activity = CalrerenCore.getInstance().getActivity();
            if (activity == null) {
                ActionQueue.getInstance().finishAction(this);
                return;
            }
            NavigationStack backStack = NavigationStack.getInstance();

            // A stack of one entry holds only the current scene, so there is nothing to go back
            // to. The same applies to an empty stack.
            if (backStack.size() <= 1) {
                JGOMainActivity.doNothing();
                ActionQueue.getInstance().finishAction(this);
                return;
            }

            // pop removes the current entry and peek leaves the target on top, so the target stays
            // recorded as current. Example: with stack [A, B, C] and C on top, C is popped and B
            // is peeked, and the new action runs from C to B.
            CompositeKey currentKey = backStack.pop();
            CompositeKey targetScene = backStack.peek();

            if (targetScene == null || targetScene.getFirst() == null) {
                ActionQueue.getInstance().finishAction(this);
                return;
            }

            // The variable cache and scheduler are halted before the replacement navigation is
            // queued.
            VarCache.getInstance().suspend();
            Scheduler.getInstance().pauseAll();

            NavigateAction navAction = NavigateAction.create(1, subtype, currentKey, targetScene, getMode(), scene);

            ActionQueue queue = ActionQueue.getInstance();
            // This action is finished before its type-1 replacement is submitted with a reset
            // action time. The replacement keeps this action's subtype, mode and scene.
            queue.finishAction(this);
            queue.resetActionTime();
            queue.submit(navAction);

            return;
        }
        if (!CalrerenCore.getInstance().settings.hasSizeFor(this)) {
            ActionQueue.getInstance().finishAction(this);
            return;
        }

        // Fall back to the scene's own element id when none is given, then resolve a "^" expression
        String localElementId = elementIdText();
        // An empty element id, or the literal text "null", is replaced by the owning scene's own
        // element id. This happens only while that scene is alive and has an identity with a
        // second part. The value is written back into elementId so that getDestination sees it.
        if ((!StringUtils.isNotEmpty(localElementId) || Helpers.textEquals(localElementId, "null", false)) &&
                scene != null && !scene.isDestroyed() && scene.getIdentity() != null &&
                scene.getIdentity().getSecond() != null) {
            localElementId = scene.getIdentity().getSecond();
            elementId.updateString(localElementId);
        }

        if (StringUtils.isDimensionValue(localElementId, 0)) {
            localElementId = StringUtils.stripCaretPrefix(localElementId);
            // The caret-stripped text is evaluated as an expression against the owning scene. Its
            // string result replaces elementId, and the temporary PropertyValue is cleared once
            // read.
            PropertyValue prop = PropertyValue.ofExpression(scene, 6, localElementId, 0);
            String stringValue = CommonUtils.toStringValue(prop.getValueLazily());
            prop.clear();
            if (elementId != null) {
                elementId.updateString(stringValue);
            }
        }

        // The scene id is read only after the element id rewrites above. A scene id with no config
        // skips every branch and falls through to startTask at the end.
        String sceneId = getDestination().getFirst();
        boolean hasSceneConfig = CalrerenCore.getInstance().settings.getScene(sceneId) != null;
        if (hasSceneConfig) {
            if (type == 1) {
                replaceRootScene2();
            } else if (type == 2) {
                // The bound value of parentRef is tried first. If that is missing, its expression
                // is evaluated, and any result that is not a Component is ignored.
                Component newScene = parentRef != null ? CommonUtils.asSdkObject(parentRef.getValueLazily()) : null;
                if (newScene == null) {
                    Object parent = ExpressionResolver.evaluate(scene, parentRef != null ? parentRef.getExpression() : null, null, 0);
                    if (parent != null && parent instanceof Component) {
                        newScene = (Component) parent;
                    }
                }
                // Bind before we get the source below
                bindScene(newScene);
                Component source = null;
                if (this.scene != null) {
                    source = this.scene.getContainer();
                }
                // source changes only when this scene has a container with an identity; otherwise
                // it keeps its earlier value.
                if (source != null && source.getIdentity() != null) {
                    this.source = CompositeKey.of(source.getIdentity().getFirst(), source.getIdentity().getSecond());
                }

                if (newScene != null) {
                    // A parent with no container of its own is treated as the root, so the root
                    // scene is replaced instead of navigating locally.
                    if (newScene.getContainer() == null) {
                        replaceRootScene2();
                    } else {
                        if (CalrerenCore.getInstance().settings.hasSizeFor(this)) {
                            JGOMainActivity.startLocalNavigation(this);
                        }
                    }
                } else {
                    // With no parent component found, the action ends without navigating.
                    ActionQueue.getInstance().finishAction(this);
                }
            } else if (type == 3) {
                Component newScene = parentRef != null ? CommonUtils.asSdkObject(parentRef.getValueLazily()) : null;
                if (newScene == null) {

                    // "this" and "^this" refer to the owning scene
                    String parentExpression = parentRef != null ? parentRef.getExpression() : null;
                    // The texts "this" and "^this" short-circuit expression evaluation, and the
                    // owning scene itself becomes the host.
                    if (Helpers.textEquals(parentExpression, "this", false) ||
                        Helpers.textEquals(parentExpression, "^this", false)) {
                        newScene = this.scene;
                    }

                    if (newScene == null) {
                        Object parent = ExpressionResolver.evaluate(scene, parentExpression, null, 0);
                        if (parent != null && parent instanceof Component) {
                            newScene = (Component) parent;
                        }
                    }
                }

                // Bind before we get the source below
                bindScene(newScene);
                // A disabled or unresolved host skips navigation and reaches the finishAction
                // below. The successful local-navigation path returns before it.
                if (newScene != null && !newScene.isDisabled()) {
                    if (newScene.getContentIdentity() != null) {
                        this.source = CompositeKey.of(newScene.getContentIdentity().getFirst(), newScene.getContentIdentity().getSecond());
                    }
                    if (CalrerenCore.getInstance().settings.hasSizeFor(this)) {
                        JGOMainActivity.startLocalNavigation(this);
                        return;
                    }
                }
                ActionQueue.getInstance().finishAction(this);
            }
            return;
        }

        // Scenes with no config are handed to the ActionHandler with mode 0.
        ActionHandler.getInstance().startTask(this, 0);
    }

    // Binds the parent reference to the given owner scene
    public final void bindScene(Component ownerScene) {
        if (parentRef != null) {
            parentRef.setValue(ownerScene);
        }
    }

    private void replaceRootScene2() {
        String sceneId = getDestination().getFirst();
        if (CalrerenCore.getInstance().settings.hasSizeFor(this)) {
            SceneTemplate template = CalrerenCore.getInstance().settings.getScene(sceneId);
            if (template != null) {
                // The template id is stored in the "rootSceneId" environment variable before the
                // activity navigates. When no template matches, neither step happens.
                CalrerenCore.getInstance().settings.setEnvVariable("rootSceneId", template.getId(), true);
                CalrerenCore.getInstance().getActivity().navigateTo(this);
            }
        } else {
            ReportManager.getInstance().logError(LogCategory.DEBUG_GENERIC_ERROR, "replaceRootScene() failed (" + sceneId + ")");
        }
    }

    private String elementIdText() {
        // Returns null when elementId has been cleared by reset.
        return elementId != null ? CommonUtils.toStringValue(elementId.getValueLazily()) : null;
    }

    //region -- Fundamentals

    @Override
    public final boolean isSameAs(Action action) {
        if (action != null && action instanceof NavigateAction) {
            NavigateAction other = (NavigateAction) action;
            // Compares mode, source and the three PropertyValue fields, then the base fields. The
            // replaced flag is not part of equality.
            boolean same = mode == other.mode &&
                    Helpers.objectEquals(source, other.source) &&
                    Helpers.objectEquals(sceneId, other.sceneId) &&
                    Helpers.objectEquals(elementId, other.elementId) &&
                    Helpers.objectEquals(parentRef, other.parentRef);
            if (same && super.isSameAs(other)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void reset() {
        // Once the action is done, reset keeps its fields. Otherwise each PropertyValue is cleared
        // and dropped, while mode and replaced stay as they are.
        if (done) {
            return;
        }
        if (parentRef != null) {
            parentRef.clear();
            parentRef = null;
        }
        if (sceneId != null) {
            sceneId.clear();
            sceneId = null;
        }
        if (elementId != null) {
            elementId.clear();
            elementId = null;
        }
        source = null;
        super.reset();
    }

    public final void markReplaced(boolean flag) {
        replaced = true;
    }

    @Override
    public final String describe() {
        CompositeKey destination = getDestination();
        StringBuilder sb = new StringBuilder();
        // Example output shape: "NAV>" then ">src=" with the source key when present, ">dest="
        // with the destination key, ";" and the event name for subtype.
        sb.append("NAV>");
        sb.append(source != null ? ">src=" + source : "");
        sb.append(destination != null ? ">dest=" + destination : "");
        sb.append(";");
        sb.append(EventNames.nameOf(subtype));
        return sb.toString();
    }

    @Override
    public final Action copy() {
        NavigateAction copy = new NavigateAction();
        // startTime is set explicitly after the base copy. source is shared by reference, while
        // each PropertyValue field is duplicated through its own copy().
        Action.copyInto(this, copy); // get base
        copy.startTime = startTime;

        copy.source = this.source;
        copy.mode = this.mode;
        if (this.sceneId != null) {
            copy.sceneId = this.sceneId.copy();
        }
        if (this.elementId != null) {
            copy.elementId = this.elementId.copy();
        }
        if (this.parentRef != null) {
            copy.parentRef = this.parentRef.copy();
        }
        return copy;
    }

    @Override
    public String toString() {
        return super.toString();
    }
    //endregion

}
// /NavigateAction
