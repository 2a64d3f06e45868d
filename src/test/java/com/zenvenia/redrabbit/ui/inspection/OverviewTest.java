/*
 * Checks InspectionActivity, the overview of one inspection: the fields it shows, the intents its
 * buttons start, the comments dialog and the date spinner. Each test opens the screen with a
 * checklist inspection whose landlord and tenant contact fields the setup sets on the object.
 * Results are read back from the intents Robolectric records and from stored().
 * getNextStartedActivity consumes each recorded intent, so every read must follow its own click,
 * in order.
 */
package com.zenvenia.redrabbit.ui.inspection;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.zenvenia.redrabbit.AppTestCase;
import com.zenvenia.redrabbit.Fixtures;
import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.api.event.InspectionUpdateEvent;
import com.zenvenia.redrabbit.model.Inspection;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static com.zenvenia.redrabbit.ui.ScreensTest.click;
import static com.zenvenia.redrabbit.ui.ScreensTest.open;
import static com.zenvenia.redrabbit.ui.ScreensTest.press;
import static com.zenvenia.redrabbit.ui.ScreensTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OverviewTest extends AppTestCase {

    private Inspection inspection;

    @Before
    public void savedInspection() {
        signIn("inspector-1");
        inspection = Fixtures.checklistInspection(context, "inspector-1");
        inspection.setLandlordName("Lara Landlord");
        inspection.setLandlordEmail("lara@landlord.example");
        inspection.setTenantMobile("0832220001");
    }

    @Test
    public void showsTheInspectionAndOpensMapCalendarEmailAndDialer() {
        InspectionActivity overview = open(InspectionActivity.class, inspection);
        assertEquals("Lara Landlord", ((TextView) overview.findViewById(R.id.landlord_name)).getText().toString());
        assertEquals("12 Oak Street, Cape Town", ((TextView) overview.findViewById(R.id.address)).getText().toString());

        click(overview, R.id.view_map);
        // The address is URL-encoded into a geo query with 0,0 coordinates, so spaces become %20
        // and the comma stays as it is.
        assertEquals("geo:0,0?q=12%20Oak%20Street,%20Cape%20Town", shadowOf(overview).getNextStartedActivity().getDataString());
        click(overview, R.id.create_event);
        assertEquals(Intent.ACTION_INSERT, shadowOf(overview).getNextStartedActivity().getAction());
        click(overview, R.id.email_landlord);
        Intent email = shadowOf(overview).getNextStartedActivity();
        // EXTRA_EMAIL is a string array, and the landlord's address must be its first element.
        assertEquals("lara@landlord.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        click(overview, R.id.call_tenant);
        assertEquals("tel:0832220001", shadowOf(overview).getNextStartedActivity().getDataString());
    }

    @Test
    public void savesEditedCommentsOntoThisInspectionOnly() {
        // A second inspection is posted on the bus as updated while the screen is open. The save
        // is then checked to land only on the opened inspection, leaving the other's comments
        // null.
        Inspection other = Fixtures.inspection(context, "inspector-1", "Defects");
        InspectionActivity overview = open(InspectionActivity.class, inspection);
        InspectionApp.bus.post(new InspectionUpdateEvent(other));

        click(overview, R.id.edit_comments);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.comments)).setText("Keys left with the agent");
        // The stored comments are read straight after the positive button, with no settle, so the
        // save must already be done by then.
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Keys left with the agent", stored(inspection.getInspectionUUID()).getComments());
        assertNull(stored(other.getInspectionUUID()).getComments());
        assertEquals("Keys left with the agent", ((TextView) overview.findViewById(R.id.comments)).getText().toString());
    }

    @Test
    public void choosingTomorrowSavesTheDateAndQueuesItsSync() throws Exception {
        InspectionActivity overview = open(InspectionActivity.class, inspection);
        ((Spinner) overview.findViewById(R.id.date_spinner)).setSelection(2);
        settle();

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Calendar saved = Calendar.getInstance();
        saved.setTimeInMillis(stored(inspection.getInspectionUUID()).getInspectionDate());
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), saved.get(Calendar.DAY_OF_YEAR));
        // A non-zero change time marks the date as not yet synced, and a unique work named
        // inspection-date-sync- plus the UUID must be queued for it.
        assertTrue(stored(inspection.getInspectionUUID()).getInspectionDateChangedOn() > 0);
        assertFalse(WorkManager.getInstance().getWorkInfosForUniqueWork("inspection-date-sync-" + inspection.getInspectionUUID()).get().isEmpty());
    }
}
