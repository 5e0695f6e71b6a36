/*
 * Handles each incoming Google Cloud Messaging intent by reading its extras and message type, then
 * posting a status-bar notification. Send-error and deleted-message types are reported with the
 * extras' text. A regular message has its "message" extra saved under "pushMessage" in the
 * "mobappcreator_store" preferences and is then shown. After that,
 * GcmBroadcastReceiver.completeWakefulIntent is called. sendNotification builds a notification
 * that reopens MainActivity when tapped.
 */
package com.rallalia.mobappcreator.GCM;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.rallalia.mobappcreator.MainActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mobappcreator.app_11078_11332.R;

public class GcmIntentService extends IntentService {
  private NotificationManager mNotificationManager;
  NotificationCompat.Builder builder;

  public GcmIntentService() {
    super("GcmIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    // The getMessageType() intent parameter must be the intent you received
    // in your BroadcastReceiver.
    String messageType = gcm.getMessageType(intent);

    // An empty bundle skips every notification branch but still reaches completeWakefulIntent
    // below. Unknown message types are ignored in the same way.
    if (!extras.isEmpty()) { // has effect of unparcelling Bundle
      if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
        sendNotification("Send error: " + extras.toString());
      } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
        sendNotification("Deleted messages on server: " + extras.toString());
      } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        String message = extras.getString("message");
        SharedPreferences prefs = getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE);
        // commit() writes synchronously, which is acceptable here because onHandleIntent runs on
        // the IntentService worker thread rather than the UI thread.
        prefs.edit().putString("pushMessage", message).commit();
        sendNotification(message);
      }
    }
    // Reached on every path once the extras are read, whether or not a notification was posted.
    GcmBroadcastReceiver.completeWakefulIntent(intent);
  }

  private void sendNotification(String message) {
    int icon = R.drawable.icon;
    long when = System.currentTimeMillis();
    mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = new Notification(icon, message, when);

    String title = this.getString(R.string.app_name);

    Intent notificationIntent = new Intent(this, MainActivity.class);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);

    // Request code 0 and flags 0 mean that every notification shares a PendingIntent with the same
    // identity.
    PendingIntent intent =
        PendingIntent.getActivity(this, 0, notificationIntent, 0);

    notification.setLatestEventInfo(this, title, message, intent);
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    notification.defaults |= Notification.DEFAULT_SOUND;
    notification.defaults |= Notification.DEFAULT_VIBRATE;
    // The fixed id 0 makes each new notification replace the one before it rather than stack.
    mNotificationManager.notify(0, notification);
  }
}
