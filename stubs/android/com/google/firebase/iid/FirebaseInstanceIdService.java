/*
 * Stand-in for Firebase's FirebaseInstanceIdService, which no served Firebase version holds and
 * whose push service needs Google's servers. Started with the INSTANCE_ID_EVENT action, it calls
 * onTokenRefresh() off the main thread, as Firebase does.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The action is never read: every start, even with a null intent, calls onTokenRefresh.
        new Thread(() -> {
            onTokenRefresh();
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
