/*
 * Drives InspectionsActivity and the screens it opens through Robolectric, as an inspector would,
 * with a new PortalServer for each test. It covers sign-in, syncing, search, the row menu, making
 * an inspection from the property list, backup and sign-out, and the upload hint. ScreensTest.next
 * yields the screen the given one started, and settle runs pending UI work. Services the app
 * starts are only recorded, so tests either run them with runStartedServices or read their names
 * off the queue with startedServices. Portal replies come back on other threads, so checks that
 * depend on them poll with await and settle inside the condition.
 */
package com.zenvenia.redrabbit.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zenvenia.redrabbit.AppTestCase;
import com.zenvenia.redrabbit.Fixtures;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.StandInServers;
import com.zenvenia.redrabbit.database.InspectionDataSource;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.service.ExportDataService;
import com.zenvenia.redrabbit.ui.inspection.InspectionsActivity;
import com.zenvenia.redrabbit.ui.inspection.PropertyListActivity;
import com.zenvenia.redrabbit.ui.inspection.SignInActivity;
import com.zenvenia.redrabbit.utils.UserUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.portal.PortalServer;

import static com.zenvenia.redrabbit.ui.ScreensTest.next;
import static com.zenvenia.redrabbit.ui.ScreensTest.settle;
import static com.zenvenia.redrabbit.ui.ScreensTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's jobs, as an inspector does them, against the stand-in portal. */
public class LauncherTest extends AppTestCase {

    private PortalServer portal;

