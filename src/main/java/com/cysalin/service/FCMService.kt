/*
 * Receives Firebase push messages and turns them into a single system notification that opens
 * MainActivity. onMessageReceived reads the data payload's "type". Chat and consultation pushes
 * are checked against the user signed in through SharingManager and then go to
 * showMessageNotification, while payment and "notify" pushes go to showBlanketNotification. Both
 * paths build the same launcher intent and pass a PendingIntent and text to buildNotification,
 * which sets sound, vibrates unless the ringer is silent and posts under the fixed
 * NOTIFICATION_ID. Each new notification therefore replaces the previous one. onNewToken stores
 * refreshed registration tokens through SharedPreferenceManager.
 */
package com.cysalin.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Vibrator
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.cysalin.R
import com.cysalin.activity.MainActivity
import com.cysalin.manager.SharedPreferenceManager
import com.cysalin.manager.SharingManager
import com.cysalin.model.Message
import com.cysalin.utils.Constants
import com.cysalin.utils.isNotNullAndNotEmpty

class FCMService : FirebaseMessagingService() {

    /**
     * Filled from the system service on each buildNotification call and read only there.
     */
    private var mNotificationManager: NotificationManager? = null


    /**
     * Only the data map is read: a push with an empty map, no "type" key or a type outside the
     * when branches is dropped without logging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val msgData = remoteMessage.data

        // check if there are message data
        if (msgData.isNotEmpty()) {

            if (msgData.containsKey("type")) {
                when (msgData["type"]) {
                    TYPE_CHAT_TEXT, TYPE_CHAT_IMAGE, TYPE_CHAT_VIDEO,
                    TYPE_SOC -> {
                        val fromId = msgData["from_id"]
                        val channel = msgData["channel"]
                        // If SharingManager isn't initialized or no user is signed in, all filters
                        // are skipped and the notification is shown with an empty sender id.
                        if (SharingManager.isInitialized() && SharingManager.sikkaUser != null) {
                            val userId: String? = SharingManager.sikkaUser!!.accountId
                            // Each check returns early. With user id "42", a push from "17" on
                            // channel "17_42" passes, a push from "42" is dropped as the user's
                            // own, and one on channel "17_99" is dropped as unrelated.
                            if (!fromId.isNotNullAndNotEmpty()) {
                                Log.e(TAG, "onHandleIntent: from id is null or empty")
                                return
                            } else if (!channel.isNotNullAndNotEmpty()) {
                                Log.e(TAG, "onHandleIntent: channel is null or empty")
                                return
                            } else if (!userId.isNotNullAndNotEmpty()) {
                                Log.e(TAG, "onHandleIntent: user id is null or empty")
                                return
                            } else if (fromId == userId) {
                                Log.e(TAG, "onHandleIntent: from id and login user id are same")
                                return
                            } else if (!channel!!.contains(userId!!)) {
                                Log.e(TAG, "onHandleIntent: Push not related to login user")
                                return
                            }

                            showMessageNotification(fromId, msgData["type"], msgData)
                        } else {
                            showMessageNotification("", msgData["type"], msgData)
                        }
                    }

                    TYPE_PAYMENT -> {
                        // The counter goes up before the text is checked, so a payment push with
                        // no "body" still counts even though no notification is shown.
                        SharingManager.paymentRequestCount += 1
                        showBlanketNotification(msgData["body"])
                    }
                    TYPE_SERVER_BLANKET_NOTIFICATION -> {
                        // Blanket pushes carry their text under "message", while payment pushes
                        // use "body".
                        showBlanketNotification(msgData["message"])
                    }
                }
            }

        }
    }

    /**
     * A null token is ignored, which leaves any stored token in place.
     */
    override fun onNewToken(token: String?) {
        token?.let {
            SharedPreferenceManager.putFCMRegistrationToken(it)
        }
    }

    /**
     * The sound is only attached to the builder, but the vibration fires at once through the
     * Vibrator service, before the notification is posted.
     */
    private fun playSoundAndVibrate(
        mBuilder: NotificationCompat.Builder,
        vibrateDuration: Int
    ) {
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        val audioManager =
            getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Normal and vibrate ringer modes both vibrate; only silent mode skips it.
        if (audioManager.ringerMode != AudioManager.RINGER_MODE_SILENT) {
            val vibe =
                getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibe.vibrate(vibrateDuration.toLong())
        }
    }

