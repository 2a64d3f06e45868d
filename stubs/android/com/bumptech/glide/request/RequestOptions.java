/*
 * Stand-in for Glide's RequestOptions (see com/bumptech/glide/Glide.java).
 */
package com.bumptech.glide.request;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class RequestOptions {

    private boolean fitCenter;
    private BitmapTransformation transformation;
    private int placeholderId;
    private int errorId;
    private int overrideWidth;
    private int overrideHeight;
    private boolean onlyRetrieveFromCache;

    public static RequestOptions fitCenterTransform() {
        RequestOptions options = new RequestOptions();
        options.fitCenter = true;
        return options;
    }

    /** Fetched source data is always kept in the disk cache, which is what DATA asks for. */
    public static RequestOptions diskCacheStrategyOf(DiskCacheStrategy strategy) {
        return new RequestOptions();
    }

    public RequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        // The strategy is ignored, unlike Glide, which honours it; fetched URLs are cached
        // whatever is passed.
        return this;
    }

    public RequestOptions transform(BitmapTransformation transformation) {
        // Kept apart from the fitCenter flag, so both apply, fit-centre first; in Glide a later
        // transform replaces the fitCenter transformation.
        this.transformation = transformation;
        return this;
    }

    public RequestOptions placeholder(int resourceId) {
        placeholderId = resourceId;
        return this;
    }

    public RequestOptions error(int resourceId) {
        errorId = resourceId;
        return this;
    }

    /** Images are set without a fade in any case. */
    public RequestOptions dontAnimate() {
        return this;
    }

    public RequestOptions override(int width, int height) {
        overrideWidth = width;
        overrideHeight = height;
        return this;
    }

    public RequestOptions onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        this.onlyRetrieveFromCache = onlyRetrieveFromCache;
        return this;
    }

    public boolean isFitCenter() {
        return fitCenter;
    }

    public BitmapTransformation getTransformation() {
        return transformation;
    }

    public int getPlaceholderId() {
        return placeholderId;
    }

    public int getErrorId() {
        return errorId;
    }

    public int getOverrideWidth() {
        return overrideWidth;
    }

    public int getOverrideHeight() {
        return overrideHeight;
    }

    public boolean isOnlyRetrieveFromCache() {
        return onlyRetrieveFromCache;
    }
}
