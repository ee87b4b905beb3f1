package com.calreren.sdk.scene;

import com.calreren.sdk.cache.Listener;
import com.calreren.sdk.cache.VarCache;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.style.PropertyValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Runtime state of one scene instance: its variables, its boxes by id, and its place in a tree of
 * parent and child scenes that share one root.
 */
public class SceneState implements Listener {
    private static final String TAG = SceneState.class.getSimpleName();

    /**
     * Not synchronized, so concurrent creation can hand out the same index.
     */
    private static int nextId = 0;

    private SceneTemplate definition;
    private final Map<String, Variable> variables =
            Collections.synchronizedMap(new HashMap<String, Variable>());
    private final Map<String, Component> boxesById =
            Collections.synchronizedMap(new HashMap<String, Component>());

    String id;
    String contentKey;

    private SceneState parent;
    private final List<SceneState> children = Collections.synchronizedList(new ArrayList<SceneState>());
    Component rootBox;
    Component lastBox;
    private int index;
    private boolean disposed;
    private PropertyValue visibleBinding;
    private SceneState root;
    boolean frozen;

    static SceneState create(Component parentBox, SceneTemplate definition, String id,
            String contentKey) {
        SceneState result = new SceneState();

        // root is automatically synced when the parent is set
        result.root = result;
        result.parent = null;
        result.index = nextId++;

        if (definition != null) {
            result.setDefinition(definition);
        } else {
            result.id = id;
        }

        result.setContentKey(contentKey);
        // Visibility starts out false.
        result.visibleBinding =
                PropertyValue.ofValue(parentBox, 0, Boolean.FALSE,
                        33);
        return result;
    }

    /**
     * Sets the parent SceneState that owns this instance.
     * 
     * @param parent
     *            The owning instance
     */
    private void setParent(SceneState parent) {
        // Detaching first makes this scene, and through setRoot its subtree, its own root again
        // before it joins a new parent and takes that parent's root.
        if (this.parent != parent) {
            if (this.parent != null) {
                // setRoot(this) needs to be defended or bad things will happen
                if (this != null) {
                    synchronized (this.parent.children) {
                        int idx = this.parent.children.indexOf(this);
                        if (idx >= 0) {
                            setRoot(this);
                            this.parent.children.remove(idx);
                        }
                    }
                }
            }
            this.parent = parent;
            if (this.parent != null) {
                if (this != null) {
                    synchronized (this.parent.children) {
                        if (!this.parent.children.contains(this)) {
                            this.parent.children.add(this);
                        }
                    }
                    // sync the root dependency
                    setRoot(this.parent.root);
                }
            }
        }
    }

