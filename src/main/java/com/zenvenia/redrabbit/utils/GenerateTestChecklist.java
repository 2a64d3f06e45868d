/*
 * Fills the database with sample inspections, checklists and images. generateInspections creates
 * count numbered inspections with placeholder contacts on a background thread and calls
 * generateChecklistItems for each one. That method adds one area per entry of
 * defect_locations_array, with one checklist item per entry of defect_items_array inside each
 * area. populateChecklists then fills every checklist item of an inspection with test values and
 * starts loading zero to four images for it.
 */
package com.zenvenia.redrabbit.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.database.ChecklistDataSource;
import com.zenvenia.redrabbit.database.ImageDataSource;
import com.zenvenia.redrabbit.database.InspectionDataSource;
import com.zenvenia.redrabbit.model.Area;
import com.zenvenia.redrabbit.model.ChecklistItem;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.model.Inspection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.UUID;

public class GenerateTestChecklist {
  private static final String TAG = LogUtils.makeLogTag("GenerateData");

  /**
   * Produces one area per location and, within each, one item per entry in the items array. For
   * example, 10 locations and 20 items give 10 areas and 200 checklist items. Each item carries
   * its area's inspection UUID and area UUID.
   */
  public static void generateChecklistItems(final Context context, Inspection reportInspection) {
    LogUtils.LOGI(TAG, "Generating checklist for " + reportInspection.getPropertyReference());
    Area area;
    ChecklistDataSource dataSource = new ChecklistDataSource(context);

    for (String areaItem : context.getResources().getStringArray(R.array.defect_locations_array)) {
      area = new Area(reportInspection.getPropertyReference(), reportInspection.getInspectionUUID(), areaItem, 0);

      dataSource.open();
      dataSource.addArea(area, null);

      for (String checklistItem : context.getResources().getStringArray(R.array.defect_items_array)) {
        ChecklistItem listItem = new ChecklistItem(area.getInspectionUUID(), area.getUuid(), checklistItem, 0);

        dataSource.open();
        dataSource.addChecklistItem(listItem);
      }
    }
  }

