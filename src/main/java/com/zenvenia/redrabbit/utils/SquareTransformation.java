/*
 * Glide transformation that crops a bitmap to a square, shrinks it toward 650 pixels high and
 * stamps the current date and time in its top-left corner. It writes the result as a JPEG to the
 * given output path and returns the same bitmap to Glide. Sizing, quality and text fitting reuse
 * ProcessImage's computeScale, getJpegQuality and fitTextSize, so changes there affect both paths.
 */
package com.zenvenia.redrabbit.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

import androidx.annotation.NonNull;
import androidx.palette.graphics.Palette;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import static com.zenvenia.redrabbit.utils.LogUtils.LOGI;
import static com.zenvenia.redrabbit.utils.LogUtils.makeLogTag;

public class SquareTransformation extends BitmapTransformation {

    /**
     * Output file for the stamped JPEG; it is also part of the disk cache key.
     */
    private String outputPath;

    private static final String TAG = makeLogTag("SquareTransform");

    public SquareTransformation(Context context, String outputPath){
        super(context);
        this.outputPath= outputPath;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool bPool, Bitmap bitmap, int outWidth, int outHeight) {

        LogUtils.LOGI(TAG, "squaring image " + bitmap.getWidth());

        // The side is the shorter of width and height, so 4000x3000 gives 3000.
        int targetWidth = bitmap.getWidth();
        int targetHeight = bitmap.getWidth();
        if (bitmap.getWidth() > bitmap.getHeight()){
            targetHeight = bitmap.getHeight();
            targetWidth = bitmap.getHeight();
        }

        // The crop starts at (0,0), so a landscape image keeps its left part and a portrait image
        // keeps its top part. Glide's requested outWidth and outHeight are not used.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, targetWidth, targetHeight);

        LogUtils.LOGI(TAG, "image squared");

        float originalHeight = bitmap.getHeight();
        float originalWidth  = bitmap.getWidth();

        // Quality comes from the square's side, so a 3000-pixel side gives 80.
        int imageQuality = ProcessImage.getJpegQuality((int)originalWidth);

        LogUtils.LOGI(TAG, "Bitmap squared at " + originalHeight  + " x " + originalWidth);

        // Height equals width, so one factor keeps the image square. A 3000 side gives 650/3000 =
        // 0.2167, rounded to 0.22, for a 660x660 result.
        float scaleFactor = ProcessImage.computeScale((int)originalHeight);

        LOGI(TAG, "scaling image at " + scaleFactor);

        float newWidth = originalWidth * scaleFactor;
        float newHeight = originalHeight * scaleFactor;


        LOGI(TAG, "scaling image");
        Bitmap tempBitmap = Bitmap.createScaledBitmap(bitmap, (int)newWidth, (int) newHeight, false);

        Canvas canvas = new Canvas( tempBitmap );

        TextPaint textPaint  = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        // The stamp shows the time the transformation runs, not when the photo was taken.
        String msg = DateUtils.toStampFormat(System.currentTimeMillis());

        float textSize = ProcessImage.fitTextSize(textPaint, (float) (canvas.getWidth() * 0.4), msg );
        textPaint.setTextSize(textSize);

        Palette imagePalette =  Palette.from(tempBitmap).generate();

        Palette.Swatch vibrantSwatch = imagePalette.getDarkVibrantSwatch();

        int textColor = Color.parseColor("#BE33B5E5");

        if (vibrantSwatch != null){

            textColor = vibrantSwatch.getTitleTextColor();
        }

        textPaint.setColor(textColor);

        LOGI(TAG, "stamping image");
        canvas.drawBitmap(tempBitmap, 0f, 0f, null);

        float fontHeight = textPaint.measureText("yY") + 15;

        canvas.drawText(msg, 20, fontHeight, textPaint);

        // At a scale of 1 the scaled bitmap is the same object, which is still needed.
        if (bitmap != tempBitmap) bitmap.recycle();
        bitmap = null;

        try {

            // A write failure is only printed; the stamped bitmap is still returned.
            FileOutputStream fileOutput = new FileOutputStream(this.outputPath);

            tempBitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, fileOutput);

            fileOutput.flush();

            fileOutput.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        LOGI(TAG, "Image squared, stamped and saved");
        return  tempBitmap;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The key includes outputPath, so a cached result is reused only for the same output file.
        messageDigest.update(("square transformation" + outputPath).getBytes());
    }

}
