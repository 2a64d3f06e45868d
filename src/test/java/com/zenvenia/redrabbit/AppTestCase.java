/*
 * Gives the app's Robolectric tests a common base: helpers to sign an inspector in, read a stored
 * inspection back, pump the main looper until a condition holds, and run the services the app
 * asked to start. Robolectric only records startService requests, so a subclass must call
 * runStartedServices itself before waiting on what those services do. After every test,
 * resetProcessState clears the process-wide singletons by reflection: the database helper (closed
 * first), FileProvider's cached roots and WorkManager's instances. The next test's new application
 * then builds them afresh.
 */
package com.zenvenia.redrabbit;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.google.gson.Gson;
import com.zenvenia.redrabbit.database.DatabaseHelper;
import com.zenvenia.redrabbit.database.InspectionDataSource;
import com.zenvenia.redrabbit.model.Auth;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.model.Inspector;
import com.zenvenia.redrabbit.utils.UserUtils;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a test inside the app under Robolectric. Robolectric makes a new InspectionApp for each test
 * but keeps static state, so the process-wide database helper and WorkManager are dropped after
 * each test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Set once per test instance because JUnit makes a new instance for each test method;
     * subclasses cast it to Application or InspectionApp, which relies on Robolectric giving the
     * app's own application object.
     */
    protected final Context context = ApplicationProvider.getApplicationContext();

    /** Signs the inspector in as the portal's login would. */
    protected void signIn(String inspectorUuid) {
        Gson gson = new Gson();
        // Gson builds the Auth and Inspector from portal-shaped JSON, so the fields land where the
        // portal's replies would put them; only the access token and the inspector fields written
        // here are set.
        UserUtils.storeOauthCredentials(context, gson.fromJson("{\"access_token\":\"token-1\"}", Auth.class));
        // The UUID is spliced into the JSON unescaped, so it must not contain a double quote or
        // backslash.
        UserUtils.onLogin(context, gson.fromJson("{\"InspectorID\":\"7\",\"InspectorUUID\":\"" + inspectorUuid
                + "\",\"Name\":\"Ann Inspector\",\"CompanyID\":3,\"CompanyName\":\"Acme Lettings\"}", Inspector.class));
    }

    /** The inspection as the app has stored it. */
    protected Inspection stored(String uuid) {
        // A new data source on each call reads through the shared database helper, so the answer
        // depends on who is signed in; InspectionStorageTest gets null here after another
        // inspector signs in.
        InspectionDataSource inspections = new InspectionDataSource(context);
        inspections.open();
        return inspections.getInspection(uuid);
    }

    /** Lets the main looper and background work run until the condition holds, for at most 20 s. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 20000 ms from now, in wall-clock time.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Each round runs whatever is due on the main looper while advancing its clock 100 ms,
            // then sleeps 50 ms of real time so background threads can progress; the round ends
            // early as soon as the condition holds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so one that turned true in the last
        // round still passes; otherwise the test fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs the services that the app started, as Android would. */
    @SuppressWarnings("unchecked")
    protected void runStartedServices() throws Exception {
        Application app = (Application) context;
        // getNextStartedService pops intents in the order they were started, and the queue is read
        // afresh each round, so services started by a service run here are drained too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Needs explicit intents; getComponent returns null for an implicit one and this line
            // would throw.
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Runs onCreate, then onStartCommand with flags 0 and start id 1, on the test thread;
            // anything the service hands to other threads still needs await.
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
    }

    @After
    public void resetProcessState() throws Exception {
        // The helper's static "instance" field is read directly; closing it before nulling the
        // field releases the SQLite connection so the next getInstance opens the new test's
        // database.
        Field helper = DatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        DatabaseHelper instance = (DatabaseHelper) helper.get(null);
        if (instance != null) {
            instance.close();
            helper.set(null, null);
        }
        // FileProvider caches path strategies per authority in this static map; clearing it stops
        // a later test from resolving files against roots built for an earlier application.
        Field fileProviderRoots = FileProvider.class.getDeclaredField("sCache");
        fileProviderRoots.setAccessible(true);
        ((java.util.Map<?, ?>) fileProviderRoots.get(null)).clear();
        // WorkManagerImpl keeps its singleton in both of these static fields; nulling both lets
        // the next WorkManager.getInstance build one for the new application.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
