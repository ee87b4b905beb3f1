/*
 * Provides the fade and the four slide directions as pairs of compile-time int constants, with
 * each pair's Out id just before its In id. Being final constants, they are inlined into the code
 * that reads them.
 */
package com.calreren.sdk;

/**
 * Fixed anim resource ids (pinned in res/values/public.xml) for the view transitions: the
 * outgoing and incoming animation of each fade and slide.
 */
public final class AnimationResources
{
    public static final int fadeOut = 2131034112;
    public static final int fadeIn = 2131034113;
    public static final int slideLeftOut = 2131034114;
    public static final int slideLeftIn = 2131034115;
    public static final int slideRightOut = 2131034116;
    public static final int slideRightIn = 2131034117;
    public static final int slideUpOut = 2131034118;
    public static final int slideUpIn = 2131034119;
    public static final int slideDownOut = 2131034120;
    public static final int slideDownIn = 2131034121;
}
