/*
 * Drives an inspection's photo screens under Robolectric with native graphics. Image rows are
 * written through ImageDataSource, the screen is opened with the inspection, and the assertions
 * read the grid adapter's count and the stored rows. One test covers ImageActivity for a defects
 * inspection: the filter toggle, adding through the camera, and deleting together with the file.
 * The other covers ChecklistImagesActivity for one checklist item. The setup signs in and opens
 * the shared ImageDataSource before any test writes through it.
 */
package com.zenvenia.redrabbit.ui.images;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.Window;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvenia.redrabbit.AppTestCase;
import com.zenvenia.redrabbit.Fixtures;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.database.DefectDataSource;
import com.zenvenia.redrabbit.database.ImageDataSource;
import com.zenvenia.redrabbit.model.ChecklistItem;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.model.Inspection;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import static com.zenvenia.redrabbit.ui.ScreensTest.click;
import static com.zenvenia.redrabbit.ui.ScreensTest.open;
import static com.zenvenia.redrabbit.ui.ScreensTest.settle;
import static com.zenvenia.redrabbit.ui.ScreensTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InspectionPhotosTest extends AppTestCase {

    /**
     * Built when the test object is created, with the context from AppTestCase; signedIn opens it
     * before each test, and every insert or find below runs after that.
     */
    private final ImageDataSource images = new ImageDataSource(context);

    @Before
    public void signedIn() {
        signIn("inspector-1");
        images.open();
    }

    /**
     * Creates an empty file in the app's files directory so the stored image path points at a real
     * file. createNewFile returns false if the name already exists, which fails the assertion, so
     * each name is used once per test.
     */
    private File photoFile(String name) throws Exception {
        File file = new File(context.getFilesDir(), name);
        assertTrue(file.createNewFile());
        return file;
    }

    /**
     * Counts what the grid's adapter holds rather than the laid-out views, so the count follows
     * filtering and deletes.
     */
    private static int shown(Activity screen) {
        return ((RecyclerView) screen.findViewById(R.id.image_grid)).getAdapter().getItemCount();
    }

    /**
     * Taps the photo at the position to open the dialog tagged image_dialog, then presses its
     * delete button. The view holder must already be bound, or findViewHolderForAdapterPosition
     * returns null and the click throws.
     */
    private static void deleteShownPhoto(Activity screen, int position) {
        ((RecyclerView) screen.findViewById(R.id.image_grid)).findViewHolderForAdapterPosition(position).itemView.performClick();
        // The dialog lookup below depends on this settle having let the tap's work run first.
        settle();
        ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("image_dialog")
                .getView().findViewById(R.id.delete_image).performClick();
        settle();
    }

    @Test
    public void filtersAddsViewsAndDeletesTheInspectionsPhotos() throws Exception {
        Inspection inspection = Fixtures.defectsInspection(context, "inspector-1");
        // One inspection photo here and one defect photo below, so the screen starts with 2 items.
        images.insertImage(new Image(UUID.randomUUID().toString(), inspection.getInspectionUUID(), inspection.getPropertyUUID(),
                "Front", photoFile("front.jpg").getPath(), System.currentTimeMillis()));
        DefectDataSource defects = new DefectDataSource(context);
        defects.open();
        ArrayList<Image> defectPhotos = new ArrayList<>();
        defectPhotos.add(new Image(inspection.getInspectionUUID(), inspection.getPropertyUUID(), null, null, "Window",
                photoFile("window.jpg").getPath()));
        // Attaches the window photo to the first defect of the fixture inspection, so the fixture
        // must have at least one defect.
        images.createDefectImages(defects.findAll(inspection, "ALL").get(0), defectPhotos);
        // Both camera permission and the camera feature are set, so the add button reaches the
        // capture request that takePicture answers.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);

        ImageActivity screen = open(ImageActivity.class, inspection);
        assertEquals(2, shown(screen));
        Menu menu = new MenuBuilder(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Each press of the filter item changes the view: from 2 shown it goes to 1, 1, then back
        // to 2, so three presses return to the full set.
        for (int shownAfterToggle : new int[]{1, 1, 2}) {
            screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.toggle_images));
            settle();
            assertEquals(shownAfterToggle, shown(screen));
        }

        click(screen, R.id.fab_add_image);
        PhotosTest.takePicture(screen, true);
        // Saving is not finished when takePicture returns, so the count is polled, with a settle
        // on each try, until the third item appears.
        await(() -> {
            settle();
            return shown(screen) == 3;
        });
        assertEquals(3, images.findAllImages(inspection, "All").size());

        // The photo just added is first, and is deleted with its file.
        File added = new File(images.findAllImages(inspection, "All").get(0).getLocalPhotoPath());
        assertTrue(added.exists());
        deleteShownPhoto(screen, 0);
        // The data source is opened again after the screen's delete, before the rows are counted.
        images.open();
        assertEquals(2, images.findAllImages(inspection, "All").size());
        assertFalse(added.exists());
    }

    @Test
    public void checklistPhotosShowByAreaAndCanBeDeleted() throws Exception {
        Inspection inspection = Fixtures.checklistInspection(context, "inspector-1");
        ChecklistItem oven = Fixtures.oven(context, inspection);
        images.insertImage(new Image(inspection.getInspectionUUID(), inspection.getPropertyUUID(), oven.getAreaUUID(),
                oven.getItemUUID(), "Kitchen Oven", photoFile("oven.jpg").getPath()));

        Activity screen = open(ChecklistImagesActivity.class, inspection);
        assertTrue(shows(screen, "Kitchen"));
        assertEquals(2, shown(screen));

        deleteShownPhoto(screen, 1);
        assertTrue(images.findImagesForChecklistItem(oven.getItemUUID()).isEmpty());
        assertEquals(0, shown(screen));
    }
}
