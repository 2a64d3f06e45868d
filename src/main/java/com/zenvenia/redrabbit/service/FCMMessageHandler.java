/*
 * Receives Firebase Cloud Messaging messages and only logs them: the sender, the data payload when
 * it has entries, and the notification body when a notification is present. Nothing else is done
 * with a message.
 */
package com.zenvenia.redrabbit.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenvenia.redrabbit.utils.LogUtils;

import static com.zenvenia.redrabbit.utils.LogUtils.LOGI;

public class FCMMessageHandler extends FirebaseMessagingService {

  private static final String TAG = LogUtils.makeLogTag("FCMMessageHandler");

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    LOGI(TAG, "From: " + remoteMessage.getFrom());

    // Check if message contains a data payload.
    if (remoteMessage.getData().size() > 0) {
      LOGI(TAG, "Message data payload: " + remoteMessage.getData());
    }

    // Check if message contains a notification payload.
    if (remoteMessage.getNotification() != null) {
      LOGI(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
    }
  }
}
