/*
 * Stand-in for Glide's BitmapTransformation (see com/bumptech/glide/Glide.java): applied to the
 * decoded bitmap with the target's size.
 */
package com.bumptech.glide.load.resource.bitmap;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import java.security.MessageDigest;

public abstract class BitmapTransformation {

    /**
     * A pool with no members, so a transformation here cannot reuse bitmaps as it can through
     * Glide's pool.
     */
    private static final BitmapPool POOL = new BitmapPool() { };

    public BitmapTransformation(Context context) {
    }

    /** Called by the request with the target's size. */
    public final Bitmap transform(Bitmap toTransform, int outWidth, int outHeight) {
        return transform(POOL, toTransform, outWidth, outHeight);
    }

    protected abstract Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight);

    public abstract void updateDiskCacheKey(MessageDigest messageDigest);
}
