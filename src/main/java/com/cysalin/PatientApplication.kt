/*
 * Sets up app-wide services when the process starts. SharingManager gets the production API config
 * and the debug flag, and analytics gets its token from a string resource. On Android 8.0 and
 * later, a high-importance notification channel is also registered for push notifications.
 */
package com.cysalin

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.cysalin.manager.MixpanelManager
import com.cysalin.manager.SharingManager
import com.cysalin.utils.Constants

class PatientApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        SharingManager.initialize(this, SharingManager.ApiConfig.PRODUCTION, BuildConfig.DEBUG, "")
        // MixpanelManager.init leaves analytics off when this resource token is blank.
        MixpanelManager.init(this, getString(R.string.mixpanel_token))
        // FCMService and PubNubSubscribeService post to this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(Constants.PushNotification.CHANNEL_ID,
                Constants.PushNotification.NAME, NotificationManager.IMPORTANCE_HIGH)
            channel.description = Constants.PushNotification.DESCRIPTION
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }
}
