/*
 * Stand-in for Android-Image-Cropper's CropImageActivity (not served here). It shows the picture;
 * "Rotate" (where allowed) turns it a quarter, and "Crop" cuts the largest centred area of the
 * requested aspect ratio (less the padding ratio) and writes it as a JPEG to the output URI, then
 * returns RESULT_OK. Back returns RESULT_CANCELED; a failure returns CROP_IMAGE_EXCEPTION_ERROR.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends AppCompatActivity {

    private static final int MENU_ROTATE = 1;
    private static final int MENU_CROP = 2;

    private Bundle options;
    private Bitmap bitmap;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = getIntent().getBundleExtra(CropImage.EXTRA_OPTIONS);
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(imageView);
        try (InputStream in = getContentResolver().openInputStream(
                (Uri) getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE))) {
            // Decoded as stored, without the EXIF turn the library applies, so a camera photo may
            // show sideways.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            finishWithError(e);
            return;
        }
        if (bitmap == null) {
            finishWithError(new IOException("The picture could not be read"));
            return;
        }
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (options.getBoolean("allowRotation")) {
            menu.add(Menu.NONE, MENU_ROTATE, Menu.NONE, "Rotate").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        menu.add(Menu.NONE, MENU_CROP, Menu.NONE, "Crop").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ROTATE) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            imageView.setImageBitmap(bitmap);
            return true;
        }
        if (item.getItemId() == MENU_CROP) {
            crop();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void crop() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Without fixAspectRatio the area keeps the picture's own shape; the user never moves or
        // sizes a window here.
        if (options.getBoolean("fixAspectRatio")) {
            float ratio = (float) options.getInt("aspectRatioX", 1) / options.getInt("aspectRatioY", 1);
            if ((float) width / height > ratio) {
                width = Math.round(height * ratio);
            } else {
                height = Math.round(width / ratio);
            }
        }
        // Example, a 4000×3000 picture at 1:1 with the default padding 0.1: width becomes 3000,
        // keep is 0.8, so a 2400×2400 area starting at (800, 300).
        float keep = 1 - 2 * options.getFloat("paddingRatio", 0.1f);
        width = Math.max(Math.round(width * keep), Math.min(options.getInt("minWidth"), bitmap.getWidth()));
        height = Math.max(Math.round(height * keep), Math.min(options.getInt("minHeight"), bitmap.getHeight()));
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2,
                width, height);
        Uri output = options.getParcelable("outputUri");
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException | RuntimeException e) {
            finishWithError(e);
            return;
        }
        Intent result = new Intent();
        result.putExtra(CropImage.EXTRA_RESULT, new CropImage.ActivityResult(null));
        setResult(RESULT_OK, result);
        finish();
    }

    private void finishWithError(Exception error) {
        Intent result = new Intent();
        result.putExtra(CropImage.EXTRA_RESULT, new CropImage.ActivityResult(error));
        setResult(CropImage.CROP_IMAGE_EXCEPTION_ERROR, result);
        finish();
    }
}
