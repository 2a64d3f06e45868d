/*
 * Base for the API services, capturing the inspector UUID at construction and the application's
 * shared InspectionsService; the application class must be InspectionApp for the cast to succeed.
 */
package com.zenvenia.redrabbit.api;

import android.content.Context;

import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.utils.LogUtils;
import com.zenvenia.redrabbit.utils.UserUtils;

public abstract class ApiService {
    protected static final String TAG = LogUtils.makeLogTag("ApiService");
    protected String inspectorUUID;

    protected Context context;
    InspectionsService inspectionService;

    ApiService(Context context) {
        this.context = context;
        inspectorUUID = UserUtils.getInspectorUuid(context);
        inspectionService = ((InspectionApp) context.getApplicationContext()).getInspectionService();
    }
}
