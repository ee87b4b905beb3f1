/*
 * Mutable holder for four integer edge positions plus a double scale, with plain getters and
 * setters; nothing is validated, so right may be smaller than left, and every field is 0 until it
 * is set.
 */
package com.calreren.sdk.style;

public final class Bounds {
    private int left;
    /**
     * Starts at 0.0, not 1.0, when never set.
     */
    private double scale;
    private int top;
    private int right;
    private int bottom;

    public final double getScale() {
        return this.scale;
    }

    public final void setScale(double scale) {
        this.scale = scale;
    }

    public final int getLeft() {
        return this.left;
    }

    public final void setLeft(int left) {
        this.left = left;
    }

    public final int getTop() {
        return this.top;
    }

    public final void setTop(int top) {
        this.top = top;
    }

    public final int getRight() {
        return this.right;
    }

    public final void setRight(int right) {
        this.right = right;
    }

    public final int getBottom() {
        return this.bottom;
    }

    public final void setBottom(int bottom) {
        this.bottom = bottom;
    }
}
