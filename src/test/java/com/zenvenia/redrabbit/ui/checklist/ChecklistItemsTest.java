/*
 * Tests the checklist items screen for the fixture's first area, Kitchen, which starts with one
 * item, Oven. Each test reaches the screen through ScreensTest.openFirstArea, acts on rows and
 * dialogs, and then checks what ChecklistDataSource holds for Kitchen. Where the screen saves or
 * reloads off the main thread, await polls settle until the result shows. The tests cover adding,
 * renaming and deleting items, where new items are placed, the empty state, name checks, condition
 * buttons, verifying a copied item and comment suggestions.
 */
package com.zenvenia.redrabbit.ui.checklist;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvenia.redrabbit.AppTestCase;
import com.zenvenia.redrabbit.Fixtures;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.database.ChecklistDataSource;
import com.zenvenia.redrabbit.model.Area;
import com.zenvenia.redrabbit.model.ChecklistItem;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.ui.custom.ExpandableChecklistItemView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

import static com.zenvenia.redrabbit.ui.ScreensTest.openFirstArea;
import static com.zenvenia.redrabbit.ui.ScreensTest.press;
import static com.zenvenia.redrabbit.ui.ScreensTest.settle;
import static com.zenvenia.redrabbit.ui.ScreensTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChecklistItemsTest extends AppTestCase {

    private Inspection inspection;
    private Area kitchen;
    private final ChecklistDataSource checklist = new ChecklistDataSource(context);

    @Before
    public void savedInspection() {
        signIn("inspector-1");
        inspection = Fixtures.checklistInspection(context, "inspector-1");
        checklist.open();
        // Kitchen is read once, before any screen opens. items() always reads by this area's UUID.
        kitchen = checklist.getAreas(inspection.getInspectionUUID()).get(0);
    }

    private List<ChecklistItem> items() {
        checklist.open();
        return checklist.getChecklistItems(kitchen.getUuid(), false);
    }

    private RecyclerView.ViewHolder row(Activity screen, int position) {
        // Returns null for a position that has no laid-out row.
        return ((RecyclerView) screen.findViewById(R.id.checklist_items_recyclerview)).findViewHolderForAdapterPosition(position);
    }

    private Dialog addItem(Activity screen, String name) {
        // Triggers the options item through the shadow activity, as a tap on the toolbar action
        // would.
        shadowOf(screen).clickMenuItem(R.id.add_checklist_item);
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AutoCompleteTextView) dialog.findViewById(R.id.checklist_item_name_edit_text)).setText(name);
        // Unlike the area helper, this confirms at once. It returns the dialog so that a refused
        // name can be checked on its input layout, since the dialog stays open.
        press(DialogInterface.BUTTON_POSITIVE);
        return dialog;
    }

    @Test
    public void addsRenamesAndDeletesItems() throws Exception {
        Activity screen = openFirstArea(inspection);
        assertTrue(shows(screen, "Oven"));

        addItem(screen, "Extractor fan");
        await(() -> {
            settle();
            return shows(screen, "Extractor fan");
        });
        // Two items: the fixture's Oven plus the new one.
        assertEquals(2, items().size());

        // The long press goes to the item_container inside the row, which is where the edit dialog
        // is opened.
        row(screen, 0).itemView.findViewById(R.id.item_container).performLongClick();
        settle();
        ((AutoCompleteTextView) ShadowDialog.getLatestDialog().findViewById(R.id.checklist_item_name_edit_text)).setText("Gas oven");
        press(DialogInterface.BUTTON_POSITIVE);
        // Compared ignoring case because the test does not pin the stored casing.
        assertTrue(items().stream().anyMatch(item -> item.getItem().equalsIgnoreCase("Gas oven")));

        row(screen, 0).itemView.findViewById(R.id.item_container).performLongClick();
        settle();
        // Neutral asks to delete and positive confirms. The delete is then awaited and expected to
        // queue work tagged "item-delete-sync".
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> {
            settle();
            return items().size() == 1;
        });
        assertFalse(WorkManager.getInstance().getWorkInfosByTag("item-delete-sync").get().isEmpty());
    }

    @Test
    public void anItemAddedBetweenRowsMovesTheLaterRowsDownAndADeleteAboveKeepsTheOpenRow() throws Exception {
        Activity screen = openFirstArea(inspection);
        for (String name : new String[]{"Sink", "Tap"}) {
            addItem(screen, name);
            await(() -> {
                settle();
                return shows(screen, name);
            });
        }
        // Adding Sink gives [Oven, Sink]. Adding Tap gives [Oven, Tap, Sink], so each new item
        // goes in right after the first row and pushes the later rows down.
        assertEquals("[Oven, Tap, Sink]", items().stream().map(ChecklistItem::getItem).collect(Collectors.toList()).toString());
        // After those moves, the three sequence numbers must still differ from one another.
        assertEquals(3, items().stream().mapToInt(ChecklistItem::getSequenceNumber).distinct().count());

        // Sink, at position 2, is opened. Then Oven, above it, is deleted, which moves Sink to
        // position 1.
        row(screen, 2).itemView.findViewById(R.id.item_container).performClick();
        settle();
        row(screen, 0).itemView.findViewById(R.id.item_container).performLongClick();
        settle();
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_POSITIVE);
        RecyclerView list = screen.findViewById(R.id.checklist_items_recyclerview);
        // Rebinding every row makes the check test whether the open state follows the item to its
        // new position, not whether a stale row view was left as it was.
        list.getAdapter().notifyDataSetChanged();
        settle();
        ExpandableChecklistItemView sink = row(screen, 1).itemView.findViewById(R.id.expandable_checklist_item);
        assertTrue(shows(sink, "Sink"));
        assertTrue(sink.isOpened());
    }

    @Test
    public void deletingTheLastItemShowsTheEmptyArea() throws Exception {
        Activity screen = openFirstArea(inspection);
        // The empty view stays hidden while Oven exists. Deleting the only item must show it and
        // hide the list.
        assertFalse(screen.findViewById(R.id.empty_view).isShown());
        row(screen, 0).itemView.findViewById(R.id.item_container).performLongClick();
        settle();
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.findViewById(R.id.empty_view).isShown());
        assertFalse(screen.findViewById(R.id.checklist_items_recyclerview).isShown());
    }

    @Test
    public void refusesAnEmptyOrDuplicateItem() {
        Activity screen = openFirstArea(inspection);
        Dialog dialog = addItem(screen, "");
        assertEquals(context.getString(R.string.message_error_item_empty),
                ((TextInputLayout) dialog.findViewById(R.id.checklist_item_name_input_layout)).getError().toString());
        ((AutoCompleteTextView) dialog.findViewById(R.id.checklist_item_name_edit_text)).setText("OVEN");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.message_error_item_exists),
                ((TextInputLayout) dialog.findViewById(R.id.checklist_item_name_input_layout)).getError().toString());
        assertEquals(1, items().size());
    }

    @Test
    public void setsTheConditionAndShowsItAgainWithoutSavingOnRebind() {
        Activity screen = openFirstArea(inspection);
        // A click expands the row so that its condition buttons can be reached.
        row(screen, 0).itemView.findViewById(R.id.item_container).performClick();
        settle();
        // clean2 and dam3 are expected to store "Dirty" and "Wear & Tear", and each click saves
        // immediately.
        row(screen, 0).itemView.findViewById(R.id.clean2).performClick();
        row(screen, 0).itemView.findViewById(R.id.dam3).performClick();
        settle();
        ChecklistItem saved = items().get(0);
        assertEquals("Dirty", saved.getCleanliness());
        assertEquals("Wear & Tear", saved.getDamage());

        // A freshly opened screen binds the row from the database. The unchanged updatedOn shows
        // that restoring the checked button while binding does not save the item again.
        Activity again = openFirstArea(inspection);
        row(again, 0).itemView.findViewById(R.id.item_container).performClick();
        settle();
        assertTrue(((android.widget.RadioButton) row(again, 0).itemView.findViewById(R.id.clean2)).isChecked());
        assertTrue(((TextView) row(again, 0).itemView.findViewById(R.id.condition)).getText().toString().contains("Dirty"));
        assertEquals(saved.getUpdatedOn(), items().get(0).getUpdatedOn());
    }

    @Test
    public void verifiesACopiedItem() {
        // The copy is added to the same area. The row order of the original and the copy is not
        // fixed, so the copy's position is taken from items(), which the screen's order is
        // expected to match.
        ChecklistItem copied = ChecklistItem.copyChecklistItem(kitchen, items().get(0));
        checklist.addChecklistItem(copied);
        Activity screen = openFirstArea(inspection);
        int position = items().get(0).getItemUUID().equals(copied.getItemUUID()) ? 0 : 1;
        row(screen, position).itemView.findViewById(R.id.verify_action).performClick();
        settle();
        assertTrue(items().stream().filter(item -> item.getItemUUID().equals(copied.getItemUUID()))
                .allMatch(item -> !item.isVerificationRequired()));
    }

    @Test
    public void savesCommentsChosenFromTheSuggestions() {
        Activity screen = openFirstArea(inspection);
        // Comments are edited in a dialog with a suggestions list under the text field.
        row(screen, 0).itemView.findViewById(R.id.comments_action).performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView suggestions = dialog.findViewById(R.id.input_suggestions_list);
        ((EditText) dialog.findViewById(R.id.input_edit_text)).setText("Walls cracked, peel");
        settle();
        // This typed text is expected to narrow the suggestions to one. Choosing it replaces the
        // whole typed text with the full suggestion, which positive then saves.
        assertEquals(1, suggestions.getAdapter().getCount());
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        settle();
        assertEquals("Walls cracked, paint peeling in places", ((EditText) dialog.findViewById(R.id.input_edit_text)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Walls cracked, paint peeling in places", items().get(0).getComments());
    }
}