    @Before
    public void startPortal() throws Exception {
        portal = StandInServers.startPortal();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /**
     * setup() takes the activity through create, start, resume and visible; settle then lets the
     * first list loads reach the screen.
     */
    private InspectionsActivity launch() {
        InspectionsActivity launcher = Robolectric.buildActivity(InspectionsActivity.class).setup().get();
        settle();
        return launcher;
    }

    /** The screen's options menu, as it makes it. */
    static Menu menuOf(Activity activity) {
        // The tests need the SearchView as the activity sets it up in onCreateOptionsMenu, so the
        // menu is built directly and handed to that method.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private Activity signInAs(String password) {
        // With no one signed in, the launcher opens the sign-in screen, and next returns that
        // screen.
        Activity signIn = next(launch());
        ((EditText) signIn.findViewById(R.id.user_name)).setText(StandInServers.LOGIN);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        // The click only starts the request; callers wait for its outcome.
        signIn.findViewById(R.id.sign_in).performClick();
        return signIn;
    }

    @Test
    public void signingInOpensTheListsAndSyncsThem() throws Exception {
        Activity signIn = signInAs(StandInServers.PASSWORD);
        // The next screen is started only after the portal accepts the sign-in, so this waits on
        // the network round trip.
        await(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        assertTrue(UserUtils.isLoggedIn(context));
        Activity launcher = next(signIn);
        // The progress bar is up while the first sync runs; runStartedServices then runs the sync
        // services the launcher queued.
        assertTrue(launcher.findViewById(R.id.download_progress).isShown());
        runStartedServices();

        await(() -> {
            settle();
            // Both sample-data inspections must appear, and the progress bar must be gone once
            // they do.
            return shows(launcher, "7 Bay Road") && shows(launcher, "12 Oak Street");
        });
        assertFalse(launcher.findViewById(R.id.download_progress).isShown());
        // The deleted-objects sync must have stamped its time within the last minute.
        assertTrue(UserUtils.getLastDeletedObjectsSyncOn(context) > System.currentTimeMillis() - 60000);
        // The push token is synced last, so the test waits for the stored synced token to equal
        // FirebaseInstanceId's current one.
        await(() -> FirebaseInstanceId.getInstance().getToken().equals(UserUtils.getSyncedFCMToken(context)));
    }

    private static boolean scheduledListShows(Activity launcher, String text) {
        // "android:switcher:<pager id>:0" is the tag FragmentPagerAdapter gives the page at
        // position 0, the Scheduled list; checking only that fragment's view tells it apart from
        // the Completed list on the same screen.
        return shows(((FragmentActivity) launcher).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.inspection_lists + ":0").getView(), text);
    }

    @Test
    public void syncingRemovesAnInspectionDeletedOnThePortal() throws Exception {
        signIn(StandInServers.INSPECTOR_UUID);
        // The sync must mark this record deleted, so its UUID must be one the portal reports as
        // deleted after the time set below.
        Inspection deletedOnPortal = new Inspection("c1a2b3c4-0003-4d5e-8f90-00000000c003", StandInServers.INSPECTOR_UUID, "property-9");
        deletedOnPortal.setStatus("Allocated");
        deletedOnPortal.setPropertyReference("9 Gone Lane");
        deletedOnPortal.setUpdatedOn(System.currentTimeMillis());
        InspectionDataSource inspections = new InspectionDataSource(context);
        inspections.open();
        inspections.create(deletedOnPortal);
        // Deletions were last synced the day before the portal deleted it.
        UserUtils.setLastDeletedObjectsSyncOn(context, 1765789200000L - 86400000L);
        Activity launcher = launch();
        assertTrue(scheduledListShows(launcher, "9 Gone Lane"));

        // The menu item only queues the sync services; runStartedServices runs them.
        ScreensTest.chooseMenuItem(launcher, R.id.sync_inspections);
        runStartedServices();
        // It leaves the Scheduled list and shows in the Completed one as deleted on the portal.
        await(() -> {
            settle();
            return shows(launcher, "7 Bay Road") && !scheduledListShows(launcher, "9 Gone Lane")
                    && shows(launcher, context.getString(R.string.inspection_unavailable_deleted_on_portal));
        });
        // The record stays in the database with its deleted flag set rather than being removed,
        // which is why the Completed list can still show it.
        assertTrue(stored(deletedOnPortal.getInspectionUUID()).isDeleted());
    }

    @Test
    public void aRefusedPasswordOrAnEmptyFieldKeepsTheInspectorSignedOut() throws Exception {
        Activity signIn = signInAs("wrong password");
        // The refusal text appears only after the portal answers, so it is awaited.
        await(() -> shows(signIn, context.getString(R.string.message_error_sign_in_refused)));
        assertFalse(UserUtils.isLoggedIn(context));

        ((EditText) signIn.findViewById(R.id.password)).setText("");
        // An empty password is stopped before any request: the field shows its error and no
        // activity is started.
        signIn.findViewById(R.id.sign_in).performClick();
        assertEquals(context.getString(R.string.message_error_password_empty),
                ((EditText) signIn.findViewById(R.id.password)).getError().toString());
        // getNextStartedActivity also removes the intent from the queue; null shows neither
        // attempt opened a screen.
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    @Test
    public void searchNarrowsTheListsAndEmptyTextClearsIt() {
        signIn("inspector-1");
        Fixtures.inspection(context, "inspector-1", "Checklist");
        Inspection bayRoad = Fixtures.inspection(context, "inspector-1", "Checklist");
        // The second fixture gets another property reference, and update saves it, so the two rows
        // can be told apart by search.
        bayRoad.setPropertyReference("7 Bay Road");
        InspectionDataSource inspections = new InspectionDataSource(context);
        inspections.open();
        inspections.update(bayRoad);
        Activity launcher = launch();
        SearchView search = (SearchView) menuOf(launcher).findItem(R.id.search_inspections).getActionView();

        // submit is false, so the filtering comes from the query-text listener reacting as the
        // text changes.
        search.setQuery("bay", false);
        settle();
        assertTrue(shows(launcher, "7 Bay Road"));
        assertFalse(shows(launcher, "12 Oak Street"));

        // Empty text brings the full list back, including the row the previous query hid.
        search.setQuery("", false);
        settle();
        assertTrue(shows(launcher, "12 Oak Street"));
    }

    /**
     * A long press opens a dialog holding its own RecyclerView of actions, and menuPosition picks
     * one by adapter position. In these tests position 0 uploads, 1 downloads and 2 copies, so a
     * change in the dialog's order changes what each test does.
     */
    private void chooseFromRowMenu(Activity launcher, int row, int menuPosition) {
        ((RecyclerView) launcher.findViewById(R.id.inspections_list)).findViewHolderForAdapterPosition(row).itemView.performLongClick();
        settle();
        RecyclerView menu = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        menu.findViewHolderForAdapterPosition(menuPosition).itemView.performClick();
        settle();
    }

    @Test
    public void theRowMenuUploadsCopiesAndDeletes() throws Exception {
        signIn("inspector-1");
        Inspection inspection = Fixtures.checklistInspection(context, "inspector-1");
        Activity launcher = launch();

        // Position 2 leaves an entry on the InspectionCopyHelper clipboard.
        chooseFromRowMenu(launcher, 0, 2);
        assertNotNull(com.zenvenia.redrabbit.utils.InspectionCopyHelper.getClipboardEntry(context));

        // Position 0 asks for confirmation; the positive button starts ExportInspectionCSV and
        // enqueues upload work tagged with the inspection's UUID.
        chooseFromRowMenu(launcher, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(startedServices().contains("com.zenvenia.redrabbit.api.ExportInspectionCSV"));
        // getWorkInfosByTag returns a future, and get() blocks until the lookup is done.
        assertFalse(WorkManager.getInstance().getWorkInfosByTag("zone.redrabbit.inspection-upload-" + inspection.getInspectionUUID()).get().isEmpty());

        inspection.setStatus("Completed");
        InspectionDataSource inspections = new InspectionDataSource(context);
        inspections.open();
        inspections.update(inspection);
        // A new launch reads the changed status, so the inspection now sits in the Completed list.
        Activity again = launch();
        ((com.google.android.material.tabs.TabLayout) again.findViewById(R.id.inspection_tabs)).getTabAt(1).select();
        settle();
        RecyclerView completed = null;
        // Each tab's list has the same view id, so the visible one, the Completed list after tab 1
        // is selected, is found by checking isShown.
        for (android.view.View list : ScreensTest.all(again, R.id.inspections_list)) {
            if (list.isShown()) {
                completed = (RecyclerView) list;
            }
        }
        completed.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        settle();
        RecyclerView menu = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        // The last action in a completed row's menu is delete, which asks for confirmation before
        // removing the record.
        menu.findViewHolderForAdapterPosition(menu.getAdapter().getItemCount() - 1).itemView.performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        inspections.open();
        assertNull(inspections.getInspection(inspection.getInspectionUUID()));
        // Both the stored record and its row on the screen must be gone.
        assertFalse(shows(again, "12 Oak Street"));
    }

    @Test
    public void downloadFromTheRowMenuRefreshesTheInspectionFromThePortal() throws Exception {
        signIn(StandInServers.INSPECTOR_UUID);
        // The UUID and property UUID must match an inspection in the portal's sample data, and
        // updatedOn 1000 makes the local copy older than the portal's, so a download replaces the
        // reference.
        Inspection stale = new Inspection("c1a2b3c4-0001-4d5e-8f90-00000000c001", StandInServers.INSPECTOR_UUID,
                "a0f1e2d3-0001-4c5b-8a79-000000000001");
        stale.setStatus("Allocated");
        stale.setPropertyReference("Old reference");
        stale.setUpdatedOn(1000);
        InspectionDataSource inspections = new InspectionDataSource(context);
        inspections.open();
        inspections.create(stale);
        Activity launcher = launch();

        chooseFromRowMenu(launcher, 0, 1);
        // Position 1 opens an update screen that finishes once the download is stored, which is
        // what the await below waits for.
        Activity update = next(launcher);
        runStartedServices();
        await(() -> {
            settle();
            return update.isFinishing();
        });
        inspections.open();
        assertEquals("12 Oak Street", inspections.getInspection(stale.getInspectionUUID()).getPropertyReference());
    }

    @Test
    public void aNewInspectionIsMadeForAPropertyFoundOnThePortal() throws Exception {
        signIn(StandInServers.INSPECTOR_UUID);
        Activity launcher = launch();
        launcher.findViewById(R.id.fab_new_inspection).performClick();
        // peek leaves the request queued so next can still take it, and its intent is needed to
        // send the result back later.
        Intent request = shadowOf(launcher).peekNextStartedActivityForResult().intent;
        PropertyListActivity properties = (PropertyListActivity) next(launcher);
        SearchView search = (SearchView) menuOf(properties).findItem(R.id.action_search).getActionView();
        // Typing on before the first answer comes keeps only the last search's results.
        search.setQuery("oak", false);
        // The second query is typed before the first reply arrives; after the later results
        // appear, one more settle lets any late reply to the first query land before the check
        // that it is not shown.
        search.setQuery("bay", false);
        await(() -> {
            settle();
            return shows(properties, "7 Bay Road");
        });
        settle();
        assertFalse(shows(properties, "12 Oak Street"));
        ((RecyclerView) properties.findViewById(R.id.property_recyclerview)).findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> {
            settle();
            return properties.isFinishing();
        });
        // Robolectric does not pass results between activities by itself; this hands the property
        // screen's result intent to the launcher's onActivityResult under the original request.
        shadowOf(launcher).receiveResult(request, Activity.RESULT_OK, shadowOf(properties).getResultIntent());
        settle();
        // The dialog shows the tenant details fetched for the chosen property; confirming it
        // creates the inspection, which the launcher then lists.
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(shows(details, "Nia Renter"));
        ((AlertDialog) details).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertTrue(shows(launcher, "7 Bay Road"));
        assertTrue(shows(launcher, "Nia Renter"));
    }

    @Test
    public void theMenuBacksUpAndSignsOut() {
        signIn("inspector-1");
        Activity launcher = launch();
        // clickMenuItem calls onOptionsItemSelected with the item, so the backup service is queued
        // but not run.
        shadowOf(launcher).clickMenuItem(R.id.backup_data);
        assertTrue(startedServices().contains(ExportDataService.class.getName()));

        shadowOf(launcher).clickMenuItem(R.id.sign_out);
        assertFalse(UserUtils.isLoggedIn(context));
        // Sign-out clears the login and opens SignInActivity.
        assertEquals(SignInActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        // Drains the queue, so a later call sees only services started since this one.
        for (Intent intent; (intent = shadowOf((Application) context).getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void theUploadHintShowsOnceAfterTheFirstSignature() {
        signIn("inspector-1");
        // Marks the first inspection as signed, so the next launch shows the upload hint.
        UserUtils.setFirstInspectionSigned(context);
        launch();
        assertTrue(shows(ShadowDialog.getLatestDialog(), context.getString(R.string.message_upload_hint)));
        ShadowDialog.getLatestDialog().dismiss();

        // A second launch shows no new dialog, so the latest dialog is still the dismissed hint
        // and isShowing is false.
        launch();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
