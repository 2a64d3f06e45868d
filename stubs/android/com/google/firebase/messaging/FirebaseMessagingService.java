/*
 * Stand-in for Firebase's FirebaseMessagingService, whose messages come from Google's servers.
 * Started with the MESSAGING_EVENT action, it turns the intent's extras into a RemoteMessage
 * ("from", "body" and every other extra as data) and calls onMessageReceived() off the main thread.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Bundle extras = intent == null || intent.getExtras() == null ? new Bundle() : intent.getExtras();
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            if (!key.equals("from") && !key.equals("body")) {
                // Every extra becomes text through String.valueOf, while Firebase data values
                // always arrive as strings; a null extra is stored as "null".
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
        String body = extras.getString("body");
        final RemoteMessage message = new RemoteMessage(extras.getString("from"), data,
                body == null ? null : new RemoteMessage.Notification(body));
        new Thread(() -> {
            onMessageReceived(message);
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
