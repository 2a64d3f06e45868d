/*
 * Fills an inspection with random test defects and placeholder photos. generateTestDefects makes
 * ten defects. Each is built by createRandomDefect from random string-array resource entries plus
 * a random slice of filler text, stored through DefectDataSource, and then handed to
 * generateTestImages for zero to three images. Each image is fetched by Glide as a bitmap, written
 * as a JPEG into a per-property "General" folder from ProcessImage.createImageFile, and recorded
 * through ImageDataSource with the defect's UUID. The image work finishes asynchronously, so
 * images can appear after generateTestDefects has returned.
 */
package com.zenvenia.redrabbit.utils;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.database.DefectDataSource;
import com.zenvenia.redrabbit.database.ImageDataSource;
import com.zenvenia.redrabbit.model.Defect;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.model.Inspection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/* Generates random defects and placeholder images for testing */
public class GenerateTestData {

    private static void generateTestImages(final Context context, final Inspection parentInspection, final Defect defect, int numberOfImages) {

        // One data source is shared by every callback this call starts, and each callback opens it
        // before inserting.
        final ImageDataSource imageDataSource = new ImageDataSource(context);

        for (int i = 0; i < numberOfImages; i++){

            // The loop counter is copied into a final local so the anonymous callback can capture
            // it. The stored image name uses this 0-based index, while the requested picture text
            // shows i + 1.
            final int imageIndex = i;

            // The requested picture carries the defect's item, location and 1-based number in its
            // text, so each placeholder is visibly tied to its defect.
            Glide.with(context).asBitmap().load("http://dummyimage.com/512x512/383738/ffffff.jpg&text=" + defect.getItem() + " - " + defect.getLocation() + " " + (i + 1))
                    .apply(RequestOptions.fitCenterTransform())
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                            try {
                                String dir = context.getString(R.string.app_name);

                                // The folder is app name / property reference / General, for
                                // example "<app name>/P123/General" for property reference "P123".
                                dir = dir + File.separator + parentInspection.getPropertyReference() + File.separator + "General";

                                File imageFile = ProcessImage.createImageFile(context, dir, parentInspection.getPropertyReference());

                                // createImageFile returns null when storage is unavailable or the
                                // folder cannot be made; the image is then dropped with no record.
                                if (imageFile != null) {
                                    FileOutputStream fileOutput = new FileOutputStream(imageFile.getAbsolutePath());

                                    resource.compress(Bitmap.CompressFormat.JPEG, 100, fileOutput);
                                    fileOutput.flush();
                                    fileOutput.close();

                                    // The record gets a new UUID, the inspection and property
                                    // UUIDs, a name such as "Kitchen_Sink0" built from location,
                                    // item and index, the file path and the current time.
                                    Image image = new Image(UUID.randomUUID().toString(),
                                            parentInspection.getInspectionUUID(),
                                            parentInspection.getPropertyUUID(),
                                            defect.getLocation() + "_" + defect.getItem() + imageIndex,
                                            imageFile.getAbsolutePath(),
                                            System.currentTimeMillis());
                                    // The defect UUID ties the image to this defect rather than
                                    // only to the inspection.
                                    image.setDefectUUID(defect.getDefectUUID());

                                    imageDataSource.open();

                                    imageDataSource.insertImage(image);
                                }


                            } catch (Exception e) {
                                // Any failure while saving or inserting is only printed, so only
                                // that one image is skipped.
                                e.printStackTrace();
                            }
                        }
                    });
        }

    }

    private static String generateRandomDefectDescription(Context context){
        // Each picker needs a non-empty array, because with no entries the computed index 0 is out
        // of bounds.
        String[] defectDescriptionArray = context.getResources().getStringArray(R.array.defect_descriptions_array);
        // Math.random() is in [0,1), so the truncated index lies in 0..length-1. With 5 entries it
        // is 0 to 4.
        int index =  (int)(Math.random() * defectDescriptionArray.length) ;
        if (index <0 || index > defectDescriptionArray.length ) index = 12;
        return defectDescriptionArray[index];
    }

    private static String generateRandomDefectItem(Context context){
        String[] defectItemArray = context.getResources().getStringArray(R.array.defect_items_array);
        int index =  (int)(Math.random() * defectItemArray.length) ;
        if (index <0 || index > defectItemArray.length ) index = 12;
        return defectItemArray[index];
    }

    private static String generateRandomDefectLocation(Context context){
        String[] defectLocationArray = context.getResources().getStringArray(R.array.defect_locations_array);
        int index =  (int)(Math.random() * defectLocationArray.length) ;
        if (index <0 || index > defectLocationArray.length ) index = 12;
        return defectLocationArray[index];
    }

    private static String generateRandomDefectCause(Context context){
        String[] defectCauseArray = context.getResources().getStringArray(R.array.defect_cause_array);
        int index =  (int)(Math.random() * defectCauseArray.length) ;
        if (index <0 || index > defectCauseArray.length ) index = 0;
        return defectCauseArray[index];
    }

    private static String generateRandomStatus(Context context){
        String[] defectStatusArray = context.getResources().getStringArray(R.array.defect_status_array);
        int index =  (int)(Math.random() * defectStatusArray.length) ;
        if (index <0 || index > defectStatusArray.length ) index = 0;
        // A FIXED pick is swapped for the first entry, so a generated defect starts in another
        // status unless the first entry is itself FIXED.
        if ("FIXED".equalsIgnoreCase(defectStatusArray[index]) ) index = 0;
        return defectStatusArray[index];
    }

    private static String generateRandomComment(){
        String comment = "Lorem ipsum dolor sit amet, consectetur adipiscing elit. Sed quis nibh hendrerit, pulvinar arcu ac, volutpat diam. Pellentesque sed justo blandit, accumsan felis nec, aliquet urna. Fusce a luctus sapien, eu ultrices erat. Pellentesque sollicitudin dictum neque, ac pretium lacus fringilla non. In cursus enim nec metus mattis, a vestibulum eros vestibulum. Aenean at augue varius, vehicula odio ut, aliquet tortor.";
        // sIndex lies in 0..length-2 and eIndex in sIndex..length-1. The slice can therefore be
        // empty and never contains the final character; for example, sIndex 300 gives an end
        // between 300 and length - 1.
        int sIndex = (int) (Math.random() * (comment.length() - 1));
        int eIndex = (int) (Math.random() * (comment.length() - sIndex)) + sIndex;

        return comment.substring(sIndex, eIndex);
    }


    private static Defect createRandomDefect(Context context, Inspection inspection){
        // Inspection and property UUIDs, type and date come from the inspection, so the defect
        // lists under it.
        return new Defect(UUID.randomUUID().toString(),
                inspection.getInspectionUUID(),
                inspection.getPropertyUUID(),
                generateRandomDefectItem(context),
                generateRandomDefectLocation(context),
                generateRandomDefectDescription(context),
                generateRandomDefectCause(context),
                generateRandomStatus(context),
                generateRandomComment(),
                inspection.getType(),
                inspection.getInspectionDate());
    }

    public static void generateTestDefects(Context context, Inspection inspection){
        Defect defect;

        DefectDataSource defectDataSource = new DefectDataSource(context);

        for (int i=0; i<10; i++){
            defect = createRandomDefect(context, inspection);

            // The data source is opened before each create.
            defectDataSource.open();
            defectDataSource.create(defect);

            // Math.random() * 4 truncates to 0..3, so a defect may get no images at all.
            generateTestImages(context, inspection, defect, (int)(Math.random()*4));
        }
    }

}
