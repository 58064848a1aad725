/*
 * Takes a raw PubNub message handed over by startReceiveMessage, handles it on the IntentService
 * worker thread, and routes it one of two ways. Texts that contain both latitude and
 * appointment_sr_no are treated as appointment reminders and appended to the persistent list kept
 * by SharedPreferenceManager. Everything else is parsed as a PubNubManager.PubNubMessage and
 * rebroadcast locally under ACTION_RECEIVE_MESSAGE when its sender is the currently selected
 * connection. onCreate must put the service in the foreground before any intent is handled,
 * because on Android O and later the intent arrives through startForegroundService.
 */
package com.cysalin.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.cysalin.manager.PubNubManager;
import com.cysalin.manager.SharedPreferenceManager;
import com.cysalin.manager.SharingManager;
import com.cysalin.model.Connection;
import com.cysalin.utils.Constants;
import com.cysalin.utils.UtilKt;

import java.util.List;

import org.json.JSONObject;

public class PubNubSubscribeService extends IntentService {
    private static final String TAG = PubNubSubscribeService.class.getSimpleName();

    /**
     * Serves both as the action of the intent that starts this service and as the action of the
     * local broadcast it sends, so LocalBroadcastManager receivers registered for it get only the
     * filtered chat messages.
     */
    public static final String ACTION_RECEIVE_MESSAGE = "com.cysalin.service.action.RECEIVE_MESSAGE";

    public static final String EXTRA_MESSAGE = "com.cysalin.service.extra.MESSAGE";

    public PubNubSubscribeService() {
        super("PubNubService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Notification notification = new NotificationCompat.Builder(this, Constants.PushNotification.CHANNEL_ID)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
        // A service started with startForegroundService must call startForeground shortly after it
        // starts, or the system raises an error. Minimum priority keeps the notification
        // unobtrusive, and 1 is its notification id.
        startForeground(1, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            String extra = intent.getStringExtra(EXTRA_MESSAGE);
            // A message that arrives as a JSON string, like "{\"a\":1}", is decoded once to {"a":1};
            // an object is taken as it is, so quotes and backslashes inside its texts stay escaped.
            JsonElement parsed = JsonParser.parseString(extra);
            String data = parsed.isJsonPrimitive() ? parsed.getAsString() : extra;
            Log.i(TAG, "PubNub extra data = " + data);


            // Routing is by plain substring match on the decoded text, so any payload containing
            // both words, at any depth or even inside a string value, takes the reminder path.
            if (data.contains("latitude") && data.contains("appointment_sr_no")) {
                List<String> geoFencingAppointmentList = SharedPreferenceManager.getPersistentAppointmentReminders();
                try {
                    // All backslashes are stripped first so a payload whose inner quotes are still
                    // escaped can be read as JSON. If the nameValuePairs key holds a value, only
                    // that inner text is stored. Otherwise optString gives an empty string and the
                    // whole text is stored.
                    JSONObject payload = new JSONObject(data.replace("\\", ""));

                    String messageObjectJs = payload.optString(Constants.NAME_VALUE_PAIRS);
                    if (UtilKt.isNotNullAndNotEmpty(messageObjectJs)) {
                        geoFencingAppointmentList.add(messageObjectJs);

                        Log.i(TAG, "PubNub 4 geo: " + messageObjectJs);
                    } else {
                        Log.i(TAG, "PubNub 3 geo: " + data);
                        geoFencingAppointmentList.add(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This runs after the try, so the list is written back even when parsing threw; in
                // that case nothing was appended and it is saved unchanged.
                SharedPreferenceManager.putPersistentAppointmentReminders(geoFencingAppointmentList);
            } else {
                try {
                    JSONObject payload = new JSONObject(data);

                    PubNubManager.PubNubMessage message;
                    // As in the reminder path, a nameValuePairs wrapper is unwrapped before Gson
                    // maps the fields. When the key is missing, the whole text goes to Gson.
                    String messageObjectJs = payload.optString(Constants.NAME_VALUE_PAIRS);
                    if (UtilKt.isNotNullAndNotEmpty(messageObjectJs)) {
                        message = new Gson().fromJson(messageObjectJs, PubNubManager.PubNubMessage.class);

                        Log.i(TAG, "PubNub 4 message: " + messageObjectJs);
                    } else {
                        message = new Gson().fromJson(data, PubNubManager.PubNubMessage.class);
                        Log.i(TAG, "PubNub 3 message: " + data);
                    }

                    String fromId = message.getFromId();
                    Connection connection = SharingManager.getSelectedConnection();

                    // The message is dropped unless a connection is selected and the sender id
                    // equals its account id, ignoring case. The broadcast carries the timestamp
                    // separately and the message re-serialized by Gson, not the raw text. Any
                    // parse or mapping failure is only printed, and the message is lost.
                    if (connection != null && fromId != null) {
                        if (fromId.equalsIgnoreCase(connection.getAccountId())) {
                            Intent localIntent = new Intent(ACTION_RECEIVE_MESSAGE);
                            localIntent.putExtra(Constants.TIMESTAMP, message.getTimestamp());
                            localIntent.putExtra(EXTRA_MESSAGE, new Gson().toJson(message));
                            LocalBroadcastManager.getInstance(PubNubSubscribeService.this).sendBroadcast(localIntent);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Entry point for callers: packs the raw text into an ACTION_RECEIVE_MESSAGE intent. On O and
     * later it must use startForegroundService, which is why onCreate calls startForeground.
     */
    public static void startReceiveMessage(Context context, String message) {
        Intent intent = new Intent(context, PubNubSubscribeService.class);
        intent.setAction(ACTION_RECEIVE_MESSAGE);
        intent.putExtra(EXTRA_MESSAGE, message);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

}
