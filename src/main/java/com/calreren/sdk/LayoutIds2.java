package com.calreren.sdk;

/**
 * Fixed layout resource ids, and layoutFirst is also used as the push notification icon.
 */
public final class LayoutIds2
{
	//
	//	Layout and View ID's.
	//

	public static final int layoutFirst = 2130903041;
    public static final int layoutSecond = 2130903043;

}
