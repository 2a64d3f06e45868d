package com.zenvenia.redrabbit;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.google.gson.Gson;
import com.zenvenia.redrabbit.database.DatabaseHelper;
import com.zenvenia.redrabbit.model.Inspector;
import com.zenvenia.redrabbit.utils.UserUtils;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Runs a test inside the app under Robolectric. Robolectric makes a new InspectionApp for each test
 * but keeps static state, so the process-wide database helper and WorkManager are dropped after
 * each test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected final Context context = ApplicationProvider.getApplicationContext();

    /** Signs the inspector in as the portal's login would. */
    protected void signIn(String inspectorUuid) {
        UserUtils.onLogin(context, new Gson().fromJson("{\"InspectorID\":\"7\",\"InspectorUUID\":\"" + inspectorUuid
                + "\",\"Name\":\"Ann Inspector\",\"CompanyID\":3,\"CompanyName\":\"Acme Lettings\"}", Inspector.class));
    }

    @After
    public void resetProcessState() throws Exception {
        Field helper = DatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        DatabaseHelper instance = (DatabaseHelper) helper.get(null);
        if (instance != null) {
            instance.close();
            helper.set(null, null);
        }
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
