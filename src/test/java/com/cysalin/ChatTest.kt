/*
 * Exercises messaging end to end against the test server. It covers loading and paging the chat
 * history, sending text, photos and video, PubNub delivery to the open chat and to
 * PubNubSubscribeService, telehealth offers and FCMService notifications. openChat signs in and
 * taps the Messages entry. shownChat then waits for the chat fragment's list to get an adapter and
 * records the fragment in opened, so closeChats can destroy each PubNub client after the test.
 * attach and answer play the user's taps and the camera or gallery app's reply. The server's
 * messages, media and pubnub records are read to check what the app sent.
 */
package com.cysalin

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import coil.util.CoilContentProvider
import com.cysalin.activity.ImageActivity
import com.cysalin.adapter.ChatAdapter
import com.cysalin.activity.VideoActivity
import com.cysalin.fragment.ChatFragment
import com.cysalin.manager.SharingManager
import com.cysalin.service.FCMService
import com.cysalin.service.PubNubSubscribeService
import com.cysalin.utils.ERROR_MESSAGE_INTERNAL_ERROR
import com.karumi.dexter.DexterActivity
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class ChatTest : AppTestSupport() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every chat fragment a test reached, kept so closeChats can destroy its PubNub client once
     * the test ends.
     */
    private val opened = mutableListOf<ChatFragment>()

    private fun openChat(signedIn: Boolean = false): ChatFragment {
        // The system installs the manifest's content providers on start; Robolectric does not.
        Robolectric.setupContentProvider(CoilContentProvider::class.java)
        // With signedIn set, a test can first sign in as another user and keep that session.
        if (!signedIn) signIn()
        activity.findViewById<View>(R.id.communication_layout).performClick()
        return shownChat()
    }

    private fun shownChat(): ChatFragment {
        // The chat counts as ready only once navigation has reached it and its message list has an
        // adapter.
        waitUntil { destination() == R.id.chatFragment && list()?.adapter != null }
        // The chat is the nav host's primary navigation fragment; the cast fails if another screen
        // is shown instead.
        val chat = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as ChatFragment
        opened += chat
        return chat
    }

    // Waits until the chat's PubNub client polls for new messages, so the practice's pushes reach it.
    private fun listening(chat: ChatFragment) = waitUntil { chat.pubNub.configuration.uuid in server.pubnub.listening }

    /**
     * Nullable because the list exists only while the chat screen is shown.
     */
    private fun list(): RecyclerView? = activity.findViewById(R.id.recyclerViewMessages)

    // Whether the chat shows [text] once laid out (Robolectric does not always lay out after a dialog).
    private fun shown(text: String) = list()!!.run {
        // Measures and lays out at the list's current size, so newly added rows become child views
        // that texts() can find.
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(left, top, right, bottom)
        texts().contains(text)
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    private fun row(position: Int): View {
        // Scrolling first gets the row bound, because findViewHolderForAdapterPosition returns
        // null for a row that is off screen.
        list()!!.scrollToPosition(position)
        idle()
        return list()!!.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The newest stored message with this text, or null. lastOrNull makes a repeated text match
     * its latest copy.
     */
    private fun stored(text: String) = server.messages.lastOrNull { it["text"]?.asString == text }

    /**
     * The consultation status of the first connection on the server's pat-jane account.
     */
    private fun status() = server.accounts["pat-jane"]!!.getAsJsonArray("connections")[0].asJsonObject["consultation_status"].asString

    // Opens the attachment sheet and picks one of its rows.
    private fun attach(rowId: Int) {
        click(R.id.imageAttach)
        // The attachment sheet is the latest dialog. Tapping a row runs its action, and idle lets
        // any activity start go through.
        ShadowDialog.getLatestDialog().findViewById<View>(rowId).performClick()
        idle()
    }

    // The camera, gallery or video app the chat started answers with [data].
    private fun answer(data: Intent?): Intent {
        // Takes the activity started for a result and delivers RESULT_OK with data. A null data
        // plays a camera that wrote to the output URI it was given. The started intent is returned
        // so callers can check its action.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data)
        return started
    }

    /**
     * Writes the bytes to a cache file, so a file URI can be handed back as the picked media.
     */
    private fun file(name: String, bytes: ByteArray) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    /**
     * Destroys each opened chat's PubNub client, so none keeps polling once its test is over.
     */
    @After
    fun closeChats() = opened.forEach { it.pubNub.destroy() }

    @Test
    fun chatLoadsTheNewestMessagesAndOlderOnPull() {
        openChat()
        // Only the newest 20 messages load at first, so the oldest greeting is not shown yet.
        assertEquals(20, list()!!.adapter!!.itemCount)
        assertFalse(texts().contains("Hi Jane, this is Dr. Park's office. (1)"))

        // The user pulls the list down: the layout shows its spinner and calls its listener.
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeLayoutMessages)
        // Robolectric has no swipe gesture, so the listener is read by reflection from the private
        // mListener field and called directly.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Paging has finished once more than 20 items are present and the spinner is off.
        waitUntil { list()!!.adapter!!.itemCount > 20 && !swipe.isRefreshing }
        // Scrolls to the top, so the oldest message is laid out and texts() can see it.
        row(0)
        assertTrue(texts().contains("Hi Jane, this is Dr. Park's office. (1)"))
    }

    @Test
    fun sendsATextAndRefusesAnEmptyOne() {
        openChat()
        // Whitespace alone counts as empty: a toast refuses it and nothing is sent.
        activity.findViewById<EditText>(R.id.editTextMessage).setText("  ")
        click(R.id.textSendButton)
        assertEquals("Please enter message to send.", ShadowToast.getTextOfLatestToast())

        activity.findViewById<EditText>(R.id.editTextMessage).setText("Running ten minutes late")
        click(R.id.textSendButton)
        // A send must both store the message on the server and publish on PubNub to the practice's
        // channel; the test waits for both.
        waitUntil { stored("Running ten minutes late") != null && server.pubnub.published.any { it["channel"].asString == "prov-ada" } }
        assertEquals("pat-jane", stored("Running ten minutes late")!!["from_id"].asString)
        assertTrue(texts().contains("Running ten minutes late"))
        // The input is cleared once the send has gone through.
        assertEquals("", activity.findViewById<EditText>(R.id.editTextMessage).text.toString())
    }

    @Test
    fun sendsPhotosFromGalleryAndCameraAndAVideo() {
        // Permissions are granted up front, so the attachment actions do not stop to ask. A camera
        // app is registered, so the image capture intent resolves.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        openChat()
        val before = server.messages.size

        attach(R.id.layoutImageGallery)
        // The gallery pick answers with a 3-byte file, and its upload adds one message.
        assertEquals(Intent.ACTION_PICK, answer(Intent().setData(Uri.fromFile(file("gallery.png", byteArrayOf(1, 2, 3))))).action)
        waitUntil { server.messages.size == before + 1 }

        attach(R.id.layoutTakePhoto)
        // The camera intent carries the output URI in EXTRA_OUTPUT. The test registers 2 bytes for
        // that URI and answers with no data, as a camera app that wrote to it would.
        val photo = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        shadowOf(activity.contentResolver).registerInputStream(photo, ByteArrayInputStream(byteArrayOf(4, 5)))
        answer(null)
        waitUntil { server.messages.size == before + 2 }

        attach(R.id.layoutTakeVideo)
        // The video capture answers with a 1-byte file.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, answer(Intent().setData(Uri.fromFile(file("clip.mp4", byteArrayOf(6))))).action)
        waitUntil { server.messages.size == before + 3 }

        val sent = server.messages.takeLast(3)
        assertEquals(listOf("image", "image", "video"), sent.map { it["type"].asString })
        // Each upload is found by the file name at the end of its link: 3 bytes from the gallery
        // and 2 from the camera under url, and 1 for the video under video_url.
        assertEquals(listOf(3, 2), sent.take(2).map { server.media[it["url"].asString.substringAfterLast('/')]!!.size })
        assertEquals(1, server.media[sent[2]["video_url"].asString.substringAfterLast('/')]!!.size)
    }

    @Test
    fun aPracticeMessageOnPubNubReachesTheOpenChat() {
        val chat = openChat()
        listening(chat)
        // The server pushes a text from prov-ada to pat-jane over PubNub, and the open chat must
        // show it.
        server.sendMessage("prov-ada", "pat-jane", "Dr. Park is ready for you")
        waitUntil { texts().contains("Dr. Park is ready for you") }

        // The raw message goes to PubNubSubscribeService, which passes on the selected connection's.
        var passedOn: Intent? = null
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { passedOn = intent }
        }, IntentFilter(PubNubSubscribeService.ACTION_RECEIVE_MESSAGE))
        // The app has started PubNubSubscribeService. The test runs that started intent through
        // the service by hand, since Robolectric only records started services.
        Robolectric.buildService(PubNubSubscribeService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitUntil { passedOn != null }
        // The service passes the message on as JSON text, and the sender's id appears there as
        // fromId.
        assertTrue(passedOn!!.getStringExtra(PubNubSubscribeService.EXTRA_MESSAGE)!!.contains("\"fromId\":\"prov-ada\""))
    }

    @Test
    fun acceptsAndDeclinesATelehealthSession() {
        val chat = openChat()
        listening(chat)
        // The practice requests a consultation, and the app answers with an offer dialog.
        server.consultation("prov-ada", "pat-jane", "practice_requested")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val offer = ShadowDialog.getLatestDialog()
        assertEquals("Dr. Ada Park would like to start a Telehealth session with you.", offer.findViewById<TextView>(R.id.title_text).text)
        offer.findViewById<View>(R.id.start_text).performClick()
        // Accepting sets the server's status to active and adds a started notice to the chat.
        waitUntil { shown("Telehealth session started") }
        assertEquals("active", status())

        // Status none ends the session, and the chat adds an ended notice.
        server.consultation("prov-ada", "pat-jane", "none")
        waitUntil { shown("Telehealth session ended") }

        server.consultation("prov-ada", "pat-jane", "practice_requested")
        // The second offer must be a new dialog, not the first one shown again.
        waitUntil { ShadowDialog.getLatestDialog() != offer && ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.decline_text).performClick()
        // Declining stores patient_declined and closes the dialog.
        waitUntil { status() == "patient_declined" && !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun pushesShowNotificationsAndCountPaymentRequests() {
        signIn()
        // setupService creates FCMService, and pushes are fed straight to onMessageReceived.
        val fcm = Robolectric.setupService(FCMService::class.java)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun push(vararg data: Pair<String, String>) = fcm.onMessageReceived(RemoteMessage(mapOf(*data)))
        // single() also requires exactly one notification, so after each push only one is present.
        fun notified() = notifications.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString()

        push("type" to "text", "from_id" to "prov-ada", "channel" to "pat-jane_prov-ada")
        assertEquals("New message", notified())
        // Chat pushes post on the channel PatM.
        assertEquals("PatM", notifications.allNotifications.single().channelId)
        // The user taps it: Messages opens.
        controller.newIntent(shadowOf(notifications.allNotifications.single().contentIntent).savedIntent)
        shownChat()

        // The count before the push. A payment push raises it by one, and the home screen shows
        // the new value.
        val payments = SharingManager.paymentRequestCount
        push("type" to "payment", "body" to "Maple Street Dental sent you a payment request")
        assertEquals("Maple Street Dental sent you a payment request", notified())
        click(R.id.home_layout)
        idle()
        assertEquals("${payments + 1}", activity.findViewById<TextView>(R.id.payment_request_count_text).text)

        push("type" to "notify", "message" to "The office is closed on Monday")
        assertEquals("The office is closed on Monday", notified())
    }

    @Test
    fun chatPushesForTheUserOrOthersShowNothing() {
        signIn()
        val fcm = Robolectric.setupService(FCMService::class.java)
        val own = mapOf("type" to "image", "from_id" to "pat-jane", "channel" to "pat-jane_prov-ada")
        // Four pushes that must not notify: one sent by the user, one for another patient's
        // channel, one with an empty sender and one with an empty channel.
        listOf(own, own + ("channel" to "pat-mary_prov-ada"), own + ("from_id" to ""), own + ("from_id" to "prov-ada") + ("channel" to ""))
            .forEach { fcm.onMessageReceived(RemoteMessage(it)) }
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun aPushForTheOpenChatPostsNoNotification() {
        openChat()
        val fcm = Robolectric.setupService(FCMService::class.java)
        val notifications = app.getSystemService(NotificationManager::class.java)
        // Clears all notifications, feeds one push and reports whether any notification is now
        // active.
        fun posted(data: Map<String, String>): Boolean {
            notifications.cancelAll()
            fcm.onMessageReceived(RemoteMessage(data))
            return notifications.activeNotifications.isNotEmpty()
        }
        val push = mapOf("type" to "text", "from_id" to "prov-ada", "channel" to "pat-jane_prov-ada")
        // A push for the chat that is open posts nothing, while one for another practitioner's
        // channel does. After going home, the first push posts again.
        assertFalse(posted(push))
        assertTrue(posted(push + ("from_id" to "prov-zed") + ("channel" to "pat-jane_prov-zed")))

        click(R.id.home_layout)
        idle()
        assertTrue(posted(push))
    }

    @Test
    fun anEmptyConversationOpensWithoutAnError() {
        // This account's conversation is empty, so the list has no items and no internal-error
        // toast appears.
        signIn("john.roe@example.com", "Harbor-Lights3")
        openChat(signedIn = true)
        assertEquals(0, list()!!.adapter!!.itemCount)
        assertNotEquals(ERROR_MESSAGE_INTERNAL_ERROR, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tappingAnImageOrVideoMessageOpensItsViewer() {
        // Adds an image message and then a video message from the practice. The 2 ms sleep gives
        // them distinct created_at values, and the test expects the video in the last row.
        for ((type, link) in listOf("image" to "url", "video" to "video_url")) {
            server.messages.add(JsonObject().apply {
                addProperty("type", type); addProperty(link, "${server.url()}/media/ada-$type")
                addProperty("channel", "pat-jane_prov-ada"); addProperty("from_id", "prov-ada"); addProperty("to_id", "pat-jane")
                addProperty("created_at", System.currentTimeMillis())
            })
            Thread.sleep(2)
        }
        openChat()
        val count = list()!!.adapter!!.itemCount
        // The image is in the second-to-last row. Tapping it starts ImageActivity, which must not
        // finish when set up with that intent.
        row(count - 2).findViewById<View>(R.id.message_image).performClick()
        val image = shadowOf(activity).nextStartedActivity
        assertEquals(ImageActivity::class.java.name, image.component!!.className)
        assertFalse(Robolectric.buildActivity(ImageActivity::class.java, image).setup().get().isFinishing)

        row(count - 1).findViewById<View>(R.id.message_image).performClick()
        val video = shadowOf(activity).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, video.component!!.className)
        assertFalse(Robolectric.buildActivity(VideoActivity::class.java, video).setup().get().isFinishing)
    }

    @Test
    fun aDeniedPermissionShowsASnackbarAndStartsNoCamera() {
        openChat()
        attach(R.id.layoutTakeVideo)
        // Without granted permissions, Dexter starts its own activity to ask. The test builds that
        // activity and answers all three requests with denied.
        val ask = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val asked = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        ask.onRequestPermissionsResult(42, asked, IntArray(3) { PackageManager.PERMISSION_DENIED })
        waitUntil { texts().contains("Permission Denied!") }
        // Drains every activity started for a result, up to the first null, and checks that none
        // was a video capture.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivityForResult }.none { it.intent.action == MediaStore.ACTION_VIDEO_CAPTURE })
    }

    @Test
    fun aPubNubMessageWithQuotesInItsTextIsPassedOn() {
        listening(openChat())
        var passedOn: Intent? = null
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { passedOn = intent }
        }, IntentFilter(PubNubSubscribeService.ACTION_RECEIVE_MESSAGE))
        // A text with double quotes goes out over PubNub, and passing it on must still work with
        // the quotes inside the JSON.
        server.pubnub.publish("pat-jane", JsonObject().apply {
            addProperty("type", "text"); addProperty("fromId", "prov-ada"); addProperty("channel", "pat-jane_prov-ada")
            addProperty("text", "Please bring your \"blue\" insurance card")
        })
        // Waits until the app has started the service for this message before running it.
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        Robolectric.buildService(PubNubSubscribeService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitUntil { passedOn != null }
    }

    @Test
    fun anOutgoingImageNotYetUploadedShowsThePlaceholderInARecycledRow() {
        // Bytes the server serves under the key jane-photo, for an image the user already sent.
        server.media["jane-photo"] = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
        server.messages.add(JsonObject().apply {
            addProperty("type", "image"); addProperty("url", "${server.url()}/media/jane-photo")
            addProperty("channel", "pat-jane_prov-ada"); addProperty("from_id", "pat-jane"); addProperty("to_id", "prov-ada")
            addProperty("created_at", System.currentTimeMillis())
        })
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        openChat()
        // The next message post fails with 500, so the new gallery photo stays without a link.
        server.failNext("POST /api/v3/messages", 500, "")
        attach(R.id.layoutImageGallery)
        answer(Intent().setData(Uri.fromFile(file("gallery.png", byteArrayOf(1, 2, 3)))))
        idle()
        // The photo whose upload failed has no link; the row of the uploaded one is bound to it, as a recycled row is.
        val count = list()!!.adapter!!.itemCount
        // The second-to-last row is the uploaded photo; the last row is the one whose upload
        // failed.
        row(count - 2)
        val uploaded = list()!!.findViewHolderForAdapterPosition(count - 2)!!
        val image = uploaded.itemView.findViewById<ImageView>(R.id.message_image)
        // Waits until the uploaded photo has replaced the placeholder in that row.
        waitUntil { shadowOf(image.drawable).createdFromResId != R.drawable.placeholder }
        (list()!!.adapter as ChatAdapter).bindViewHolder(uploaded, count - 1)
        // After the row is bound to the failed photo, it must show the placeholder and not keep
        // the earlier picture.
        assertEquals(R.drawable.placeholder, image.drawable?.let { shadowOf(it).createdFromResId })
    }
}
