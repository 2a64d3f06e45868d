/*
 * Robolectric tests that walk the app's screens by clicks, starting from the launcher, plus static
 * helpers that the other screen tests reuse. open and next build an activity through Robolectric
 * and then call settle. settle lets background loads and their posted results land before any
 * assertion runs. next never names a screen: it takes whatever intent the previous activity
 * started and builds the activity it points to, so a click that starts nothing fails at once.
 * shows and all search the whole window's view tree, and shows counts only views that are actually
 * on screen.
 */
package com.zenvenia.redrabbit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.test.core.app.ApplicationProvider;

import com.zenvenia.redrabbit.AppTestCase;
import com.zenvenia.redrabbit.Fixtures;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.database.InspectionDataSource;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.ui.inspection.InspectionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each screen opens from the screen that starts it in the app, and shows its content. */
public class ScreensTest extends AppTestCase {

    /**
     * Every test signs in as the same inspector id that the fixtures below are created for.
     */
    @Before
    public void signInspectorIn() {
        signIn("inspector-1");
    }

    /** Runs posted and background work until the main looper is quiet. */
    public static void settle() {
        // Each of the twenty rounds advances the simulated main looper by 100 ms and also sleeps
        // 20 ms of real time. Delayed messages up to 2 s of looper time run, and other threads get
        // wall-clock time to post their results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A final idle runs anything posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen as its starter does: with the inspection under "InspectionBundle". */
    public static <T extends Activity> T open(Class<T> screen, Inspection inspection) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), screen).putExtra("InspectionBundle", inspection);
        // setup() takes the activity through create, start and resume, so it is fully visible
        // before settle lets its loads finish.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** Chooses a menu item of the screen's fragment, whose menu items keep their state in their titles. */
    public static void chooseMenuItem(Activity screen, int id) {
        // A standalone MenuBuilder is passed through onCreatePanelMenu, so the activity and its
        // fragments inflate their items as they would for the real options panel.
        // onMenuItemSelected then dispatches the chosen item, which is null if no item has that
        // id.
        android.view.Menu menu = new androidx.appcompat.view.menu.MenuBuilder(screen);
        screen.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        settle();
    }

    /** The items of the inspection's first checklist area, opened from the areas screen as the app does. */
    public static Activity openFirstArea(Inspection inspection) {
        Activity areas = open(com.zenvenia.redrabbit.ui.checklist.ChecklistAreasActivity.class, inspection);
        ((RecyclerView) areas.findViewById(R.id.area_recyclerview)).findViewHolderForAdapterPosition(0).itemView.performClick();
        return next(areas);
    }

    /** Presses a button of the dialog on top. */
    public static void press(int button) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Screens use both the framework and the AppCompat AlertDialog. Any other dialog type
        // fails with a ClassCastException. The button argument takes the DialogInterface.BUTTON_*
        // constants.
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        }
        settle();
    }

    /** Starts the screen that the activity asked for. */
    public static Activity next(Activity from) {
        // getNextStartedActivity removes the intent it returns. Calling next twice on the same
        // screen therefore yields its successive starts, which is how the tests below reuse one
        // overview for several branches.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        // The activity is built with the started intent itself, so it sees the same extras its
        // starter put in.
        Activity activity = (Activity) Robolectric.buildActivity(intentClass(intent), intent).setup().get();
        settle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> intentClass(Intent intent) {
        try {
            // The class is resolved from the intent's explicit component. An implicit intent has
            // no component, and getComponent() returns null for it.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    public static boolean shows(android.app.Dialog dialog, String text) {
        return shows(dialog.getWindow().getDecorView(), text);
    }

    /** The views with the id in the screen. */
    public static List<View> all(Activity activity, int id) {
        List<View> found = new ArrayList<>();
        // The decor view is searched rather than the content view, so views that are attached to
        // the window, such as a Snackbar's action, are found too.
        collect(activity.getWindow().getDecorView(), id, found);
        return found;
    }

    private static void collect(View view, int id, List<View> found) {
        // Depth-first and pre-order: a parent is added before its children, and every match is
        // kept, not just the first.
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    public static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text that contains the search string, ignoring case. For
        // example, "Lounge" also matches "lounge" and "Lounge 2".
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // isShown needs the view and all its ancestors to be visible and attached, so
            // collapsed or hidden rows do not count.
            if (view.isShown()) {
                return true;
            }
        }
        return false;
    }

    public static void click(Activity activity, int id) {
        // performClick returns true only when a click listener ran, so clicking a view without one
        // fails here.
        assertTrue(activity.findViewById(id).performClick());
        settle();
    }

    /** The launcher lists the inspection; a tap opens its overview. */
    private Activity openOverview(Inspection inspection) {
        // The launcher is built without extras, as when the app starts. The fixture inspection is
        // expected at row 0.
        InspectionsActivity launcher = Robolectric.buildActivity(InspectionsActivity.class).setup().get();
        settle();
        assertTrue(shows(launcher, inspection.getPropertyReference()));
        RecyclerView list = launcher.findViewById(R.id.inspections_list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        return next(launcher);
    }

    @Test
    public void checklistInspectionScreensOpenFromTheLauncher() {
        Inspection inspection = Fixtures.checklistInspection(context, "inspector-1");
        Activity overview = openOverview(inspection);
        assertEquals("Tom Tenant", ((TextView) overview.findViewById(R.id.tenant_name)).getText().toString());

        // Each click on the overview is paired with one next, so the same overview drives the
        // defects, images and signature branches in turn.
        click(overview, R.id.view_defects);
        Activity areas = next(overview);
        assertTrue(shows(areas, "Kitchen"));
        ((RecyclerView) areas.findViewById(R.id.area_recyclerview)).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(shows(next(areas), "Oven"));

        click(overview, R.id.view_images);
        assertNotNull(next(overview).findViewById(R.id.image_grid));

        click(overview, R.id.capture_signature);
        Activity report = next(overview);
        // The signature step first opens a report that lists the checklist items, then the
        // signature pad.
        assertTrue(shows(report, "Oven"));
        click(report, R.id.add_signature);
        assertNotNull(next(report).findViewById(R.id.signature_pad));
    }

    @Test
    public void anInspectionWithMissingDataOpensTheUpdateScreen() {
        Inspection inspection = Fixtures.inspection(context, "inspector-1", "Defects");
        // Saving the inspection with no property UUID makes its data incomplete. The tap is then
        // expected to open the update screen, not the overview.
        inspection.setPropertyUUID(null);
        InspectionDataSource inspections = new InspectionDataSource(context);
        inspections.open();
        inspections.update(inspection);
        InspectionsActivity launcher = Robolectric.buildActivity(InspectionsActivity.class).setup().get();
        settle();
        ((RecyclerView) launcher.findViewById(R.id.inspections_list)).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(shows(next(launcher), context.getString(R.string.message_inspection_data_updating)));
    }

    @Test
    public void defectsInspectionScreensOpenFromTheLauncher() {
        Inspection inspection = Fixtures.defectsInspection(context, "inspector-1");
        Activity overview = openOverview(inspection);

        click(overview, R.id.view_defects);
        Activity areas = next(overview);
        assertTrue(shows(areas, "Lounge"));
        ((RecyclerView) areas.findViewById(R.id.area_recyclerview)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity defects = next(areas);
        assertTrue(shows(defects, "Window"));
        // The create button on the defect list opens the defect form, recognised by its item
        // field.
        click(defects, R.id.fab_create_defect);
        assertNotNull(next(defects).findViewById(R.id.item));

        click(overview, R.id.view_images);
        assertNotNull(next(overview).findViewById(R.id.image_grid));
    }
}
