/*
 * Adds a bound content view to a parent group as a Runnable, so the add happens later on whichever
 * thread runs it, using the frame layout parameters captured at construction.
 */
package com.calreren.sdk.ui.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class AddChildTask implements Runnable
{
    private ViewBinding content;
    private ViewGroup parent;
    private FrameLayout.LayoutParams params;
    
    AddChildTask(ViewBinding content, ViewGroup parent, FrameLayout.LayoutParams params)
    {
        this.content = content;
        this.parent = parent;
        this.params = params;
    }

    @Override
    public final void run()
    {
        // The binding's view field is cast to View here, and Android's addView throws if that view
        // already has a parent.
        this.parent.addView((View) this.content.view, this.params);
    }
}
