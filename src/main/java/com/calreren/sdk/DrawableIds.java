/*
 * Integer drawable identifiers kept as constants, so code can refer to a drawable by number.
 */
package com.calreren.sdk;

public final class DrawableIds
{
	//
	//	Drawable ID's.
	//	

	public static final int progressIndicator = 2130837635; 

    public static final int progressBackground = 2130837636;

    public static final int iconThird = 2130837637;

    public static final int errorIcon = 2130837638;
}
