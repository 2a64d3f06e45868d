/*
 * Exercises the capture path behind a checklist item's photo button. The app starts a camera
 * request, and takePicture answers it with a generated JPEG. The crop screen is then built from
 * the app's next request, and its result is fed back. The tests finally read the saved Image rows.
 * The setup creates a checklist inspection with its oven item and reports a camera on the device.
 * Permissions are granted per test, so the last test sees the permission request instead of the
 * camera. takePicture is public static because InspectionPhotosTest reuses it for its add-photo
 * button.
 */
package com.zenvenia.redrabbit.ui.images;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.theartofdev.edmodo.cropper.CropImage;
import com.zenvenia.redrabbit.AppTestCase;
import com.zenvenia.redrabbit.Fixtures;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.database.ImageDataSource;
import com.zenvenia.redrabbit.model.ChecklistItem;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.model.Inspection;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

import static com.zenvenia.redrabbit.ui.ScreensTest.openFirstArea;
import static com.zenvenia.redrabbit.ui.ScreensTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera, crop and stamp flow that every photo of the app goes through. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest extends AppTestCase {

    /**
     * Set in savedInspection before each test; the tests tap row 0 of the first area and expect
     * photos on oven, so oven must be that row.
     */
    private Inspection inspection;
    private ChecklistItem oven;

    @Before
    public void savedInspection() {
        signIn("inspector-1");
        inspection = Fixtures.checklistInspection(context, "inspector-1");
        oven = Fixtures.oven(context, inspection);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    /**
     * Opens a fresh ImageDataSource on every call, so polling loops see what the app has stored so
     * far; only the oven item's photos are returned.
     */
    private List<Image> ovenPhotos() {
        ImageDataSource images = new ImageDataSource(context);
        images.open();
        return images.findImagesForChecklistItem(oven.getItemUUID());
    }

    /**
     * Answers the camera request as the camera app does, writing a 1200x800 picture to the output
     * URI, then crops it ("Crop") or keeps it ("Use as is") on the crop screen.
     */
    public static void takePicture(Activity screen, boolean crop) throws Exception {
        // Takes the next request the screen started for a result. It must be the camera capture,
        // so the caller has to have tapped the photo button with camera permission granted.
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app chooses where the picture goes. Writing a JPEG there through the content
        // resolver stands in for the camera app's work before it returns RESULT_OK.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.DKGRAY);
        try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, so the app has to read the picture from the output
        // URI it chose.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // The camera result makes the app start CustomCropImageActivity for a result. Robolectric
        // records started activities without launching them, so the crop screen is built from that
        // intent here.
        ShadowActivity.IntentForResult cropRequest = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CustomCropImageActivity.class.getName(), cropRequest.intent.getComponent().getClassName());
        CustomCropImageActivity cropScreen = Robolectric.buildActivity(CustomCropImageActivity.class, cropRequest.intent).setup().get();
        shadowOf(cropScreen).clickMenuItem(crop ? 2 : 3820);
        // The crop screen's own result code and intent are delivered back as if it had finished,
        // which lets the app go on to save the photo.
        shadowOf(screen).receiveResult(cropRequest.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        settle();
    }

    @Test
    public void aCroppedAndStampedPhotoIsSavedToTheItem() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity kitchen = openFirstArea(inspection);
        RecyclerView items = kitchen.findViewById(R.id.checklist_items_recyclerview);
        items.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.photos_action).performClick();

        takePicture(kitchen, true);

        await(() -> {
            settle();
            return ovenPhotos().size() == 1;
        });
        // inJustDecodeBounds fills outWidth and outHeight without decoding pixels. Equal sides
        // show the 1200x800 picture was cropped rather than kept.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(ovenPhotos().get(0).getLocalPhotoPath(), size);
        assertEquals(size.outWidth, size.outHeight);
    }

    @Test
    public void thePhotoIsKeptAsTakenViewedAndDeleted() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity kitchen = openFirstArea(inspection);
        RecyclerView items = kitchen.findViewById(R.id.checklist_items_recyclerview);
        items.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.photos_action).performClick();
        takePicture(kitchen, false);
        await(() -> {
            settle();
            return ovenPhotos().size() == 1;
        });
        File photo = new File(ovenPhotos().get(0).getLocalPhotoPath());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), size);
        // Kept as taken, the ratio stays 1200/800 = 1.5 within 0.01, whatever size the app scales
        // it to.
        assertEquals(1200f / 800f, (float) size.outWidth / size.outHeight, 0.01f);

        // Tapped again before the item's photo grid is read. The grid's first cell opens the
        // image_dialog, whose delete button must remove the stored row.
        items.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.photos_action).performClick();
        settle();
        RecyclerView grid = items.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.condition_photos_recyclerview);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        ImageViewDialog dialog = (ImageViewDialog) ((androidx.fragment.app.FragmentActivity) kitchen).getSupportFragmentManager().findFragmentByTag("image_dialog");
        dialog.getView().findViewById(R.id.delete_image).performClick();
        settle();
        assertTrue(ovenPhotos().isEmpty());
    }

    @Test
    public void withoutCameraPermissionItIsAskedFor() {
        Activity kitchen = openFirstArea(inspection);
        RecyclerView items = kitchen.findViewById(R.id.checklist_items_recyclerview);
        items.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.photos_action).performClick();
        settle();
        // No permission was granted in this test, so the tap must end in a permission request that
        // includes CAMERA.
        assertTrue(java.util.Arrays.asList(shadowOf(kitchen).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
    }
}
