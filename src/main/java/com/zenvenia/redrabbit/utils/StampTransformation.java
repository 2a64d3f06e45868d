/*
 * Downscales a loaded bitmap, draws a text stamp of the current time near its top-left corner,
 * writes the result as a JPEG to the path given at construction, and hands the same bitmap back to
 * Glide. The scale factor and the JPEG quality both come from ProcessImage, keyed on the shorter
 * side of the source. Because the disk cache key includes the output path, a cached result is
 * reused only when the output file is the same. A failed file write is only printed; the stamped
 * bitmap is still returned.
 */
package com.zenvenia.redrabbit.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import static com.zenvenia.redrabbit.utils.LogUtils.LOGI;

public class StampTransformation extends BitmapTransformation {

    private static final String LOG_TAG = LogUtils.makeLogTag("StampTransform");
    private String outputPath;

    public StampTransformation(Context context, String outputPath) {
        super(context);
        this.outputPath = outputPath;
        LOGI(LOG_TAG, "Transformation initialized");
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        LOGI(LOG_TAG, "Performing stamp transformation");
        float imageHeight = source.getHeight();
        float imageWidth = source.getWidth();

        int pixelsWidth = (int) imageWidth; //get actual width
        int pixelsHeight = (int) imageHeight; // get actual height

        // Both values depend only on the shorter side, so a 4000x3000 and a 3000x4000 source get
        // the same quality and scale.
        int jpegQuality = ProcessImage.getJpegQuality(Math.min(pixelsWidth, pixelsHeight));
        float scale = ProcessImage.computeScale(Math.min(pixelsWidth, pixelsHeight));

        LOGI(LOG_TAG, "scaling image at " + scale + " with quality " + jpegQuality);

        // scaled dimensions, consistent in aspect ratio
        int scaledWidth = (int) (imageWidth * scale);
        // Both sides use the same factor, so the aspect ratio is kept up to truncation; if the
        // factor were 0.5, a 4000x3000 source would become 2000x1500.
        int scaledHeight = (int) (imageHeight * scale);

        //create the bitmap as a canvas
        Bitmap canvasBitmap = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, false);
        Canvas canvas = new Canvas(canvasBitmap);
        LOGI(LOG_TAG, "Bitmap added to canvas");

        //stamp the image
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

        String stampText = DateUtils.toStampFormat(System.currentTimeMillis());
        // The text size is fitted so the stamp spans about 40% of the scaled width, e.g. 800 px on
        // a 2000 px wide image.
        float textSize = ProcessImage.fitTextSize(paint, (float) (canvas.getWidth() * 0.40), stampText);
        paint.setTextSize(textSize);
        // The eight-digit form is read by Color.parseColor as alpha first, then red, green and
        // blue.
        paint.setColor(Color.parseColor("#BE33B5E5"));
        LOGI(LOG_TAG, "stamping image");
        // The baseline sits at the width of "yY" plus 15 px, which keeps the text below the top
        // edge; the left margin is fixed at 20 px whatever the image size.
        canvas.drawText(stampText, 20, paint.measureText("yY") + 15, paint);

        //write the result to the output path
        try {
            FileOutputStream outStream = new FileOutputStream(outputPath);
            // The quality chosen above is applied here, so smaller images can get a different
            // compression level.
            canvasBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outStream);
            outStream.flush();
            outStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        LOGI(LOG_TAG, "Image resized, stamped and saved");
        return canvasBitmap;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The key includes outputPath, so a cached result is reused only for the same output file.
        messageDigest.update(("stamp transformation" + outputPath).getBytes());
    }
}
