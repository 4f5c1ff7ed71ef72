package com.sytebex.plugins.galtatia.alerts;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sytebex.plugins.galtatia.alerts.utils.FirestoreWriter;

/**
 * GaltatiaNoteDismissReceiver
 *
 * Handles dismiss events from note notifications.
 * Cancels the notification and any pending delayed audio, writes the user's
 * response (default "taken") to Firestore, stops the overlay service and
 * notifies the JS layer.
 */
public class GaltatiaNoteDismissReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // Cancel debounced silence timer — user tapped/dismissed the notification.
    GaltatiaMessagingService.cancelSilenceTimer();

    // Cancel pending delayed audio so it does not start after the dismiss.
    GaltatiaAlarmReceiver.cancelPendingAudioDelay();

    // Cancel the notification that triggered this dismiss
    int notificationId = intent.getIntExtra("notification_id", -1);
    // -1 is the default for a missing extra, so only a supplied ID is cancelled.
    if (notificationId != -1) {
      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.cancel(notificationId);
    }

    // Clear persisted notification ID
    SharedPreferences prefs = context.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE);
    // The stored ID is removed without being cancelled, unlike in dismissNotification.
    prefs.edit().remove("last_notification_id").apply();

    String scheduleId = intent.getStringExtra("scheduleId");
    String alertAction = intent.getStringExtra("alertAction");
    // A null or empty action counts as "taken".
    if (alertAction == null || alertAction.isEmpty()) {
      alertAction = "taken";
    }

    // Without a scheduleId, no response is written, but the rest of the dismiss still runs.
    if (scheduleId != null && !scheduleId.isEmpty()) {
      try {
        FirestoreWriter writer = FirestoreWriter.getInstance();
        writer.init(context);
        writer.writeUserResponse(context, scheduleId, "__note__", alertAction, "note-fcm::" + scheduleId);
      } catch (Exception e) {
        // Write failures are ignored
      }
    }

    // Also dismiss any open overlay since the note was dismissed
    try {
      Intent stopIntent = new Intent(context, AlertOverlayService.class);
      context.stopService(stopIntent);
    } catch (Exception e) {
      // Failures stopping the overlay service are ignored
    }

    // Notify the JS layer that the note was dismissed.
    Intent broadcastIntent = new Intent("com.sytebex.plugins.galtatia.alerts.ALARM_TRIGGERED");
    // This uses the same action as a fired alarm. The fixed alarmId and the "dismissed" extra let
    // the JS layer tell a dismiss apart from a trigger.
    broadcastIntent.putExtra("alarmId", "note-dismissed");
    broadcastIntent.putExtra("dismissed", true);
    broadcastIntent.setPackage(context.getPackageName());
    context.sendBroadcast(broadcastIntent);
  }
}
