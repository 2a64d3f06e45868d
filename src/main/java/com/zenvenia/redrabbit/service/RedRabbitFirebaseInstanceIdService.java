/*
 * Sends the Firebase instance-ID token to the inspection server whenever Firebase refreshes it,
 * and records in UserUtils which token the server accepted. onTokenRefresh fetches the new token
 * and passes it to syncFcmToken. syncFcmToken makes a Retrofit call with the inspector UUID,
 * device ID, platform name, version info and device name.
 */
package com.zenvenia.redrabbit.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.utils.DeviceIdUtils;
import com.zenvenia.redrabbit.utils.LogUtils;
import com.zenvenia.redrabbit.utils.UserUtils;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import static com.zenvenia.redrabbit.utils.LogUtils.LOGD;
import static com.zenvenia.redrabbit.utils.LogUtils.LOGE;
import static com.zenvenia.redrabbit.utils.LogUtils.LOGI;

public class RedRabbitFirebaseInstanceIdService extends FirebaseInstanceIdService {

  private static final String TAG = LogUtils.makeLogTag("FcmIdService");

  /**
   * Stores the token as synced only when the HTTP response is successful. When logged out, on an
   * error status, or on an IOException, it stores null instead, so the stored value is null unless
   * the last attempt succeeded.
   */
  private void syncFcmToken(String token) {
    if (!UserUtils.isLoggedIn(this)) {
      UserUtils.setSyncedFCMToken(this, null);
      return;
    }

    String uuid = DeviceIdUtils.id(this);

    final Call<ResponseBody> runner = ((InspectionApp)this.getApplication()).getInspectionService().postFCMToken(UserUtils.getInspectorUuid(this), uuid, token, "Android", UserUtils.getVersionInfo(this), DeviceIdUtils.name());
    try {
      // execute runs the request synchronously and blocks the calling thread until the response
      // arrives or an IOException is thrown.
      Response<ResponseBody> response = runner.execute();
      LOGI(TAG, response.message());
      if (response.isSuccessful()) {
        UserUtils.setSyncedFCMToken(this, token);
      } else {
        UserUtils.setSyncedFCMToken(this, null);
      }
    } catch (IOException ex) {
      UserUtils.setSyncedFCMToken(this, null);
      LOGE(TAG, ex.getMessage());
    }
  }
  /**
   * Called when the InstanceID token is updated.
   */
  @Override
  public void onTokenRefresh() {
    // Get updated InstanceID token.
    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
    LOGD(TAG, "Refreshed token");

    // Send the token to the server.
    syncFcmToken(refreshedToken);
  }
}
