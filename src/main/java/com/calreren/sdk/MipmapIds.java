/*
 * Two compile-time mipmap id constants, inlined by the compiler at each use.
 */
package com.calreren.sdk;

/**
 * Fixed mipmap resource ids (pinned in res/values/public.xml): the push notification icon and the
 * splash image.
 */
public final class MipmapIds
{
	//
	//	Mipmap ID's.
	//

	public static final int pushIcon = 2130903041;
    public static final int splash = 2130903043;

}
