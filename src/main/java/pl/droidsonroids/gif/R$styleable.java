/*
 * Groups attribute identifiers into arrays for two views, with index constants giving each
 * attribute's position in its array.
 */
package pl.droidsonroids.gif;

public final class R$styleable {
    public static final int GifTextureView_gifSource = 0;
    public static final int GifTextureView_isOpaque = 1;
    /**
     * Holds the gifSource and isOpaque values from R$attr, in index order.
     */
    public static final int[] GifTextureView = new int[] { 2130772148, 2130772149 };
    public static final int GifView_freezesAnimation = 0;
    public static final int[] GifView = new int[] { 2130772150 };
}
