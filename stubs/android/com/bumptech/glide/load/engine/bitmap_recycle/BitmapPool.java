/*
 * Stand-in for Glide's BitmapPool (see com/bumptech/glide/Glide.java): the app's transformations
 * take one and use none of its members.
 */
package com.bumptech.glide.load.engine.bitmap_recycle;

/**
 * Has no methods, unlike Glide's pool, which hands out and takes back bitmaps for reuse.
 */
public interface BitmapPool {
}
