/*
 * Creates storage files for photos and shrinks and stamps photos in place. createImageFile picks a
 * folder by Android version, makes it along with a .nomedia file, and creates a uniquely named
 * JPEG. processImage reads the photo's EXIF orientation and size and picks a scale and JPEG
 * quality by size tier. Glide then loads a scaled bitmap, the stamp text is drawn in a color from
 * the image's Palette, the original file is overwritten, and the one static callback is notified.
 * computeScale, fitTextSize and getJpegQuality are also used by SquareTransformation. setCallback
 * must be called before processImage for the result to be delivered.
 */
package com.zenvenia.redrabbit.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.text.TextPaint;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;
import androidx.palette.graphics.Palette;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static com.zenvenia.redrabbit.utils.LogUtils.LOGI;

public class ProcessImage {

    private static final String TAG = LogUtils.makeLogTag("ProcessImage");

    /**
     * One static listener is shared by all calls, so a later setCallback replaces it for any
     * processing still running.
     */
    private static ProcessImageCallback callback;

    public static File createImageFile(Context context, String dir, String fileName) throws IOException {
        // Create an image file name
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !isStorageAvailable(context)) {
            // Below Android Q, external storage must be mounted writable; otherwise
            // isStorageAvailable shows a toast and null is returned.
            return null;
        }

        String imageFileName = fileName + "_" + DateUtils.toFileNameFormat(System.currentTimeMillis());

        imageFileName = FileUtils.safeFileName(imageFileName);

        String safeDir = FileUtils.safeDirectoryPath(dir);

        File storageDir = null;

