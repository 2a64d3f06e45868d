/*
 * Stand-in for Glide's RequestBuilder (see Glide.java): loads its model (a file path, an http(s)
 * URL or a byte array) and delivers a Bitmap, or a BitmapDrawable when not asked for a bitmap.
 */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;

public class RequestBuilder<T> {

    private final Context context;
    private final boolean asBitmap;
    private Object model;
    private RequestOptions options = new RequestOptions();
    private RequestBuilder<T> thumbnail;

    RequestBuilder(Context context, boolean asBitmap) {
        this.context = context;
        this.asBitmap = asBitmap;
    }

    public RequestBuilder<T> load(Object model) {
        this.model = model;
        return this;
    }

    public RequestBuilder<T> apply(RequestOptions options) {
        this.options = options;
        return this;
    }

    /** Loaded instead when this request's own image can't be had. */
    public RequestBuilder<T> thumbnail(RequestBuilder<T> thumbnail) {
        this.thumbnail = thumbnail;
        return this;
    }

    public void into(final ImageView view) {
        synchronized (Glide.VIEW_REQUESTS) {
            Glide.VIEW_REQUESTS.put(view, this);
        }
        if (options.getPlaceholderId() != 0) {
            view.setImageResource(options.getPlaceholderId());
        }
        // The view's size is read at call time, so before layout it is 0 by 0 and the image
        // decodes at full size. Glide instead waits for the view to be measured and also applies a
        // transformation from its scale type.
        load(view.getWidth(), view.getHeight(), bitmap -> {
            synchronized (Glide.VIEW_REQUESTS) {
                if (Glide.VIEW_REQUESTS.get(view) != this) {
                    return;
                }
                Glide.VIEW_REQUESTS.remove(view);
            }
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            } else if (options.getErrorId() != 0) {
                view.setImageResource(options.getErrorId());
            }
        });
    }

    public <Y extends SimpleTarget<T>> Y into(final Y target) {
        load(target.getWidth(), target.getHeight(), bitmap -> {
            // A failed load calls nothing on the target, unlike Glide, which reports the failure
            // through onLoadFailed.
            if (bitmap != null) {
                target.onResourceReady(resource(bitmap), null);
            }
        });
        return target;
    }

    /** Fetches a URL's data into the disk cache and gives the cached file. */
    public Future<File> downloadOnly(int width, int height) {
        return Glide.EXECUTOR.submit(() -> Glide.cachedFile(context, (String) model, false));
    }

    @SuppressWarnings("unchecked")
    private T resource(Bitmap bitmap) {
        return (T) (asBitmap ? bitmap : new BitmapDrawable(context.getResources(), bitmap));
    }

    private interface Delivery {
        void deliver(Bitmap bitmap);
    }

    private void load(int width, int height, Delivery delivery) {
        Glide.EXECUTOR.execute(() -> {
            Bitmap bitmap = decode(width, height);
            // The thumbnail is decoded only after the main image fails, unlike Glide, which loads
            // it alongside and shows it until the full image arrives.
            if (bitmap == null && thumbnail != null) {
                bitmap = thumbnail.decode(width, height);
            }
            final Bitmap result = bitmap;
            Glide.MAIN.post(() -> delivery.deliver(result));
        });
    }

    /** Decodes the model at least as large as the target (when one is given), then transforms it. */
    Bitmap decode(int width, int height) {
        if (options.getOverrideWidth() > 0) {
            width = options.getOverrideWidth();
            height = options.getOverrideHeight();
        }
        try {
            byte[] bytes = model instanceof byte[] ? (byte[]) model : null;
            String path = null;
            if (bytes == null) {
                if (model == null) {
                    return null;
                }
                String text = model.toString();
                File file = Glide.isUrl(text) ? Glide.cachedFile(context, text, options.isOnlyRetrieveFromCache())
                        : new File(text.startsWith("file://") ? text.substring(7) : text);
                if (file == null || !file.isFile()) {
                    return null;
                }
                path = file.getPath();
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inJustDecodeBounds = true;
            decode(bytes, path, decodeOptions);
            int sample = 1;
            while (width > 0 && height > 0 && decodeOptions.outWidth / (sample * 2) >= width
                    && decodeOptions.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.inSampleSize = sample;
            Bitmap bitmap = decode(bytes, path, decodeOptions);
            if (bitmap == null) {
                return null;
            }
            int outWidth = width > 0 ? width : bitmap.getWidth();
            int outHeight = height > 0 ? height : bitmap.getHeight();
            if (options.isFitCenter()) {
                float scale = Math.min((float) outWidth / bitmap.getWidth(), (float) outHeight / bitmap.getHeight());
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
            if (options.getTransformation() != null) {
                bitmap = options.getTransformation().transform(bitmap, outWidth, outHeight);
            }
            return bitmap;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static Bitmap decode(byte[] bytes, String path, BitmapFactory.Options options) {
        return bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options)
                : BitmapFactory.decodeFile(path, options);
    }
}
