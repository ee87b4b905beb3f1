/*
 * Implemented by views that hold a ViewBinding; AddViewTask also casts implementers to View.
 */
package com.calreren.sdk.ui.view;

public interface ContentSource
{
    public ViewBinding getContent();
}
