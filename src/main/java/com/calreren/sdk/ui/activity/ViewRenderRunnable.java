/*
 * Renders a URL component on the UI thread by loading it into a new JGOWebView inside the given
 * container with the given layout params.
 */
package com.calreren.sdk.ui.activity;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calreren.sdk.scene.Component;
import com.calreren.sdk.scene.UrlElement;
import com.calreren.sdk.ui.view.JGOWebView;

final class ViewRenderRunnable implements Runnable
{
  private JGOMainActivity     activity;
  private ViewGroup           container;
  private Component           component;
  private FrameLayout.LayoutParams layoutParams;

  /**
   * Constructor
   *
   * @param activity
   * @param component
   * @param container
   * @param layoutParams
   */
  ViewRenderRunnable(JGOMainActivity activity, Component component, ViewGroup container, FrameLayout.LayoutParams layoutParams)
  {
    this.activity = activity;
    this.component = component;
    this.container = container;
    this.layoutParams = layoutParams;
  }

  /**
   * Main Android app interface ViewRenderRunnable task.
   */
  public final void run()
  {
    // The component must be a UrlElement; any other component type throws ClassCastException here.
    // Each run creates a fresh web view.
    new JGOWebView(activity).load(activity,(UrlElement)component,container,layoutParams);

  }
}
