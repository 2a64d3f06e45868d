/*
 * Tests the checklist areas screen against the database. The fixture checklist inspection starts
 * with a single area, Kitchen, whose one item is Oven. The tests add areas through the add dialog,
 * refuse empty and duplicate names, rename and delete an area by long press, and paste a checklist
 * copied from an earlier inspection. Results are checked both on screen and through
 * ChecklistDataSource, so a screen that only looks updated fails. A paste finishes off the main
 * thread, so it is awaited by polling settle.
 */
package com.zenvenia.redrabbit.ui.checklist;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.zenvenia.redrabbit.AppTestCase;
import com.zenvenia.redrabbit.Fixtures;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.database.ChecklistDataSource;
import com.zenvenia.redrabbit.database.InspectionDataSource;
import com.zenvenia.redrabbit.model.Area;
import com.zenvenia.redrabbit.model.DefaultChecklistSet;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.ui.ScreensTest;
import com.zenvenia.redrabbit.utils.InspectionCopyHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.zenvenia.redrabbit.ui.ScreensTest.click;
import static com.zenvenia.redrabbit.ui.ScreensTest.open;
import static com.zenvenia.redrabbit.ui.ScreensTest.press;
import static com.zenvenia.redrabbit.ui.ScreensTest.settle;
import static com.zenvenia.redrabbit.ui.ScreensTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChecklistAreasTest extends AppTestCase {

    private Inspection inspection;
    private final ChecklistDataSource checklist = new ChecklistDataSource(context);

    @Before
    public void savedInspection() {
        signIn("inspector-1");
        inspection = Fixtures.checklistInspection(context, "inspector-1");
        checklist.open();
    }

    /**
     * The data source is reopened before each read, so it is ready whatever the screen did to the
     * database meanwhile.
     */
    private List<Area> areas() {
        checklist.open();
        return checklist.getAreas(inspection.getInspectionUUID());
    }

    /**
     * Only fills in the name; the caller presses the button. This lets a test set other dialog
     * fields first, or keep the dialog to read its error.
     */
    private Dialog typeAreaName(ChecklistAreasActivity screen, String name) {
        click(screen, R.id.fab_add_area);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AutoCompleteTextView) dialog.findViewById(R.id.area_name_edit_text)).setText(name);
        return dialog;
    }

    @Test
    public void addsAnAreaWithOrWithoutADefaultChecklistSet() {
        // A default set with two item definitions. With the use-checklist switch on, the new area
        // is expected to get exactly these two items.
        checklist.addDefaultChecklistSet(new Gson().fromJson("{\"CompanyID\":3,\"DefaultChecklistSetUUID\":\"set-1\","
                + "\"ChecklistSetName\":\"Bedroom\",\"ChecklistItemDefinitions_API\":[{\"DefaultChecklistItemUUID\":\"i-1\","
                + "\"Item\":\"Bed\",\"SequenceNumber\":1},{\"DefaultChecklistItemUUID\":\"i-2\",\"Item\":\"Wardrobe\",\"SequenceNumber\":2}]}",
                DefaultChecklistSet.class));
        ChecklistAreasActivity screen = open(ChecklistAreasActivity.class, inspection);

        typeAreaName(screen, "Lounge");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows(screen, "Lounge"));

        Dialog dialog = typeAreaName(screen, "Bedroom 1");
        ((SwitchCompat) dialog.findViewById(R.id.switch_use_checklist)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        // The area is found by name because the test does not rely on the order of the area list.
        Area bedroom = areas().stream().filter(a -> a.getName().equals("Bedroom 1")).findFirst().get();
        assertEquals(2, checklist.getChecklistItems(bedroom.getUuid(), false).size());
    }

    @Test
    public void refusesAnEmptyOrDuplicateName() {
        ChecklistAreasActivity screen = open(ChecklistAreasActivity.class, inspection);
        Dialog dialog = typeAreaName(screen, "");
        press(DialogInterface.BUTTON_POSITIVE);
        // The empty name is reported on the input layout, not by a toast.
        assertEquals(context.getString(R.string.message_error_area_name_empty),
                ((TextInputLayout) dialog.findViewById(R.id.area_name_input_layout)).getError().toString());

        ((AutoCompleteTextView) dialog.findViewById(R.id.area_name_edit_text)).setText("kitchen");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.message_error_area_exists),
                ((TextInputLayout) dialog.findViewById(R.id.area_name_input_layout)).getError().toString());
        // A refused name leaves the dialog open and saves nothing, so only the fixture's Kitchen
        // remains.
        assertTrue(dialog.isShowing());
        assertEquals(1, areas().size());
    }

    @Test
    public void renamesAndDeletesAnArea() throws Exception {
        ChecklistAreasActivity screen = open(ChecklistAreasActivity.class, inspection);
        RecyclerView list = screen.findViewById(R.id.area_recyclerview);
        // A long press on a row opens the same name dialog, filled in for editing.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        settle();
        ((AutoCompleteTextView) ShadowDialog.getLatestDialog().findViewById(R.id.area_name_edit_text)).setText("Scullery");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows(screen, "Scullery"));
        assertEquals("Scullery", areas().get(0).getName());

        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        settle();
        // Neutral on the edit dialog asks to delete the area, and positive on the following dialog
        // confirms it.
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(shows(screen, "Scullery"));
        assertTrue(areas().isEmpty());
        // The delete is expected to queue WorkManager work tagged "delete-sync". get() blocks
        // until the query's future completes.
        assertFalse(WorkManager.getInstance().getWorkInfosByTag("delete-sync").get().isEmpty());
    }

    private Inspection laterInspectionWithTheChecklistCopied() {
        Inspection later = Fixtures.inspection(context, "inspector-1", "Checklist");
        // 86,400,000 ms is one day, so the new inspection is dated after the copied one. The
        // earlier inspection is put on the clipboard for the screen to offer as a paste.
        later.setInspectionDate(inspection.getInspectionDate() + 86400000L);
        InspectionDataSource inspections = new InspectionDataSource(context);
        inspections.open();
        inspections.update(later);
        InspectionCopyHelper.addToClipboard(context, inspection);
        return later;
    }

    @Test
    public void pastesTheChecklistCopiedFromAnEarlierInspectionOfTheProperty() throws Exception {
        Inspection later = laterInspectionWithTheChecklistCopied();
        ChecklistAreasActivity screen = open(ChecklistAreasActivity.class, later);
        // The paste offer appears as a Snackbar. Its action button is found by the Material
        // snackbar_action id anywhere in the window, and the first one is clicked.
        ScreensTest.all(screen, com.google.android.material.R.id.snackbar_action).get(0).performClick();
        settle();
        press(DialogInterface.BUTTON_POSITIVE);
        // The paste completes in the background, so the check is retried after each settle until
        // Kitchen appears.
        await(() -> {
            settle();
            return shows(screen, "Kitchen");
        });
        checklist.open();
        Area kitchen = checklist.getAreas(later.getInspectionUUID()).get(0);
        // The pasted Kitchen is expected to carry its Oven item over to the later inspection.
        assertEquals("Oven", checklist.getChecklistItems(kitchen.getUuid(), false).get(0).getItem());
    }

    @Test
    public void aPasteThatEndsWhileAnotherWindowCoversTheScreenStillShowsItsAreas() throws Exception {
        Inspection later = laterInspectionWithTheChecklistCopied();
        ActivityController<ChecklistAreasActivity> controller = Robolectric.buildActivity(ChecklistAreasActivity.class,
                new Intent(context, ChecklistAreasActivity.class).putExtra("InspectionBundle", later)).setup();
        settle();
        ChecklistAreasActivity screen = controller.get();
        ScreensTest.all(screen, com.google.android.material.R.id.snackbar_action).get(0).performClick();
        settle();
        // The screen is paused between the paste offer and the confirmation, as when another
        // window covers it. The areas must still appear when the paste ends.
        controller.pause();
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> {
            settle();
            return shows(screen, "Kitchen");
        });
        // Once the paste ends, the latest dialog must be dismissed even though the screen was
        // paused.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
