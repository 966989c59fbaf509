/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification. For
 * every message it logs the sender and starts an asynchronous instance-token lookup whose result
 * is only logged. It then copies the notification body and the data entry "Description" into the
 * static SUBJECT and MESSAGE fields and posts a notification that opens SingleMessageActivity with
 * subject, message and timestamp as extras. MESSAGE_RECEIVED is set to true once a notification
 * has been posted, and onNewToken only logs the refreshed token.
 */
package com.vellavex.ahjenti;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.vellavex.ahjenti.Dialog.ToastDialog;

public class MessageReceiverActivity extends FirebaseMessagingService {
    private static final String TAG = "MyAndroidFCMService";
    /**
     * Set to true after each posted notification; nothing in this class ever sets it back to
     * false.
     */
    public static boolean MESSAGE_RECEIVED = false;
    /**
     * These statics begin as key-like strings, but SUBJECT and MESSAGE are overwritten with the
     * content of the latest message, so after the first push they no longer hold "subject" and
     * "message".
     */
    public static String MESSAGE_ID = "message_id";
    public static String SUBJECT = "subject";
    public static String MESSAGE = "message";
    public static String TIMESTAMP = "date";

    public ToastDialog toastDialog;
    public TextView UnreadMessageNotificationTextView;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        //displaying the firebase message in log
        Log.d(TAG, "MessageFrom: " + remoteMessage.getFrom());

        // The token lookup completes later on its own; the notification path below does not wait
        // for it or use its result.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                Log.e("newToken",newToken);
            }
        });
        // The subject shown to the user is the notification body, not its title; the description
        // and date come from the data map, and Map.get yields null when a key is absent.
        String subject = remoteMessage.getNotification().getBody();
        String message = remoteMessage.getData().get("Description");
        String timestamp = remoteMessage.getData().get("Date");

        SUBJECT = subject;
        MESSAGE = message;

        showNotifications(subject, message, timestamp);
    }

    private void showNotifications(String subject, String message, String timestamp) {
        // Only the log line runs on the main thread; all the notification work below stays on the
        // thread that called onMessageReceived.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("UI thread", "I am the UI thread");
            }
        });

        Intent intent = new Intent(this, SingleMessageActivity.class);
        // With CLEAR_TOP, if SingleMessageActivity is already in the task, the activities above it
        // are closed instead of another copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("subject", subject);
        intent.putExtra("message", message);
        intent.putExtra("timestamp", timestamp);
        // Request code 0 with FLAG_UPDATE_CURRENT means each new message replaces the extras of
        // the existing pending intent, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivities(this, 0, new Intent[] { intent }, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification mNotification = new NotificationCompat.Builder(this)

                .setContentText(subject)
                .setContentTitle("Brokerly")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setSound(alarmSound)
                .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed notification id 0 makes each new message replace the previous notification, so
        // only the latest message is ever shown.
        notificationManager.notify(0, mNotification);

        MESSAGE_RECEIVED = true;
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d("NEW_TOKEN",s);
    }
}
