package com.nordemex.mobile.isai.appbabyschool.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nordemex.mobile.isai.appbabyschool.BuildConfig;
import com.nordemex.mobile.isai.appbabyschool.activity.MainActivity;
import com.nordemex.mobile.isai.appbabyschool.fcm.MyFirebaseMessagingService;

/**
 * Records every received push message (id, text, extra JSON) in the preferences, and, started by a
 * tapped notification, clears it and opens MainActivity with the message extras.
 */
public class PushMsgHelper extends Service {
    private static final String ACTION_OPEN = BuildConfig.APPLICATION_ID + ".PUSH_MSG_OPEN";
    private static final String SP_KEY_PUSH_MSG_LIST = "SP_KEY_PUSH_MSG_LIST";

    public static String getActionName() {
        return ACTION_OPEN;
    }

    /**
     * Records the message here, not in the service: from API 26 on, a data message received in the
     * background may not start a service.
     */
    public static void startIntent(Context context, String msgId, String msg, String extra, boolean unused, int notifyId) {
        String json = ZyoSharePrefence.getStringValue(context, SP_KEY_PUSH_MSG_LIST);
        JsonArray list = TextUtils.isEmpty(json) ? new JsonArray() : GsonHelper.createGson().fromJson(json, JsonArray.class);
        JsonObject item = new JsonObject();
        item.addProperty("msgId", msgId);
        item.addProperty("msg", msg);
        item.addProperty("extra", extra);
        list.add(item);
        ZyoSharePrefence.setValue(context, SP_KEY_PUSH_MSG_LIST, list.toString());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_OPEN.equals(intent.getAction())) {
            MyFirebaseMessagingService.clearNotification(this, intent.getIntExtra("notifyId", 0));
            startActivity(new Intent(this, MainActivity.class).putExtras(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