        // Below Q the folder sits under the public external storage root and uses dir as given.
        // From Q on, it is the app-specific external folder for the sanitized path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            //store in public external storage
            storageDir = new File(Environment.getExternalStorageDirectory(), dir);
        }
        else
        {
            //store in app-specific external storage
            storageDir = context.getExternalFilesDir(safeDir);
        }

        // Returns null when the folder is missing and cannot be created; an existing folder is
        // reused.
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            return null;
        } else {

            createNoMediaFile(storageDir);

            // createTempFile puts random digits between the prefix and ".jpg", so two calls with
            // the same timestamp still get distinct files.
            return File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        }
    }

    private static void createNoMediaFile(File storageDir) throws IOException {
        //create .nomedia file in dir to prevent file from showing on gallery

        File noMedia = new File(storageDir, ".nomedia");
        if (noMedia.exists()) {
            LOGI(TAG, ".nomedia file exists");
        } else {
            LOGI(TAG, "Creating .nomedia file");
            // A failed .nomedia creation is only logged, and the image file is still created.
            if (noMedia.createNewFile()) {
                LOGI(TAG, ".nomedia file created");
            } else {
                LOGI(TAG, "Failed to create .nomedia file");
            }
        }
    }

    private static boolean isStorageAvailable(Context context) {
        String state = Environment.getExternalStorageState();
        // Only a writable mount counts; a read-only mount is treated as unavailable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            Toast.makeText(context, "Storage directory is read only",
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "Storage directory is not available",
                    Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    static float computeScale(int height) {
        float s = 1.0f;
        if (height > 0){
            // 650 / height, rounded to two decimals, aims for a result about 650 pixels tall.
            // Height 2000 gives 0.325, rounded to 0.33. Height 4000 gives 0.1625, rounded to 0.16
            // and raised to the 0.2 floor. Height 500 gives 1.3, which enlarges, and a height of 0
            // or less keeps 1.0.
            s = (float) (Math.round(((float)650/height) * 100.00) / 100.00);
            LOGI(TAG, "s" + s);
        }
        return s < 0.2f ? 0.2f : s;
    }

    public static void processImage(final Context context, final String imagePath, final String imageStamp){

        //get image orientation
        boolean isLandscape = false;
        try {
            ExifInterface ei = new ExifInterface(imagePath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            LogUtils.LOGI(TAG, "Orientation: " + orientation);

            // An EXIF rotation of 90 or 270 degrees means the stored pixels are turned a quarter
            // turn from how the photo is shown.
            isLandscape  = (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270);

        } catch (IOException e) {
            e.printStackTrace();
        }

        //Get image height and width
        BitmapFactory.Options options = new BitmapFactory.Options();// Get the dimensions of the bitmap
        options.inJustDecodeBounds = true;   // Do not decode the bitmap yet, only the bounds
        // With inJustDecodeBounds set, only the dimensions are read, so no pixel memory is
        // allocated for the full photo.
        BitmapFactory.decodeFile(imagePath, options);

        float actualHeight = options.outHeight;
        float actualWidth = options.outWidth;

        // Swaps without a temporary: height 3000 and width 4000 become height 7000, then width
        // 3000, then height 4000.
        if(isLandscape && (actualHeight < actualWidth)){
            //swap values
            actualHeight = actualHeight + actualWidth;
            actualWidth = actualHeight - actualWidth;
            actualHeight = actualHeight - actualWidth;
        }

        LOGI(TAG, "Actual Height: " + actualHeight);
        LOGI(TAG, "Actual Width : " + actualWidth);

        //adjust quality
        int imageQuality = 0;

        //adjust size
        float scaleFactor = 1.0f;
        // Tiers go by the larger side. 4000x3000 gets 0.2 and quality 75, giving 800x600.
        // 1500x1200 gets 0.5 and quality 90, giving 750x600. Up to 1000 the size is kept at
        // quality 100.
        if(actualHeight>3000 || actualWidth> 3000){
            scaleFactor  = 0.20f;
            imageQuality = 75;
        } else if (actualHeight > 1800 || actualWidth > 1800){
            scaleFactor = 0.25f;
            imageQuality = 80;
        } else if(actualHeight > 1000 || actualWidth > 1000 ){
            scaleFactor  = 0.50f;
            imageQuality = 90;
        }else{
            imageQuality = 100;
        }

        float newWidth = actualWidth * scaleFactor;
        float newHeight = actualHeight * scaleFactor;

        LOGI(TAG, "New Height: " + newHeight );
        LOGI(TAG, "New Width : " + newWidth);

        final int quality = imageQuality;

        // fitCenter scales the image to fit within newWidth by newHeight, so the loaded bitmap is
        // about that size.
        Glide.with(context).asBitmap().load(imagePath)
                .apply(RequestOptions.fitCenterTransform())
                .into(new SimpleTarget<Bitmap>((int)newWidth, (int)newHeight) {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                        try {

                            Canvas canvas = new Canvas(resource);

                            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

                            // The stamp is sized to span 40% of the width, for example 320 pixels
                            // on an 800-pixel-wide bitmap.
                            float textSize = fitTextSize(textPaint, (float) (canvas.getWidth() * 0.4), imageStamp);
                            textPaint.setTextSize(textSize);

                            Palette imagePalette = Palette.from(resource).generate();

                            Palette.Swatch vibrantSwatch = imagePalette.getDarkVibrantSwatch();

                            // Fallback color used when Palette finds no dark vibrant swatch.
                            int textColor = Color.parseColor("#BE33B5E5");

                            if (vibrantSwatch != null){

                                textColor = vibrantSwatch.getTitleTextColor();
                            }

                            textPaint.setColor(textColor);

                            canvas.drawBitmap(resource, 0f, 0f, null);

                            // The baseline y is the measured width of "yY" plus 15 pixels, which
                            // places the text near the top-left corner at x = 20.
                            float fontHeight = textPaint.measureText("yY") + 15;

                            canvas.drawText(imageStamp, 20, fontHeight, textPaint);


                            // The source file is truncated only once the stamp is drawn, then
                            // replaced by the stamped output.
                            try (FileOutputStream fileOutput = new FileOutputStream(imagePath)) {
                                resource.compress(Bitmap.CompressFormat.JPEG, quality, fileOutput);
                                fileOutput.flush();
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        LOGI(TAG, "Process completed - sending result:");
                        // The callback runs even when writing failed and reports the same path.
                        if (callback != null) {
                            callback.onResultReady(imagePath);
                        } else {
                            LOGI(TAG, "Callback unavailable");
                        }

                    }
                });
    }

    static float fitTextSize(Paint text, float width, String theText){
        //set the size large enough to give a more accurate measurement later
        text.setTextSize(70f);
        Rect textBounds = new Rect();
        text.getTextBounds(theText, 0, theText.length(), textBounds);
        //calculate the ratio
        float textToBoundsRatio = textBounds.width() / 70f;
        //calculate the desired font size
        return width / textToBoundsRatio;
    }

    static int getJpegQuality(int width){
        int quality = 100;

        // Tiers go by width: 2100 gives 80, 1600 gives 85, 1000 gives 90, and 650 or less gives
        // 100.
        if (width > 2000){
            quality = 80;
        }else if( width > 1500) {
            quality = 85;
        }else if (width > 650){
            quality = 90;
        }

        return quality;
    }


    public static void setCallback(ProcessImageCallback callback) {
        ProcessImage.callback = callback;
    }

    public interface ProcessImageCallback {
        void onResultReady(String imagePath);
    }
}
