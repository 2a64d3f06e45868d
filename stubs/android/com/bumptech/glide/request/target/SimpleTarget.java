/*
 * Stand-in for Glide's SimpleTarget (see com/bumptech/glide/Glide.java): receives the loaded
 * resource on the main thread, sized to the given width and height (the original size without).
 */
package com.bumptech.glide.request.target;

import com.bumptech.glide.request.transition.Transition;

public abstract class SimpleTarget<Z> {

    private final int width;
    private final int height;

    public SimpleTarget() {
        this(0, 0);
    }

    public SimpleTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract void onResourceReady(Z resource, Transition<? super Z> transition);

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
