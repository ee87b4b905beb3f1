/*
 * Pairs a target node with one of its attribute ids; reset clears both.
 */
package com.calreren.sdk.scene;

public final class AttributeObserver
{

    Node node;
    int attributeId;

    public final void reset()
    {
        node = null;
        attributeId = 0;
    }

    @Override
    public final String toString()
    {
        return super.toString();
    }
}
