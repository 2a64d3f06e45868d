/*
 * Stand-in for Glide's DiskCacheStrategy (see com/bumptech/glide/Glide.java).
 */
package com.bumptech.glide.load.engine;

public enum DiskCacheStrategy {
    /**
     * Only DATA is declared, unlike Glide, which also has ALL, NONE, RESOURCE and AUTOMATIC.
     */
    DATA
}
