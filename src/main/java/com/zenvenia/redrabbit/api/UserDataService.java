/*
 * Sends this device's Firebase token to the portal for the logged-in inspector with a blocking
 * call. It records through UserUtils the token that the portal accepted and clears that record
 * when the send fails. Nothing is sent while no inspector is logged in.
 */
package com.zenvenia.redrabbit.api;

import android.app.IntentService;
import android.content.Intent;

import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.utils.DeviceIdUtils;
import com.zenvenia.redrabbit.utils.LogUtils;
import com.zenvenia.redrabbit.utils.UserUtils;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Service that sends the device's FCM token to the portal for the
 * logged-in inspector.
 */
public class UserDataService extends IntentService {
    private static final String logTag = LogUtils.makeLogTag("UserDataService");

    public UserDataService() {
        super("UserDataService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.LOGI(logTag, "Updating User Data");
        // An intent without a token extra sends nothing and leaves the stored token unchanged.
        if (intent.getStringExtra("FCM_TOKEN") != null)
            postFCMToken(intent.getStringExtra("FCM_TOKEN"));
    }

    public void postFCMToken(String token){
        String deviceId = DeviceIdUtils.id(this);
        LogUtils.LOGI(logTag, "Syncing fcm token for device " + deviceId);
        // When no one is logged in, the stored synced token is not touched.
        if(UserUtils.isLoggedIn(this)){
            Call<ResponseBody> call = ((InspectionApp)getApplication())
                    .getInspectionService()
                    .postFCMToken(UserUtils.getInspectorUuid(this),
                            deviceId,
                            token,
                            "Android",
                            UserUtils.getVersionInfo(this),
                            DeviceIdUtils.name());
            try {
                Response<ResponseBody> response = call.execute();
                // message() is the HTTP reason phrase and is logged whether or not the call
                // succeeded.
                LogUtils.LOGI(logTag, response.message());
                if(response.isSuccessful()) {
                    UserUtils.setSyncedFCMToken(this, token);
                }else {
                    // An error reply clears the stored token, just as an IOException does below,
                    // so later code reads the token as not synced.
                    UserUtils.setSyncedFCMToken(this, null);
                }
            } catch (IOException e) {
                UserUtils.setSyncedFCMToken(this, null);
                LogUtils.LOGE(logTag, e.getMessage());
            }
        }
    }
}
