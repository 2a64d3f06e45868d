/*
 * Checks InspectionReportActivity, whose StickyListHeadersListView lists an inspection's items
 * under area or location headers, followed by its signatures. The first test stores an oven photo
 * and one signature and expects two rows. After that signature is deleted through its confirm
 * dialog, the count must drop to one. The second test checks the first header and row of a defects
 * inspection. Rows are built on demand through the adapter instead of being read from laid-out
 * children.
 */
package com.zenvenia.redrabbit.ui.inspection;

import android.content.DialogInterface;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.zenvenia.redrabbit.AppTestCase;
import com.zenvenia.redrabbit.Fixtures;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.database.ImageDataSource;
import com.zenvenia.redrabbit.database.SignatureDataSource;
import com.zenvenia.redrabbit.model.ChecklistItem;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.model.Signature;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.UUID;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static com.zenvenia.redrabbit.ui.ScreensTest.open;
import static com.zenvenia.redrabbit.ui.ScreensTest.press;
import static com.zenvenia.redrabbit.ui.ScreensTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ReportTest extends AppTestCase {

    @Before
    public void signedIn() {
        signIn("inspector-1");
    }

    /** The report row at the position, as the list makes it. */
    private static View row(InspectionReportActivity report, int position) {
        StickyListHeadersListView list = report.findViewById(R.id.list);
        return list.getAdapter().getView(position, null, list.getWrappedList());
    }

    @Test
    public void theChecklistReportShowsItemsByAreaAndSignaturesAndDeletesOne() throws Exception {
        Inspection inspection = Fixtures.checklistInspection(context, "inspector-1");
        ChecklistItem oven = Fixtures.oven(context, inspection);
        // The file exists so the stored photo path points at a real file.
        File photo = new File(context.getFilesDir(), "oven.jpg");
        assertTrue(photo.createNewFile());
        ImageDataSource images = new ImageDataSource(context);
        images.open();
        images.insertImage(new Image(inspection.getInspectionUUID(), inspection.getPropertyUUID(), oven.getAreaUUID(),
                oven.getItemUUID(), "Kitchen Oven", photo.getPath()));
        SignatureDataSource signatures = new SignatureDataSource(context);
        signatures.open();
        // The signature data is a short Base64 string of three bytes, not an image.
        signatures.create(new Signature(UUID.randomUUID().toString(), inspection.getInspectionUUID(), "inspector-1",
                "Tom Tenant", "Tenant", Base64.encodeToString(new byte[]{1, 2, 3}, Base64.DEFAULT), 1000L));

        InspectionReportActivity report = open(InspectionReportActivity.class, inspection);
        settle();
        StickyListHeadersListView list = report.findViewById(R.id.list);
        StickyListHeadersAdapter rows = list.getAdapter();
        assertEquals("Kitchen", ((TextView) rows.getHeaderView(0, null, list.getWrappedList()).findViewById(R.id.tv_location)).getText().toString());
        assertEquals("Oven", ((TextView) row(report, 0).findViewById(R.id.checklist_item)).getText().toString());
        // Two rows: the single checklist item and the single signature.
        assertEquals(2, rows.getCount());

        // The photo button on the item row must open the image_dialog fragment on the report.
        row(report, 0).findViewById(R.id.photos_action).performClick();
        settle();
        assertNotNull(report.getSupportFragmentManager().findFragmentByTag("image_dialog"));

        row(report, 1).findViewById(R.id.signature_delete_button).performClick();
        settle();
        // Confirms the delete. The data source is opened again before checking that no signature
        // is left, and the list count must fall to 1.
        press(DialogInterface.BUTTON_POSITIVE);
        signatures.open();
        assertTrue(signatures.findSignatures(inspection).isEmpty());
        assertEquals(1, rows.getCount());
    }

    @Test
    public void theDefectReportShowsDefectsByLocation() {
        Inspection inspection = Fixtures.defectsInspection(context, "inspector-1");
        InspectionReportActivity report = open(InspectionReportActivity.class, inspection);
        settle();
        StickyListHeadersListView list = report.findViewById(R.id.list);
        // The defects fixture's first header must be Lounge, with Window as its first row.
        assertEquals("Lounge", ((TextView) list.getAdapter().getHeaderView(0, null, list.getWrappedList()).findViewById(R.id.tv_location)).getText().toString());
        assertEquals("Window", ((TextView) row(report, 0).findViewById(R.id.tv_item)).getText().toString());
    }
}