    private fun sendBroadcast(status: String?) {
        val broadCastIntent = Intent(ACTION_GET_WORLDPAY_STATUS_V2)
        broadCastIntent.putExtra("status", status)
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadCastIntent)
    }

    private fun showBlanketNotification(notificationText: String?) {
        // Null or empty text ends the call before any intent is built.
        if (!notificationText.isNotNullAndNotEmpty()) {
            return
        }
        val intent = Intent(this, MainActivity::class.java)
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is brought forward and
        // activities above it are finished. If it is already on top, it receives the intent
        // through onNewIntent instead of being recreated.
        intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP
                or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)

        try {
            // Both notification paths use request code 0 and intents that match apart from extras,
            // so they share one PendingIntent. FLAG_UPDATE_CURRENT swaps in the latest intent's
            // extras.
            val pendingIntent = PendingIntent.getActivity(
                applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
            )
            buildNotification(pendingIntent, notificationText)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts nothing when the PendingIntent is null or the text is null or empty, for example a
     * consultation push with no "message".
     */
    private fun buildNotification(pendingIntent: PendingIntent?, notification: String?) {

        val notificationBuilder =
            if (pendingIntent != null && notification.isNotNullAndNotEmpty()) {
                // PRIORITY_MAX only affects devices before Android 8; from Android 8 on, the
                // channel's importance decides how the notification appears.
                NotificationCompat.Builder(this, Constants.PushNotification.CHANNEL_ID)
                    .setSmallIcon(R.drawable.pics_doctor_logo)
                    .setColor(resources.getColor(R.color.colorPrimary))
                    .setContentTitle("Patient Mobilizer")

                    .setStyle(
                        NotificationCompat.BigTextStyle()
                            .bigText(notification)
                    )
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentText(notification)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
            } else {
                return
            }

        mNotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        // The sound is set on the builder before the notification is built from it.
        playSoundAndVibrate(notificationBuilder, 500)
        // Because the id is always NOTIFICATION_ID, a newer notification replaces the one already
        // shown rather than stacking.
        mNotificationManager!!.notify(NOTIFICATION_ID, notificationBuilder.build())
        Log.d(FCMService::class.java.simpleName, "sendNotification end")
    }

    private fun showMessageNotification(
        fromId: String?,
        messageType: String?,
        msgData: Map<String, String>
    ) {
        val message = Message(msgData)
        // No notification is shown when the stored open channel id equals the push's channel,
        // meaning that conversation is the one recorded as open.
        val currentChannelId = SharedPreferenceManager.getString(Constants.OPEN_CHANNEL_ID, "")
        if (currentChannelId == message.channel) {
            Log.i(TAG, "showMessageNotification: User is in the same channel...")
            return
        }
        // Chat types get fixed text, while a consultation uses the push's own "message". If that
        // key is missing, orEmpty gives empty text, which buildNotification drops. The else branch
        // covers types that onMessageReceived never routes here.
        val notification = when (messageType) {
            TYPE_CHAT_IMAGE -> "New image"
            TYPE_CHAT_VIDEO -> "New video"
            TYPE_CHAT_TEXT -> "New message"
            TYPE_SOC -> msgData["message"].orEmpty()
            else -> "New message"
        }

        val intent = Intent(this, MainActivity::class.java)
        intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP
                or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        // Every message notification sets this flag, including plain chat ones, with TYPE_SOC as
        // the extra's key.
        intent.putExtra(TYPE_SOC, true)

        try {
            val pendingIntent = PendingIntent.getActivity(
                applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
            )
            buildNotification(pendingIntent, notification)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private val TAG = FCMService::class.java.simpleName
        const val STATUS_WORLDPAY_SHOW_PAYMENT_CARD = "worldpay_show_payment"
        private const val TYPE_SERVER_BLANKET_NOTIFICATION = "notify"

        const val TYPE_SOC = "consultation"
        private const val TYPE_CHAT_TEXT = "text"
        private const val TYPE_CHAT_IMAGE = "image"
        private const val TYPE_CHAT_VIDEO = "video"
        private const val TYPE_PAYMENT = "payment"

        /**
         * Public and fixed, so every notification built here replaces the last one under the same
         * id.
         */
        const val NOTIFICATION_ID = 1
        const val ACTION_GET_WORLDPAY_STATUS_V2 = "cysalin.sdk.action.GET_WORLDPAY_STATUS_V2"
    }
}
