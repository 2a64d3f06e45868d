/*
 * Sets up process-wide state when the app starts: the event bus that screens and services post on,
 * and WorkManager. It also builds the Gson used to parse portal responses. The Retrofit client for
 * the portal is created lazily from that Gson on the first call to getInspectionService, and the
 * same instance is then shared by every caller.
 */
package com.zenvenia.redrabbit;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Bus;
import com.zenvenia.redrabbit.api.InspectionsService;
import com.zenvenia.redrabbit.model.Defect;
import com.zenvenia.redrabbit.model.Image;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.parsers.AwareIMTypeAdapterFactory;
import com.zenvenia.redrabbit.parsers.DefectDeserializer;
import com.zenvenia.redrabbit.parsers.ImageDeserializer;
import com.zenvenia.redrabbit.parsers.InspectionDeserializer;

import java.util.List;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class InspectionApp extends Application {

    /**
     * The portal's base URL is read from this system property when it is set, else from
     * R.string.portal_base_url.
     */
    public static final String PORTAL_URL_PROPERTY = "redrabbit.portal.url";

    /** Every post is made on the main thread. */
    public static Bus bus;

    /**
     * Built on first use and never rebuilt, so a base URL property set after the first call has no
     * effect.
     */
    private InspectionsService inspectionService;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any activity or service runs, so code that reads the static bus after the
        // app starts sees a non-null instance.
        bus = new Bus();
        // Initialized by hand with default settings. WorkManager.initialize throws if WorkManager
        // is already initialized.
        WorkManager.initialize(this, new Configuration.Builder().build());
    }

    /**
     * Gson takes user factories in reverse order of registration, so the AwareIM factory, which
     * claims every List, is registered first and the three list deserializers win over it.
     */
    public static Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapterFactory(new AwareIMTypeAdapterFactory())
                .registerTypeAdapter(new TypeToken<List<Inspection>>() {}.getType(), new InspectionDeserializer())
                .registerTypeAdapter(new TypeToken<List<Defect>>() {}.getType(), new DefectDeserializer())
                .registerTypeAdapter(new TypeToken<List<Image>>() {}.getType(), new ImageDeserializer())
                .create();
    }

    /**
     * Synchronized so that callers on different threads racing on the first call still get a
     * single service instance.
     */
    public synchronized InspectionsService getInspectionService() {
        if (inspectionService == null) {
            inspectionService = new Retrofit.Builder()
                    .baseUrl(System.getProperty(PORTAL_URL_PROPERTY, getString(R.string.portal_base_url)))
                    .addConverterFactory(GsonConverterFactory.create(createGson()))
                    // Screens update their views in enqueue callbacks, so those run on the main thread.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build()
                    .create(InspectionsService.class);
        }
        return inspectionService;
    }
}
