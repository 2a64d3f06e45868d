/*
 * Tests the defect list and the defect form for the fixture defects inspection. Its first area,
 * Lounge, holds a Window defect. Every test opens the list from the defect areas screen, then
 * clicks, presses dialog buttons or picks menu items. It checks the screen, the DefectDataSource
 * and ImageDataSource records and, for deletion, the photo file on disk. Rows of the expandable
 * list are addressed by flat position, with the Lounge group header at 0 and its defects after it.
 */
package com.zenvenia.redrabbit.ui.defect;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvenia.redrabbit.AppTestCase;
import com.zenvenia.redrabbit.Fixtures;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.database.DefectDataSource;
import com.zenvenia.redrabbit.database.ImageDataSource;
import com.zenvenia.redrabbit.model.Defect;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.ui.area.DefectAreasActivity;
import com.zenvenia.redrabbit.ui.images.PhotosTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.zenvenia.redrabbit.ui.ScreensTest.chooseMenuItem;
import static com.zenvenia.redrabbit.ui.ScreensTest.click;
import static com.zenvenia.redrabbit.ui.ScreensTest.next;
import static com.zenvenia.redrabbit.ui.ScreensTest.open;
import static com.zenvenia.redrabbit.ui.ScreensTest.press;
import static com.zenvenia.redrabbit.ui.ScreensTest.settle;
import static com.zenvenia.redrabbit.ui.ScreensTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DefectsTest extends AppTestCase {

    private Inspection inspection;
    private final DefectDataSource defects = new DefectDataSource(context);

    @Before
    public void savedInspection() {
        signIn("inspector-1");
        inspection = Fixtures.defectsInspection(context, "inspector-1");
        defects.open();
    }

    private List<Defect> saved() {
        defects.open();
        // "ALL" fetches every defect of the inspection, whatever filter the screen has on.
        return defects.findAll(inspection, "ALL");
    }

    /** The defect list, opened from the defect areas as the app does. */
    private Activity openDefectList() {
        // Row 0 of the defect areas is Lounge.
        DefectAreasActivity areas = open(DefectAreasActivity.class, inspection);
        ((RecyclerView) areas.findViewById(R.id.area_recyclerview)).findViewHolderForAdapterPosition(0).itemView.performClick();
        return next(areas);
    }

    private static View child(ExpandableListView list, int flatPosition) {
        // Builds a new view from the adapter at a flat position rather than taking the one on
        // screen. It only serves as the view argument that click listeners receive.
        return list.getAdapter().getView(flatPosition, null, list);
    }

    @Test
    public void filtersCollapsesAndFlagsTheDefects() {
        // A second defect whose item text is taken from the object itself.
        Defect lounge = Defect.createDefectForAreaContainer(inspection.getPropertyUUID(), inspection.getInspectionUUID(), "Lounge");
        defects.create(lounge);
        Activity list = openDefectList();
        assertTrue(shows(list, "Window"));

        // Each press moves to the next filter. The first keeps Window and hides the new defect,
        // the second hides Window and shows the empty layout, and the third is expected to bring
        // Window back for the expand checks.
        chooseMenuItem(list, R.id.toggle_defects);
        assertTrue(shows(list, "Window"));
        assertFalse(shows(list, lounge.getItem()));
        chooseMenuItem(list, R.id.toggle_defects);
        assertFalse(shows(list, "Window"));
        assertTrue(list.findViewById(R.id.empty_old_defects_layout).isShown());
        chooseMenuItem(list, R.id.toggle_defects);

        // The first press collapses the groups, hiding their defect rows, and the second expands
        // them again.
        chooseMenuItem(list, R.id.toggle_expand);
        assertFalse(shows(list, "Window"));
        chooseMenuItem(list, R.id.toggle_expand);
        assertTrue(shows(list, "Window"));

        ExpandableListView defectList = list.findViewById(R.id.defects_list);
        // Child 1 is the first defect row under the Lounge header, and its flag is expected to be
        // saved at once.
        defectList.getChildAt(1).findViewById(R.id.flag_defect).performClick();
        settle();
        assertTrue(saved().get(0).isActionDefect());
    }

    @Test
    public void createsADefectWithAPhotoAndRefusesOneWithoutLocationOrItem() throws Exception {
        // Camera permission and the camera feature are granted, so the form's photo path is not
        // blocked.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Activity list = openDefectList();
        click(list, R.id.fab_create_defect);
        Activity form = next(list);

        // Accepting checks the location before the item and reports the first missing one in a
        // toast.
        chooseMenuItem(form, R.id.accept_defect);
        assertEquals("Please enter a location", ShadowToast.getTextOfLatestToast());
        ((AutoCompleteTextView) form.findViewById(R.id.location)).setText("Kitchen");
        chooseMenuItem(form, R.id.accept_defect);
        assertEquals("Please enter an item", ShadowToast.getTextOfLatestToast());

        ((AutoCompleteTextView) form.findViewById(R.id.item)).setText("Sink");
        ((AutoCompleteTextView) form.findViewById(R.id.description)).setText("Chipped");
        click(form, R.id.fab_add_image);
        PhotosTest.takePicture(form, false);
        // The picture is handled in the background, so the check waits until the form's grid holds
        // exactly one image.
        await(() -> {
            settle();
            return ((android.widget.GridView) form.findViewById(R.id.exGridView)).getAdapter().getCount() == 1;
        });
        chooseMenuItem(form, R.id.accept_defect);

        // The new defect is found by item, since the fixture's Window is also saved for this
        // inspection.
        Defect sink = saved().stream().filter(d -> "Sink".equals(d.getItem())).findFirst().get();
        assertEquals("Kitchen", sink.getLocation());
        ImageDataSource images = new ImageDataSource(context);
        images.open();
        assertEquals(1, images.findImagesForDefect(sink.getDefectUUID()).size());
    }

    @Test
    public void backWithUnsavedChangesOffersToSaveThem() {
        Activity list = openDefectList();
        ExpandableListView defectList = list.findViewById(R.id.defects_list);
        // Flat position 1 is the Window defect, so its form opens filled in.
        defectList.performItemClick(child(defectList, 1), 1, 0);
        Activity form = next(list);
        ((EditText) form.findViewById(R.id.comments)).setText("Whole pane needs replacing");

        // Back with an unsaved comment is expected to offer a save dialog. Positive saves the
        // comment and then finishes the form.
        form.onBackPressed();
        settle();
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Whole pane needs replacing", saved().get(0).getComments());
        assertTrue(form.isFinishing());
    }

    @Test
    public void deletingADefectRemovesItsRowAndPhotos() throws Exception {
        // Typed in lower case, the door shows under the window's "Lounge".
        Defect door = new Defect(UUID.randomUUID().toString(), inspection.getInspectionUUID(), inspection.getPropertyUUID(),
                "Door", "lounge", "Scuffed", "Wear and tear", "New", "", inspection.getType(), inspection.getInspectionDate());
        defects.create(door);
        File photoFile = new File(context.getFilesDir(), "door.jpg");
        assertTrue(photoFile.createNewFile());
        ImageDataSource images = new ImageDataSource(context);
        images.open();
        ArrayList<Image> photos = new ArrayList<>();
        // The photo is linked to the door defect, and its file exists on disk so that its removal
        // can be checked.
        photos.add(new Image(inspection.getInspectionUUID(), inspection.getPropertyUUID(), null, null, "Door", photoFile.getPath()));
        images.createDefectImages(door, photos);

        Activity list = openDefectList();
        ExpandableListView defectList = list.findViewById(R.id.defects_list);
        // The long-click listener is called directly for flat position 2, the door's row under
        // Lounge.
        defectList.getOnItemLongClickListener().onItemLongClick(defectList, child(defectList, 2), 2, 0);
        settle();
        // Both dialogs that follow the long press are answered with their negative button, which
        // in this flow leads to the delete.
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_NEGATIVE);

        assertFalse(shows(list, "Door"));
        assertEquals("Window", saved().get(0).getItem());
        // Only the door is removed: Window stays and is the one defect left.
        assertEquals(1, saved().size());
        images.open();
        assertTrue(images.findImagesForDefect(door.getDefectUUID()).isEmpty());
        // Deleting the defect removes both its image records and the photo file.
        assertFalse(photoFile.exists());
    }
}
