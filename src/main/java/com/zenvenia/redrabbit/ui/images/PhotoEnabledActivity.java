/*
 * Base activity that captures a camera photo into a file, lets the user crop it if a preference
 * allows, then runs it through Glide with StampTransformation and passes the file path to the
 * subclass. dispatchTakePictureIntent checks permissions, creates the file in the subclass's
 * getImageDir, records its path in imagePath and launches the camera. onActivityResult then sends
 * the result to startCrop or loadPhotoPreview, and successful crop results also end in
 * loadPhotoPreview. imagePath is shared by every step and is saved and restored across recreation,
 * so the camera and crop activities can return to a rebuilt instance.
 */
package com.zenvenia.redrabbit.ui.images;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.ui.BaseActivity;
import com.zenvenia.redrabbit.utils.LogUtils;
import com.zenvenia.redrabbit.utils.PrefUtils;
import com.zenvenia.redrabbit.utils.ProcessImage;
import com.zenvenia.redrabbit.utils.StampTransformation;
import com.zenvenia.redrabbit.utils.TypeConversionUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.sentry.core.Sentry;

import java.io.File;
import java.io.IOException;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import static com.zenvenia.redrabbit.utils.LogUtils.LOGI;

public abstract class PhotoEnabledActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    private static final String logTag = LogUtils.makeLogTag("PhotoActivity");

    protected abstract String getImageDir();
    protected abstract void onPhotoProcessCompleted(String imagePath);

    private String imagePath;
    /**
     * Permissions checked before every capture; onCreate adds external storage write on API 29 and
     * lower.
     */
    private String[] permissions = {Manifest.permission.CAMERA };

    /**
     * Glide target sized 800 by 800. The delivered bitmap is not used here; reaching
     * onResourceReady is only the signal to hand imagePath to the subclass.
     */
    private SimpleTarget<Bitmap> imageTarget = new SimpleTarget<Bitmap>(800, 800) {
        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            onPhotoProcessCompleted(imagePath);
        }
    };

    /**
     * Crops in place: the same content URI is both source and output, so the result overwrites the
     * captured file. The crop window is fixed square with a minimum size of 120 dp converted to
     * pixels, and it runs in CustomCropImageActivity.
     */
    private void startCrop(String imagePath) {
        Uri source = FileProvider.getUriForFile(this, "net.zenvenia.redrabbit.provider", new File(imagePath));
        int cropRatio = (int)TypeConversionUtils.convertDpToPixel(120);

        CropImage.activity(source)
                .setOutputUri(source)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAllowRotation(true)
                .setAutoZoomEnabled(false)
                .setAllowFlipping(false)
                .setAllowRotation(true)
                .setAspectRatio(1, 1)
                .setMinCropWindowSize(cropRatio, cropRatio)
                .setFixAspectRatio(true)
                .setInitialCropWindowPaddingRatio(0)
                .start(this, CustomCropImageActivity.class);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Without every permission it only requests them and returns; capture has to be triggered
     * again after granting, because onPermissionsGranted only logs.
     */
    public void dispatchTakePictureIntent(String label) {
        if(EasyPermissions.hasPermissions(this, permissions)) {

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                File imageFile = null;

                try {
                    imageFile = ProcessImage.createImageFile(this, getImageDir(), label);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    showToast(getString(R.string.message_error_photo_file));
                }

                if (imageFile != null) {
                    // Stored before launching so onActivityResult, the crop step and state saving
                    // all refer to this file.
                    imagePath = imageFile.getAbsolutePath();
                    Uri capturedImageUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        capturedImageUri = FileProvider.getUriForFile(this, "net.zenvenia.redrabbit.provider", imageFile);
                    } else {
                        capturedImageUri = Uri.fromFile(imageFile);
                    }

                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
                    // This request code is matched in onActivityResult to recognise the capture
                    // result.
                    startActivityForResult(takePictureIntent, 4040);

                }else {
                    showToast(getString(R.string.message_error_photo_file));
                }
            } else {
                showToast(getString(R.string.message_error_device_not_supported));
            }

        }else {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_storage_photos_rationale), 124, permissions);
        }
    }

    public void launchPhotoIntent(String label) {
        dispatchTakePictureIntent(label);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Capture result: OK goes to cropping or straight to the preview depending on
        // PrefUtils.showCropAction, cancel deletes the file created before launch, and any other
        // code shows an error toast and keeps the file.
        if (requestCode == 4040) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    if(PrefUtils.showCropAction(this)){
                        startCrop(imagePath);
                    }else {
                        loadPhotoPreview(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {  //Delete photo file
                deleteTempFile(imagePath);
            } else {
                showToast(getString(R.string.message_error_photo_not_saved));
            }

        }else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // OK and RESULT_USE_AS_IS both continue with imagePath because the crop writes back to
            // the same file. Cancel deletes the file, and a crop error is sent to Sentry with the
            // file left in place.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                loadPhotoPreview(this);

            } else if (resultCode == CustomCropImageActivity.RESULT_USE_AS_IS) {
                LOGI(logTag, "Received image to process");
                loadPhotoPreview(this);

            }else if (resultCode == Activity.RESULT_CANCELED){
                deleteTempFile(imagePath);

            }else if(resultCode == CropImage.CROP_IMAGE_EXCEPTION_ERROR){
                Exception error = result.getError();
                Sentry.captureException(error);
            }
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {  //requires external storage access for API 29 and lower
            permissions = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the callback held by ProcessImage so it no longer refers to this activity after
        // it is destroyed.
        ProcessImage.setCallback(null);
        super.onDestroy();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        LOGI(logTag, "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // Once a permission is permanently denied, the system no longer shows its prompt, so the
        // dialog sends the user to the app settings screen instead.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        LOGI(logTag, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarding to EasyPermissions is what triggers onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Restored before super so the path is set again before any later result callback uses it;
        // if the key is missing it defaults to "".
        imagePath = savedInstanceState.getString("ImageFilePath", "");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("ImageFilePath", imagePath);
        super.onSaveInstanceState(outState);
    }


    /**
     * Deletes only when the file exists; the boolean returned by delete is ignored.
     */
    private void deleteTempFile(String imgPath){
        LOGI(logTag, "Removing temp file: " + imgPath);
        File file = new File(imgPath);
        if (file.exists()){
            file.delete();
        }
    }

    /**
     * Uses the application context so the Glide request is not tied to this activity's lifecycle,
     * then applies StampTransformation to imagePath and delivers the bitmap to imageTarget.
     */
    private void loadPhotoPreview(Context context){
        Glide.with(context.getApplicationContext()).asBitmap().load(imagePath)
                .apply(new RequestOptions().transform(new StampTransformation(context.getApplicationContext(), imagePath)))
                .into(imageTarget);

    }
}
