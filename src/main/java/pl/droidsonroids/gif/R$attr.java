/*
 * Integer resource identifiers for three custom attributes: gifSource, isOpaque and
 * freezesAnimation.
 */
package pl.droidsonroids.gif;

public final class R$attr {
    public static final int freezesAnimation = 2130772150;
    public static final int gifSource = 2130772148;
    public static final int isOpaque = 2130772149;
}
