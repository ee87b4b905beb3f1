/*
 * Keeps, per attribute id of this node, a list of observer links that each name another node and
 * one of its attribute ids, and pushes change notices along them. addObserverForAttribute
 * registers links without duplicates. notifyObserversForAttribute drains the list for one
 * attribute and hands each link either to updateBoxAttributeWithValue for component targets or to
 * a variable refresh for variable targets. removeObserver and destroy drop links. The observer map
 * is guarded by its own lock, registration, removal and destroy also hold the node's monitor, and
 * notification callbacks run after the map lock is released.
 */
package com.calreren.sdk.scene;

import android.util.SparseArray;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.style.PropertyKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Node
{

    public static final int NODETYPE_BOX = 0;
    public static final int NODETYPE_VAR = 1;
    private static final String TAG = Node.class.getSimpleName();
    /**
     * Selects how notifyObserversForAttribute treats this node as a target: NODETYPE_BOX, the
     * value until setNodeType runs, or NODETYPE_VAR.
     */
    private int nodeType;
    /**
     * Maps a watched attribute id of this node to the links to notify when it changes; every
     * access except getObserversForAttribute locks the map itself.
     */
    private final SparseArray<List<AttributeObserver>> mAttributeObserversList = new SparseArray<List<AttributeObserver>>();
    boolean isDestroyed;

    public Node()
    {
        isDestroyed = false;
    }

    public int getNodeType()
    {
        return nodeType;
    }

    /**
     * Records that attribute j of node should be refreshed when attribute i of this node changes.
     * It ignores a null node, a node watching its own same attribute, any j that PropertyKeys
     * reports as a size property, and a link already present with the same node and id, so each
     * pair is stored once.
     */
    public synchronized void addObserverForAttribute(int i, Node node, int j)
    {
        if(node == null)
            return;
        if(i == j && this == node)
            return;
        if(PropertyKeys.isSizeProperty(j))
            return;
        List<AttributeObserver> list;
        synchronized(mAttributeObserversList)
        {
            list = mAttributeObserversList.get(i);
        if(list == null)
            list = Collections.synchronizedList(new ArrayList<AttributeObserver>());
        AttributeObserver attributeobserver;
        for(Iterator<AttributeObserver> iterator = list.iterator(); iterator.hasNext();)
        {
            attributeobserver = iterator.next();
            boolean flag;
            if(attributeobserver.node == null)
                if(node == null)
                    flag = true;
                else
                    flag = false;
            else
                flag = attributeobserver.node.equals(node) && attributeobserver.attributeId == j;
            if(flag)
                return;
        }

        attributeobserver = new AttributeObserver();
        attributeobserver.node = node;
        attributeobserver.attributeId = j;
        list.add(attributeobserver);
            // Putting the list back matters only for a newly created list; re-putting an existing
            // one changes nothing.
            mAttributeObserversList.put(i, list);
        }
        return;
    }

    /**
     * Drops every link, under every attribute, whose target is this exact node instance; lists
     * left empty stay in the map.
     */
    synchronized void removeObserver(Node node)
    {
        synchronized(mAttributeObserversList)
        {
            if(mAttributeObserversList.size() == 0)
                return;
            // Matches are collected first and removed after the loop, because removing while
            // iterating the list would throw ConcurrentModificationException.
            List<AttributeObserver> list = new ArrayList<AttributeObserver>();
            int i = mAttributeObserversList.size();
            for(int j = 0; j < i; j++)
            {
                list.clear();
                List<AttributeObserver> list1 = mAttributeObserversList.valueAt(j);
                if(list1 != null)
                {
                    for(AttributeObserver attributeobserver : list1)
                    {
                        if(attributeobserver.node == node)
                            list.add(attributeobserver);
                    }
                    list1.removeAll(list);
                }
            }
        }
    }

    public boolean isDestroyed()
    {
        return isDestroyed;
    }

    void setNodeType(int i)
    {
        nodeType = i;
    }

    /**
     * Returns the live list without taking the map lock, or null when nothing watches attribute i.
     */
    List<AttributeObserver> getObserversForAttribute(int i)
    {
        return mAttributeObserversList.get(i);
    }

    /**
     * Removes the whole list for attribute i under the map lock, then walks it without the lock,
     * so a link fires at most once and must be registered again to fire on a later change. A box
     * target gets updateBoxAttributeWithValue with a null value; a variable target refreshes
     * either a named environment variable or its own last or default value, chosen by the stored
     * attribute id. Each link is reset after handling, whether or not it acted.
     */
    public void notifyObserversForAttribute(int i)
    {
        List<AttributeObserver> list;
        // Observers fire once: the list is taken out of the map before they are notified
        synchronized(mAttributeObserversList)
        {
            if(mAttributeObserversList.size() == 0)
                return;
            list = mAttributeObserversList.get(i);
            mAttributeObserversList.remove(i);
        }
        if(list == null)
            return;
        while(list.size() > 0)
        {
            AttributeObserver attributeobserver = list.remove(0);
            // Links whose target is gone or destroyed, or whose attribute id is 0, are skipped but
            // still reset below.
            if(attributeobserver.node != null && !attributeobserver.node.isDestroyed && attributeobserver.attributeId != 0)
            {
                Node node = attributeobserver.node;
                int j = attributeobserver.attributeId;
                if(node != null && !node.isDestroyed)
                {
                    switch(node.nodeType)
                    {
                    case NODETYPE_BOX:
                        updateBoxAttributeWithValue((Component)node, j, null);
                        break;

                    case NODETYPE_VAR:
                    {
                        Variable variable = (Variable)node;
                        VariableStore variablestore = CalrerenCore.getInstance().settings;
                        // Ids 1 and 11 to 18 refresh a named environment variable in the shared
                        // VariableStore, whichever variable node was the target; 40 and 41 refresh
                        // the target's own last or default value; other ids do nothing.
                        switch(j)
                        {
                        case 1:
                            variablestore.getEnvVariable("statusBarHeight").lastValue.update(null);
                            break;

                        case 11:
                            variablestore.getEnvVariable("homeSceneId").lastValue.update(null);
                            break;

                        case 12:
                            variablestore.getEnvVariable("homeContentId").lastValue.update(null);
                            break;

                        case 13:
                            variablestore.getEnvVariable("startSceneId").lastValue.update(null);
                            break;

                        case 14:
                            variablestore.getEnvVariable("startContentId").lastValue.update(null);
                            break;

                        case 15:
                            variablestore.getEnvVariable("left").lastValue.update(null);
                            break;

                        case 16:
                            variablestore.getEnvVariable("top").lastValue.update(null);
                            break;

                        case 17:
                            variablestore.getEnvVariable("width").lastValue.update(null);
                            break;

                        case 18:
                            variablestore.getEnvVariable("height").lastValue.update(null);
                            break;

                        case 40:
                            variable.lastValue.update(null);
                            break;

                        case 41:
                            variable.defaultValue.update(null);
                            break;

                        default:
                            break;
                        }
                        break;
                    }

                    default:
                        break;
                    }
                }
            }
            attributeobserver.reset();
        }
    }

    public void printObservers()
    {
    }

    public void printObserverForAttribute(int i)
    {
    }

    /**
     * Marks the node destroyed first, so later notifications aimed at it are skipped, then resets
     * every link it holds and empties the map; repeated calls return at once.
     */
    public synchronized void destroy()
    {
        if(isDestroyed)
            return;
        isDestroyed = true;
        synchronized(mAttributeObserversList)
        {
            for(int i = mAttributeObserversList.size() - 1; i >= 0; i--)
            {
                List<AttributeObserver> list1 = mAttributeObserversList.valueAt(i);
                // The loop body is empty; each step resets the next link through the loop's update
                // clause.
                for(Iterator<AttributeObserver> iterator = list1.iterator(); iterator.hasNext(); iterator.next().reset());
                list1.clear();
            }

            mAttributeObserversList.clear();
        }
    }

    /**
     * Overloads rather than overrides Object.equals, so it applies only where the argument's
     * static type is Node; it tests identity.
     */
    public boolean equals(Node node)
    {
        return this == node;
    }

    /**
     * Dispatches one attribute update to the concrete component type chosen by componentType,
     * passing obj unchanged. Id 0, a null or destroyed component, and any type without a case,
     * such as 2, are ignored. Type 0 uses the generic Component setter; every other case casts to
     * its subtype, so componentType must match the object's class.
     */
    public void updateBoxAttributeWithValue(Component component, int i, Object obj)
    {
        if(component == null || component.isDestroyed)
            return;
        if(i == 0)
            return;
        switch(component.componentType)
        {
        case 0:
            component.setComponentProperty(i, obj);
            break;

        case 1:
            ((ArcShape)component).setProperty(i, obj);
            break;

        case 3:
            ((Gradient)component).applyAttribute(i, obj);
            break;

        case 4:
            ((ForwardingPanel)component).applyAttribute(i, obj);
            break;

        case 5:
            ((BackgroundImage)component).applyAttribute(i, obj);
            break;

        case 6:
            ((ActionNode)component).updateProperty(i, obj);
            break;

        case 7:
            ((ReplicationBox)component).setBinding(i, obj);
            break;

        case 8:
            ((PressableComponent)component).applyProperty(i, obj);
            break;

        case 9:
            ((FormComponent)component).applyProperty(i, obj);
            break;

        case 10:
            ((SwipeComponent)component).applyProperty(i, obj);
            break;

        case 11:
            ((TextComponent)component).applyProperty(i, obj);
            break;

        case 12:
        {
            ElementSubclass elementsubclass = (ElementSubclass)component;
            if(!elementsubclass.isDestroyed)
                elementsubclass.setAttr(i, obj);
            break;
        }

        case 13:
        {
            PlainComponent plaincomponent = (PlainComponent)component;
            if(!plaincomponent.isDestroyed)
                plaincomponent.setAttr(i, obj);
            break;
        }

        case 14:
            ((DelayAction)component).setAttr(i, obj);
            break;

        case 15:
            ((UrlElement)component).setAttr(i, obj);
            break;

        default:
            break;
        }
    }
}