  public static void generateInspections(final Context context, final int count) {
    // The work runs off the main thread through AsyncTask.execute, so this method returns before
    // any row exists; a count of zero or less creates nothing.
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        InspectionDataSource dataSource = new InspectionDataSource(context);

        Inspection inspection;

        String inspectorUuid = UserUtils.getInspectorUuid(context);
        for (int i = 0; i < count; i++) {
          inspection = Inspection.CreateNewInspection(inspectorUuid);
          inspection.setPropertyUUID(UUID.randomUUID().toString());
          // The loop index makes each address, reference, name and email distinct; index 3 gives
          // "3 Property Street" and "Tenant 3".
          inspection.setAddress(i + " Property street, Suburb, City, Province");
          inspection.setPropertyReference(i + " Property Street");
          LogUtils.LOGI(TAG, "Generating Inspection " + inspection.getPropertyReference());
          inspection.setInspectionDate(System.currentTimeMillis());
          inspection.setLandlordName("Landlord " + i);
          inspection.setLandlordEmail("landlord " + i + "@mail.example");
          // The index is appended as text, so phone numbers gain a digit from index 10 on: "000
          // 0000 00010".
          inspection.setLandlordMobile("000 0000 000" + i);
          inspection.setTenantName("Tenant " + i);
          inspection.setTenantEmail("tenant " + i + "@mail.example");
          inspection.setTenantMobile("000 0000 000" + i);
          inspection.setType("Entry");
          inspection.setUpdatedOn(System.currentTimeMillis());

          dataSource.open();
          dataSource.create(inspection);

          // Areas and checklist items are added right after each inspection row, on the same
          // background thread.
          generateChecklistItems(context, inspection);
        }
      }
    });
  }

  private static String randomComments = "Lorem ipsum dolor sit amet, consectetur adipiscing elit. Sed " +
      "quis nibh hendrerit, pulvinar arcu ac, volutpat diam. Pellentesque sed justo blandit, " +
      "accumsan felis nec, aliquet urna. Fusce a luctus sapien, eu ultrices erat. Pellentesque " +
      "sollicitudin dictum neque, ac pretium lacus fringilla non. In cursus enim nec metus " +
      "mattis, a vestibulum eros vestibulum. Aenean at augue varius, vehicula odio ut, aliquet tortor.";

  /**
   * When maxValue is zero or less, the product is never a usable index, so the result is always 0.
   */
  public static int getRandomIndex(int maxValue) {
    // Math.random() is below 1, so after truncation the result runs from 0 to maxValue-1. For
    // example, maxValue 5 gives 0 to 4. Any value outside the range falls back to 0.
    int rand = (int) (Math.random() * maxValue); //index starts at zero
    if (rand < 0 || rand >= maxValue)
      rand = 0;

    return rand;
  }

  /**
   * Returns a random slice of the sample text. The start runs from 0 to length − 2 and the end
   * from the start to length − 1, so the slice may be empty and never includes the final
   * character.
   */
  public static String getRandomComments() {
    int startIndex = (int) (Math.random() * (randomComments.length() - 1));
    return randomComments.substring(startIndex, startIndex + (int) (Math.random() * (randomComments.length() - startIndex)));
  }

  /**
   * Runs on the caller's thread and shows a Toast, which needs a thread with a Looper. The image
   * loads started by addTestImages finish asynchronously, so the toast can appear before any image
   * is written.
   */
  public static void populateChecklists(Context context, Inspection inspection) {
    ChecklistDataSource dataSource = new ChecklistDataSource(context);
    dataSource.open();
    List<ChecklistItem> checklistItems = dataSource.getChecklistItemsForInspection(inspection.getInspectionUUID());

    for (ChecklistItem item : checklistItems) {
      item.populateWithTestValues();
      dataSource.open();
      dataSource.updateChecklistItem(item);

      addTestImages(context, inspection, item);
    }
    Toast.makeText(context, "Data gen completed?", Toast.LENGTH_SHORT).show();
  }

  private static void addTestImages(final Context context, final Inspection inspection, final ChecklistItem checklistItem) {
    // Math.random() is below 1, so count runs from 0 to 4.
    int count = (int) (Math.random() * 5);
    if (count < 0) {
      count = 0;
    }

    ImageDataSource dataSource = new ImageDataSource(context);

    for (int i = 0; i < count; i++) {
      // Every image for one item uses the same URL, built from the area, the item and count.
      String path = "http://dummyimage.com/3000x3000/b11623/33b5e5.jpg&text=" + checklistItem.getArea() + " " + checklistItem.getItem() + " (" + count + ")";

      LogUtils.LOGI(TAG, "Adding image " + path);
      // Glide downloads and decodes in the background, and onResourceReady runs later with a
      // bitmap scaled by fitCenter. Nothing in this target handles a failed load, so a failure
      // produces no file and no row.
      Glide.with(context).asBitmap()
          //placeholder image
          .load(path)
          .apply(RequestOptions.fitCenterTransform())
          .into(
              new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(
                    @NonNull Bitmap resource,
                    @Nullable Transition<? super Bitmap> transition) {
                  try {
                    // Files go under <app name>/<property reference>/General. createImageFile may
                    // return null, and then nothing is written.
                    String albumName = context.getString(R.string.app_name)
                        + File.separator
                        + inspection.getPropertyReference()
                        + File.separator
                        + "General";

                    File photoFile = ProcessImage.createImageFile(
                        context,
                        albumName,
                        inspection.getPropertyReference());

                    if (photoFile != null) {
                      FileOutputStream fileOutputStream =
                          new FileOutputStream(photoFile.getAbsolutePath());

                      // Written as JPEG at quality 100 and closed before the Image row is
                      // inserted, so the row is added only after the file is complete.
                      resource.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                      fileOutputStream.flush();
                      fileOutputStream.close();

                      // A null item name shows as "item" after the area, for example "Kitchen
                      // item".
                      String displayName = checklistItem.getArea() + " "
                          + ((checklistItem.getItem() != null) ? checklistItem.getItem() : "item");

                      Image reportImage = new Image(
                          inspection.getInspectionUUID(),
                          inspection.getPropertyUUID(),
                          checklistItem.getAreaUUID(),
                          checklistItem.getItemUUID(),
                          displayName,
                          photoFile.getAbsolutePath());

                      dataSource.open();
                      dataSource.insertImage(reportImage);
                      LogUtils.LOGI(TAG, "Image Created");
                    }
                  } catch (Exception ex) {
                    ex.printStackTrace();
                  }
                }
              });

    }
  }
}
