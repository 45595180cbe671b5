/*
 * Receives Firebase Cloud Messaging callbacks: a new registration token is saved to shared
 * preferences, and each incoming data message is turned into a local notification and then handed
 * to PushMsgHelper for recording. Each message takes the next value of a process-wide counter as
 * its notification id. That same id ties together the shown notification, its PendingIntent
 * request code and the record, and can later be passed to clearNotification to cancel that one
 * notification. No notification is shown when the stored push-stopped flag is true or the payload
 * has no alert text, but the message is recorded either way.
 */
package com.nordemex.mobile.isai.appbabyschool.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.activity.MainActivity;
import com.nordemex.mobile.isai.appbabyschool.utils.GsonHelper;
import com.nordemex.mobile.isai.appbabyschool.utils.PushMsgHelper;
import com.nordemex.mobile.isai.appbabyschool.utils.ZyoSharePrefence;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService{
    /**
     * Notification channel id; on Android O and later the channel is created under this id before
     * each notify.
     */
    private static final String ChannelID = "notify_isai";
    /**
     * Counter for notification ids, starting at 1 and incremented per message; being static, it is
     * shared by every message handled in this process.
     */
    private static int NotificationID = 1;

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        // Each token rotation overwrites the previous value stored under this key.
        ZyoSharePrefence.setValue(this, "SP_KEY_FCM_TOKEN", s);
        Log.d("FCM NEW TOKEN", s);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.d("onMessageReceived", "onMessageReceived");

        Map<String, String> data = message.getData();

        if (data != null) {
            String msgId = message.getMessageId();
            String alert = data.get("alert");
            // The whole data map is serialized to JSON and passed along as the extra payload, so
            // fields beyond alert reach the receiver.
            String extra = GsonHelper.createGson().toJson(data);


            // Take the current id, then advance the counter; for example, the first message gets 1
            // and the next gets 2, so notifications do not replace one another.
            int notificationId = MyFirebaseMessagingService.NotificationID;
            MyFirebaseMessagingService.NotificationID++;

            boolean pushStoped = ZyoSharePrefence.getBooleanValue(MyFirebaseMessagingService.this, "SP_KEY_PUSH_STOPPED");

            //顯示通知
            if (TextUtils.isEmpty(alert) == false && pushStoped == false) {
                // Tapping the notification starts PushMsgHelper as a service with the message
                // fields and the notification id.
                Intent pushIntent = new Intent(MyFirebaseMessagingService.this, PushMsgHelper.class).
                        setAction(PushMsgHelper.getActionName()).
                        putExtra("msgId", msgId).
                        putExtra("msg", alert).
                        putExtra("extra", extra).
                        putExtra("notifyId", notificationId);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(pushIntent);

                //取得PushPending
                PendingIntent pushPending = PendingIntent.getService(MyFirebaseMessagingService.this,
                        notificationId,
                        pushIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, ChannelID)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(alert)
                        .setAutoCancel(true)
                        .setContentIntent(pushPending);

                // Channels exist only from Android O on; creating a channel whose id already
                // exists does not reset it, so repeating this for each message leaves the first
                // channel in place.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(ChannelID,
                            getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);

                    manager.createNotificationChannel(channel);
                    builder.setChannelId(ChannelID);
                }

                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                // Posted under the same id used as the PendingIntent request code, so each
                // notification keeps its own intent extras.
                manager.notify(notificationId, builder.build());
            }

            //record PushMsg
            PushMsgHelper.startIntent(this,
                    msgId,
                    alert,
                    extra,
                    true,
                    notificationId);
        }
    }

    //清除通知
    public static void clearNotifications(Context context) {
        clearNotification(context, 0);
    }

    /**
     * A positive id cancels that one notification; zero or a negative id cancels every
     * notification this app posted, which is how clearNotifications clears all.
     */
    public static void clearNotification(Context context, int pushNotifyId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //清除特定通知
        if (pushNotifyId > 0) {
            manager.cancel(pushNotifyId);
        } else {
            //清除全部通知
            manager.cancelAll();
        }
    }
}