    /**
     * Sets the scene definition to which this SceneState conforms, and registers the variables of
     * that definition.
     * 
     * @param definition
     *            The definition that models this scene at the configuration level
     */
    private void setDefinition(SceneTemplate definition) {
        // With a null definition no variables are registered, but the field is still set to null;
        // dispose relies on this.
        if (definition != null) {
            this.id = definition.getId();

            if (definition.getVariables() != null) {
                for (Entry<String, Variable> entry : definition.getVariables().entrySet()) {
                    String key = entry.getValue().getKey();

                    Variable model = CalrerenCore.getInstance().settings.getVariable(key);
                    if (model == null)
                        continue;

                    String name = model.getName();
                    // A name already present is skipped, so a variable is registered for refresh
                    // updates at most once.
                    if (!variables.containsKey(name)) {
                        synchronized (variables) {
                            variables.put(name, model);
                        }

                        // register this scene for any refresh updates impacting these variables
                        switch (model.getSource()) {
                            case CONTENT:
                                // Content variables need a content key; without one they are
                                // registered later by setContentKey.
                                if (contentKey != null) {
                                    VarCache.getInstance().registerIfValid(model, contentKey, this);
                                }
                                break;
                            case SERVER:
                                VarCache.getInstance().registerForScene(model, this);
                                break;
                            case ENV:
                                VarCache.getInstance().registerForScene(model, this);
                                break;
                            case NONE:
                                VarCache.getInstance().registerScoped(model, this);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        this.definition = definition;
    }

    /**
     * Syncs the scene's root dependency for hierarchical model trees. If this scene has children,
     * sync those children's roots.
     * 
     * @param root
     *            The root scene dependency
     */
    private void setRoot(SceneState root) {
        // The equality check ends the recursion once a subtree already holds this root.
        if (this.root != root) {
            this.root = root;
            synchronized (children) {
                for (SceneState child : children) {
                    child.setRoot(root);
                }
            }
        }
    }

    /**
     * Checks if a box with the given boxId is mapped in this scene's dictionary.
     * 
     * @param boxId
     *            The box ID
     * @return True if the box has been registered using {@link #registerBox}
     */
    private boolean hasBox(String boxId) {
        return (StringUtils.isNotEmpty(boxId) && boxesById.get(boxId) != null);
    }

    public final int getIndex() {
        return index;
    }

    public final void bindBoxTree(Component root) {
        if (root == null || root.isDetached())
            return;

        root.prepareBox();

        // A replica binds its owner scene's root box tree instead of its own children.
        if (root.isReplica()) {
            if (root.ownerScene != null) {
                bindBoxTree(root.ownerScene.rootBox);
            }
        } else {
            List<Component> childBoxes = root.childBoxes;
            if (childBoxes != null && childBoxes.size() > 0) {
                // clone the array in case binding resolution causes it to be modified
                childBoxes = new ArrayList<Component>(childBoxes);
                for (Component child : childBoxes) {
                    if (child == null)
                        continue;
                    else
                        bindBoxTree(child);
                }
                // Clears only the copy; the box's own child list is left as it is.
                childBoxes.clear();
            }
        }
    }

    public final void loadRootBox(Component parentBox, boolean isReplica) {
        rootBox =
                Component.createChild(parentBox, this, isReplica,
                        definition != null ? definition.getRootBoxJsonObject() : null);

        if (rootBox != null)
            rootBox.parent = parentBox;
        if (parentBox != null)
            setParent(parentBox.sceneState);
    }

    public final void setContentKey(String contentKey) {
        // Nothing changes when the key is the same. Otherwise content variables are unregistered
        // under the old key before the new key is stored.
        if (!Helpers.textEquals(this.contentKey, contentKey, true)) {
            synchronized(variables) {
                for (Entry<String, Variable> varEntry : variables.entrySet()) {
                    if (varEntry.getValue().getSource() == VarSource.CONTENT)
                        VarCache.getInstance().unregisterIfValid(varEntry.getValue(), this.contentKey, this);
                }
            }

            this.contentKey = contentKey;

            // map of all content vars on the scene template as name -> variable
            // these will be matched to the stored content vars for translation on load
            Map<String, Variable> defVars = new HashMap<String, Variable>(variables);
            for (Entry<String, Variable> entry : defVars.entrySet()) {
                if (entry.getValue().getSource() == VarSource.CONTENT) {
                    Variable defVar = defVars.get(entry.getKey());
                    if (defVar != null) {
                        String contentVarKey =
                                Variable.generateContentVarKey(defVar.getName(), this.contentKey);
                        if (!variables.containsKey(contentVarKey)) {
                            // check for persisted variable of this scope
                            // bind the correct content variable for use by the renderer
                            String key =
                                    Variable.generateVarKey(contentVarKey, this.id,
                                            VarSource.CONTENT);
                            Variable var =
                                    CalrerenCore.getInstance().settings
                                            .getVariable(key);

                            // copy the persisted variable or generate a new one from the definition
                            if (var == null) {
                                var = Variable.copyVar(defVar, contentVarKey, id);
                            }

                            // add it back to the map with its fully qualified content key
                            synchronized(variables) {
                                variables.put(contentVarKey, var);
                            }

                            VarCache.getInstance().registerIfValid(var, this.contentKey,
                                    this);
                        } else {
                            VarCache.getInstance().registerIfValid(defVar, this.contentKey, this);
                        }
                    }
                }
            }
        }
    }

    public final Variable getVariable(String name) {
        Variable result = null;
        if (StringUtils.isNotEmpty(name)) {
            synchronized(variables) {
                result = variables.get(name);
                // A plain content variable name is redirected to its content-key-qualified copy;
                // names containing "/" are looked up as given.
                if (result != null && result.source == VarSource.CONTENT && !name.contains("/")) {
                    String key = Variable.generateContentVarKey(name, contentKey);
                    result = variables.get(key);
                }
            }
        }
        return result;
    }

    /**
     * Gets the ID of this scene.
     * 
     * @return The scene ID
     */
    public final String getId() {
        return id;
    }

    final void registerBox(Component box) {
        String boxId = box.boxId;
        // Empty or taken ids are replaced with the first free "boxidN". The loop checks "boxid0"
        // twice before moving on to "boxid1".
        if (!StringUtils.isNotEmpty(boxId) || hasBox(boxId)) {
            // auto-generate a unique ID
            int id = 0;
            boxId = "boxid0";
            while (hasBox(boxId)) {
                boxId = "boxid" + id;
                id++;
            }

            // reset the boxId since it has changed
            box.boxId = boxId;
        }

        synchronized(boxesById) {
            boxesById.put(boxId, box);
        }
    }

    /**
     * Gets the ID of the specific content instance represented by this scene, or null if none has
     * been set.
     * 
     * @return The content instance ID
     */
    public final String getContentKey() {
        return contentKey;
    }

    final void unregisterBox(Component box) {
        if (box == null)
            return;

        String boxId = box.boxId;
        if (StringUtils.isNotEmpty(boxId)) {
            synchronized(boxesById) {
                boxesById.remove(boxId);
            }
        }
    }

    public final SceneTemplate getDefinition() {
        return definition;
    }

    public final SceneState getParent() {
        return parent;
    }

    public final SceneState getRoot() {
        return root;
    }

    public final List<SceneState> getChildren() {
        return children;
    }

    public final Map<String, Component> getBoxes() {
        return boxesById;
    }

    public final Map<String, Variable> getVariables() {
        return variables;
    }

    public final Component getRootBox() {
        return rootBox;
    }

    /**
     * The include box that shows this scene, or null for a top scene.
     */
    public final Component getOwner() {
        return rootBox != null ? rootBox.parent : null;
    }

    public final Component getLastBox() {
        return lastBox;
    }

    public final boolean isVisible() {
        return visibleBinding != null && CommonUtils.toBoolean(visibleBinding.getValueLazily());
    }

    final void setVisible(boolean visible) {
        if (visibleBinding != null)
            visibleBinding.setBoolean(visible);
    }

    public final boolean isFrozen() {
        return frozen;
    }

    /**
     * Idempotent. Unregisters from the cache, tears down the variables, then disposes the children
     * before detaching from the parent.
     */
    public synchronized final void dispose() {
        if (disposed)
            return;

        disposed = true;

        if (visibleBinding != null) {
            visibleBinding.clear();
            visibleBinding = null;
        }

        VarCache.getInstance().notifyEnvChanged(this);

        synchronized (variables) {
            for (Entry<String, Variable> varEntry : variables.entrySet()) {
                Variable var = varEntry.getValue();
                if (var == null)
                    continue;
                switch (var.getSource()) {
                    case CONTENT:
                        VarCache.getInstance().unregisterIfValid(var,
                                this.contentKey, this);
                        break;
                    case SERVER:
                        VarCache.getInstance().unregister(var, this);
                        break;
                    case NONE:
                        VarCache.getInstance().unregisterScoped(var, this);
                        // suspend the attributes while the last value is reinitialized
                        var.getLastValueAttr().setSuspended(true);
                        var.getDefaultValueAttr().setSuspended(true);
                        CalrerenCore.getInstance().settings.initLastValue(var, this);
                        var.getLastValueAttr().setSuspended(false);
                        var.getDefaultValueAttr().setSuspended(false);
                        break;
                    default:
                        break;
                }
            }
            variables.clear();
        }

        id = null;
        contentKey = null;
        setRoot(null);
        setDefinition(null);
        rootBox = null;
        lastBox = null;
        boxesById.clear();

        synchronized (children) {
            for (SceneState child : new ArrayList<SceneState>(children)) {
                // recursively destroy children
                child.dispose();
            }
            children.clear();
        }
        
        // this will also remove the instance from the parent's children if necessary
        setParent(null);
    }
}
