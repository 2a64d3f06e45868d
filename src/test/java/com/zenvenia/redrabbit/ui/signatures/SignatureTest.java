/*
 * Drives the signature screen reached through the report's add-signature button. Choosing a
 * signatory group fills in the name, and the declaration dialog changes the text shown above the
 * pad. Saving needs strokes on the pad. sign feeds a down, move and up touch sequence straight to
 * the pad view, and saved reads the inspection's stored signatures from a fresh data source.
 * Native graphics mode is set because the saved signature is checked to be real PNG bytes.
 */
package com.zenvenia.redrabbit.ui.signatures;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.zenvenia.redrabbit.AppTestCase;
import com.zenvenia.redrabbit.Fixtures;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.database.SignatureDataSource;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.model.Signature;
import com.zenvenia.redrabbit.ui.inspection.InspectionReportActivity;
import com.zenvenia.redrabbit.utils.UserUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.zenvenia.redrabbit.ui.ScreensTest.click;
import static com.zenvenia.redrabbit.ui.ScreensTest.next;
import static com.zenvenia.redrabbit.ui.ScreensTest.open;
import static com.zenvenia.redrabbit.ui.ScreensTest.press;
import static com.zenvenia.redrabbit.ui.ScreensTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureTest extends AppTestCase {

    private Inspection inspection;

    @Before
    public void savedInspection() {
        signIn("inspector-1");
        inspection = Fixtures.checklistInspection(context, "inspector-1");
        // Only the landlord name is set here; the tenant name the screen fills in comes from the
        // fixture.
        inspection.setLandlordName("Lara Landlord");
    }

    /** The signature screen, opened from the report as the app does. */
    private Activity openSignature() {
        // The screen is started from an open report; next picks up the activity that the
        // add_signature click started.
        InspectionReportActivity report = open(InspectionReportActivity.class, inspection);
        click(report, R.id.add_signature);
        return next(report);
    }

    private static void sign(View pad) {
        // All three events share one downTime, so they form a single gesture. Event times step by
        // 10 ms while the point moves from (20,20) through (120,60) to (200,40).
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 200, 40, 0));
    }

    /**
     * A new, opened data source on every call, so it sees the rows the screen has written.
     */
    private List<Signature> saved() {
        SignatureDataSource signatures = new SignatureDataSource(context);
        signatures.open();
        return signatures.findSignatures(inspection);
    }

    @Test
    public void theGroupFillsTheNameAndSavingStoresTheSignatureWithItsDeclaration() {
        Activity screen = openSignature();
        EditText name = screen.findViewById(R.id.signatory_name);
        // The tenant group is selected when the screen opens, so the tenant's name is filled in
        // first. Switching to landlord replaces it, and switching back restores the tenant before
        // saving.
        assertEquals("Tom Tenant", name.getText().toString());
        screen.findViewById(R.id.sg_landlord).performClick();
        assertEquals("Lara Landlord", name.getText().toString());
        screen.findViewById(R.id.sg_tenant).performClick();

        shadowOf(screen).clickMenuItem(R.id.edit_declaration);
        settle();
        ((TextInputEditText) ShadowDialog.getLatestDialog().findViewById(R.id.declaration_edit_text)).setText("I agree with this report.");
        press(DialogInterface.BUTTON_POSITIVE);
        // The shown declaration is the edited text, then a newline, then a tilde and the signatory
        // name; only that start is checked.
        assertTrue(((TextView) screen.findViewById(R.id.signature_pad_declaration)).getText().toString()
                .startsWith("I agree with this report.\n~Tom Tenant"));

        // Saving with an empty pad must show the toast and store nothing.
        click(screen, R.id.save);
        assertEquals("No signature to save!", ShadowToast.getTextOfLatestToast());
        assertTrue(saved().isEmpty());

        sign(screen.findViewById(R.id.signature_pad));
        click(screen, R.id.save);
        Signature signature = saved().get(0);
        assertEquals("Tenant", signature.getSignatoryGroup());
        assertEquals("Tom Tenant", signature.getSignatoryName());
        // The pad image is stored as Base64. Its first decoded byte, 0x89, is the first byte of
        // the PNG file signature.
        byte[] png = Base64.decode(signature.getSignature(), Base64.DEFAULT);
        assertEquals((byte) 0x89, png[0]);
        // A save also records that the first inspection was signed, and the screen sets RESULT_OK.
        assertTrue(UserUtils.didSignFirstInspection(context));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void clearsThePadAndOffersToDiscardAnUnsavedSignature() {
        Activity screen = openSignature();
        View pad = screen.findViewById(R.id.signature_pad);
        sign(pad);
        // Clear is enabled only after a stroke, and becomes disabled again once the pad is
        // cleared.
        assertTrue(screen.findViewById(R.id.clear).isEnabled());
        click(screen, R.id.clear);
        assertFalse(screen.findViewById(R.id.clear).isEnabled());

        sign(pad);
        // Home with an unsaved stroke opens a dialog. Its negative button must leave nothing
        // stored and finish the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        settle();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(saved().isEmpty());
        assertTrue(screen.isFinishing());
    }
}
