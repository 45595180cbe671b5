/*
 * Feeds data messages to MyFirebaseMessagingService and checks the notifications it posts through
 * the shadow NotificationManager and the JSON list it stores under "SP_KEY_PUSH_MSG_LIST" in
 * shared preferences. Each message has a message id and one data pair. A notification's tap
 * PendingIntent is unwrapped to its saved Intent and run through PushMsgHelper as a started
 * service. This checks that tapping clears the notification and launches MainActivity.
 */
package com.nordemex.mobile.isai.appbabyschool.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nordemex.mobile.isai.appbabyschool.activity.MainActivity;
import com.nordemex.mobile.isai.appbabyschool.utils.PushMsgHelper;
import com.nordemex.mobile.isai.appbabyschool.utils.ZyoSharePrefence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final NotificationManager mManager = mApp.getSystemService(NotificationManager.class);
    /**
     * Built as a field, so each test method gets its own service, because JUnit creates a new test
     * instance per method.
     */
    private final MyFirebaseMessagingService mService = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    /**
     * The builder needs a recipient address; the message data holds just the one key and value.
     */
    private void receive(String id, String key, String value) {
        mService.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").setMessageId(id).addData(key, value).build());
    }

    /**
     * Creates the helper with the intent and delivers it through startCommand (flags 0, start id
     * 1), standing in for the system firing the PendingIntent.
     */
    private static void run(Intent intent) {
        Robolectric.buildService(PushMsgHelper.class, intent).create().startCommand(0, 1);
    }

    /**
     * The preference holds a JSON array string, with entries appended in receive order, as the
     * stopped test's m2 at index 1 shows.
     */
    private JsonArray records() {
        return JsonParser.parseString(ZyoSharePrefence.getStringValue(mApp, "SP_KEY_PUSH_MSG_LIST")).getAsJsonArray();
    }

    /** A message with an alert shows a notification with its text and is recorded. */
    @Test
    public void alertNotifiesAndIsRecorded() {
        receive("m1", "alert", "明天停課");
        Notification n = shadowOf(mManager).getAllNotifications().get(0);
        assertEquals("明天停課", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        JsonObject r = records().get(0).getAsJsonObject();
        assertEquals("m1", r.get("msgId").getAsString());
        assertEquals("明天停課", r.get("msg").getAsString());
        // extra holds the whole data map serialised to a JSON string, so it is parsed a second
        // time to reach the alert key.
        assertEquals("明天停課", JsonParser.parseString(r.get("extra").getAsString()).getAsJsonObject().get("alert").getAsString());
    }

    /** On Android 12 and later: the tap intent states its mutability, which the platform requires (Robolectric does not enforce it). */
    @Test
    public void alertTapIntentIsImmutable() {
        receive("m1", "alert", "hi");
        assertTrue(shadowOf(shadowOf(mManager).getAllNotifications().get(0).contentIntent).isImmutable());
    }

    /** No notification while push is stopped or without an alert, yet both messages are recorded. */
    @Test
    public void stoppedOrNoAlertOnlyRecords() {
        // The stop flag is stored as the string "true" or "false".
        ZyoSharePrefence.setValue(mApp, "SP_KEY_PUSH_STOPPED", "true");
        receive("m1", "alert", "a");
        ZyoSharePrefence.setValue(mApp, "SP_KEY_PUSH_STOPPED", "false");
        receive("m2", "k", "v");
        // No notification from either message, yet both appear in the stored list below.
        assertEquals(0, shadowOf(mManager).size());
        JsonArray list = records();
        assertEquals(2, list.size());
        assertEquals("m2", list.get(1).getAsJsonObject().get("msgId").getAsString());
    }

    /** A new FCM token is stored. */
    @Test
    public void newTokenStored() {
        mService.onNewToken("tok-1");
        assertEquals("tok-1", ZyoSharePrefence.getStringValue(mApp, "SP_KEY_FCM_TOKEN"));
    }

    /** Tapping the notification clears it and opens MainActivity with the message. */
    @Test
    public void tapOpensMainActivity() {
        receive("m1", "alert", "hi");
        // getSavedIntent pulls the Intent out of the PendingIntent, so running it reproduces a tap
        // without the system UI.
        run(shadowOf(shadowOf(mManager).getAllNotifications().get(0).contentIntent).getSavedIntent());
        assertEquals(0, shadowOf(mManager).size());
        // The activity is started from the service, so it is read from the application's shadow.
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("hi", started.getStringExtra("msg"));
    }

    /** Clearing one notification keeps the others; clearing all removes them. */
    @Test
    public void clearOneAndAll() {
        receive("m1", "alert", "a");
        receive("m2", "alert", "b");
        StatusBarNotification[] active = mManager.getActiveNotifications();
        assertEquals(2, active.length);
        // Clearing active[0] must leave exactly active[1], which shows each message gets its own
        // notification id.
        MyFirebaseMessagingService.clearNotification(mApp, active[0].getId());
        assertEquals(1, shadowOf(mManager).size());
        assertEquals(active[1].getId(), mManager.getActiveNotifications()[0].getId());
        MyFirebaseMessagingService.clearNotifications(mApp);
        assertEquals(0, shadowOf(mManager).size());
    }
}
