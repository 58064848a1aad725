/*
 * Runs a one-to-one chat screen between the signed-in user and the selected connection. It loads
 * message history from the V3 API, sends text, photo, gallery-image and video messages, and reacts
 * to realtime PubNub notices. Every message, whether fetched, sent or received, is merged into
 * messageMap keyed by timestamp, and the list is rebuilt from that map after each change. After a
 * send succeeds, the fragment publishes a small PubNub notice to the peer and refetches history;
 * an incoming notice triggers a refetch plus a connection status check. Consultation status drives
 * a blocking start/decline dialog whose choice is posted back to the server.
 */
package com.cysalin.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialcamera.MaterialCamera
import com.drivemode.android.typeface.TypefaceHelper
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.cysalin.R
import com.cysalin.activity.BaseActivity
import com.cysalin.adapter.ChatAdapter
import com.cysalin.manager.MixpanelManager
import com.cysalin.manager.PubNubManager
import com.cysalin.manager.SharedPreferenceManager
import com.cysalin.manager.SharingManager
import com.cysalin.model.Connection
import com.cysalin.model.ConnectionsResponse
import com.cysalin.model.Message
import com.cysalin.model.SikkaUser
import com.cysalin.model.UpdateConnectionsResponse
import com.cysalin.model.body.CreateSikkaMessageBody
import com.cysalin.model.body.PostConsultationStatusBody
import com.cysalin.network.RetrofitFactory
import com.cysalin.network.V3Api
import com.cysalin.service.PubNubSubscribeService
import com.cysalin.utils.Constants
import com.cysalin.utils.ERROR_MESSAGE_INTERNAL_ERROR
import com.cysalin.utils.generateMediaName
import com.cysalin.utils.getChannelFromUserIds
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.PNPublishResult
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

/**
 * Implements View.OnClickListener itself, so the send button and the attach icon share one onClick
 * that dispatches on the view id.
 */
class ChatFragment : BaseFragment(), View.OnClickListener {

    /**
     * Set by dispatchTakePictureIntent and read back in onActivityResult for request code 1. The
     * captured photo is read from this URI rather than from the result intent, so it must survive
     * until the camera returns.
     */
    private var photoURI: Uri? = null

    /**
     * Single store for everything shown in the list. Fetched pages, locally created messages and
     * refetches all write into it by timestamp. A refetched entry with an equal timestamp replaces
     * the existing one instead of adding a second row, and any two messages that share a timestamp
     * collapse into one.
     */
    private var messageMap: MutableMap<Long, Message> = HashMap()

    /**
     * Assigned in onCreateView. sendPubnubMessage dereferences it, so no send path may run before
     * onCreateView, or the lateinit access throws.
     */
    lateinit var pubNub: PubNub

    /**
     * Kept so showStartConsultPopup can tell whether a dialog is already on screen, and so
     * getConnection can dismiss it when the status moves away from practice_requested.
     */
    private var consultDialog: AlertDialog? = null

    /**
     * Read once when the fragment instance is constructed. Later changes to
     * SharingManager.selectedConnection are not seen here, so this fragment stays bound to the
     * connection chosen before it was created.
     */
    private val connection: Connection? = SharingManager.selectedConnection
    /**
     * Also captured at construction. Its accountId is both the PubNub channel this fragment
     * subscribes to and the sender id on every outgoing message.
     */
    private val user: SikkaUser? = SharingManager.sikkaUser

    /**
     * Fetches the server's connection list and acts only on an entry whose accountId matches this
     * chat and whose consultationStatus differs from the local copy. That entry is passed to
     * updateConnection on the SharingManager.connectionMap entry. Then, while the fragment is
     * visible, the start dialog is shown if the local connection reports practice_requested;
     * otherwise any open dialog is dismissed. A missing token or missing ids are sent as empty
     * strings.
     */
    fun getConnection() {
        V3Api.create().getConnection(
            SharingManager.unencryptedAuthToken ?: "",
            SharingManager.sikkaUser?.accountId ?: "",
            connection?.accountId ?: ""
        ).enqueue(object : retrofit2.Callback<ConnectionsResponse> {
            override fun onFailure(call: retrofit2.Call<ConnectionsResponse>?, t: Throwable?) {

            }

            override fun onResponse(
                call: retrofit2.Call<ConnectionsResponse>?,
                response: retrofit2.Response<ConnectionsResponse>?
            ) {
                // A null response, a null body or any status other than "success" leaves local
                // state untouched.
                if ("success" == response?.body()?.status) {
                    response.body()?.response?.forEach {
                        // Kotlin's equals on a nullable String treats two nulls as equal, so a
                        // null status on the server against a null status locally does not count
                        // as a change.
                        if (it.accountId != null && it.accountId == connection?.accountId && !it.consultationStatus.equals(connection?.consultationStatus)) {
                            SharingManager.connectionMap.get(it.accountId)?.updateConnection(it)
                            // Only a visible fragment builds or dismisses the dialog; off screen,
                            // the map update still happens but no UI changes.
                            if (isVisible) {
                                if (connection?.consultationStatus == "practice_requested") {
                                    showStartConsultPopup()
                                } else {
                                    consultDialog?.dismiss()
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Sets up the PubNub client and its subscription before inflating the layout, so realtime
     * notices are handled while this chat is open. Opening the chat also resets this connection's
     * unread count and the global unread total, and the activity's badge is refreshed from them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Trigger Mixpanel screen view event
        MixpanelManager.mixpanel?.trackMap("Screen View", mapOf(
                Pair("Screen Name", "Chat")
        ))

        val pnConfiguration = PNConfiguration()
        pnConfiguration.subscribeKey = "YOUR_PUBNUB_SUBSCRIBE_KEY"
        pnConfiguration.publishKey = "YOUR_PUBNUB_PUBLISH_KEY"
        pnConfiguration.secretKey = "YOUR_PUBNUB_SECRET_KEY"
        pnConfiguration.cipherKey = "YOUR_PUBNUB_CIPHER_KEY"
        // The configuration is handed to RetrofitFactory.pointAtServer before PubNub is
        // constructed, so whatever that call sets on it is in place when the client reads it.
        RetrofitFactory.pointAtServer(pnConfiguration)
        pubNub = PubNub(pnConfiguration)

        pubNub.addListener(object : SubscribeCallback() {

            override fun status(pubnub: PubNub, status: PNStatus) {

            }

            // Each incoming notice is first passed raw to PubNubSubscribeService, then handled
            // through runOnUiThread because the handling touches views and dialogs.
            override fun message(pubnub: PubNub, message: PNMessageResult) {
                activity?.let { PubNubSubscribeService.startReceiveMessage(it, message.message.toString()) }
                activity?.runOnUiThread {
                    val progress: LinearLayout = requireView().findViewById(R.id.progress)
                    progress.visibility = View.GONE
                    val messageJson = message.message
                    var pubnubMessage: PubNubManager.PubNubMessage
                    val messageObject = messageJson.asJsonObject
                    // The payload may arrive with its fields wrapped inside a "nameValuePairs"
                    // object; in that case only the inner object is parsed, otherwise the whole
                    // object is. Both cases yield a PubNubManager.PubNubMessage.
                    pubnubMessage = if (messageObject.has("nameValuePairs")) {
                        val messageObj = messageObject.get("nameValuePairs")

                        Gson().fromJson(messageObj.toString(), PubNubManager.PubNubMessage::class.java)
                    } else {
                        Gson().fromJson(messageObject.toString(), PubNubManager.PubNubMessage::class.java)
                    }
                    // Only a type that differs from the known consultation status is considered,
                    // and of those only practice_requested has an action. Every other type falls
                    // through to the refresh below.
                    if (!pubnubMessage.type.equals(connection?.consultationStatus)) {
                        when(pubnubMessage.type) {
                            "practice_requested" -> {
                                showStartConsultPopup()
                            }
                        }
                    }
                    // Every notice, whatever its type, triggers a full history refetch (null
                    // paging arguments) and a connection check. The screen therefore catches up
                    // even though the notice itself carries no message text.
                    getMessages(connection, null, null)
                    getConnection()
                }
            }

            override fun presence(pubnub: PubNub, presence: PNPresenceEventResult) {

            }
        })
        // Subscribes to the channel named by the user's own accountId; sendPubnubMessage publishes
        // to the connection's accountId in the same way.
        pubNub
                .subscribe()
                .channels(listOf(user?.accountId))
                .execute()
        // Opening the chat counts as reading it, so both the per-connection and the global
        // counters drop to zero before the activity badge is updated.
        connection?.unreadCount = 0
        SharingManager.unreadMessageCount = 0
        (activity as? BaseActivity)?.updateUnreadMessageCount()

        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    /**
     * Wires the view, then starts two independent loads: a connection status check and the first
     * full history fetch. The progress overlay stays shown until getMessages completes.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val connectionName = SharingManager.selectedConnection?.displayName ?: ""
        val practiceName = SharingManager.selectedPractice?.name ?: ""
        // The toolbar uses SharingManager.selectedConnection directly, not the connection field
        // captured at construction.
        setToolbarTitles(connectionName, practiceName, false)

        val textSendButton: TextView = requireView().findViewById(R.id.textSendButton)
        textSendButton.setOnClickListener(this)
        val attachImageView: ImageView = requireView().findViewById(R.id.imageAttach)
        attachImageView.setOnClickListener(this)

        val swipeRefreshLayout: SwipeRefreshLayout = requireView().findViewById(R.id.swipeLayoutMessages)
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary)
        // Pull-to-refresh asks for history older than what is loaded. The loaded messages are
        // sorted ascending by timestamp, so index 0 is the oldest. For example, timestamps 300,
        // 100 and 200 sort to 100, 200 and 300, and created_at=100 is sent with page limit 0. With
        // nothing loaded it sends (0, 0), which getMessages treats as a full fetch.
        swipeRefreshLayout.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            val messages = ArrayList(messageMap.values)
            if (!messages.isEmpty()) {
                if (messages.size > 1) {
                    messages.sortWith(Comparator { message1, message2 -> message1.timestamp.compareTo((message2.timestamp)) })
                }
                val message = messages[0]
                getMessages(connection, message.timestamp, 0)
            } else {
                getMessages(connection, 0, 0)
            }
        })

        // Casts the root to RelativeLayout, so the fragment_chat layout must keep a RelativeLayout
        // root or this cast throws.
        TypefaceHelper.getInstance().setTypeface(view as RelativeLayout, "fonts/HelveticaNeue.ttf")

        val progress: LinearLayout? = requireView().findViewById(R.id.progress)
        progress?.visibility = View.VISIBLE
        getConnection()
        // (0, 0) takes the same unpaged branch in getMessages as (null, null).
        getMessages(connection, 0, 0)
    }

    /**
     * Pairs with onPause: the channel is marked open only while the fragment is resumed. The
     * dialog is re-shown here so a pending practice_requested survives leaving and returning to
     * the screen.
     */
    override fun onResume() {
        super.onResume()
        // FCMService posts no notification for the chat stored here while it is shown.
        SharedPreferenceManager.putString(Constants.OPEN_CHANNEL_ID, getChannelFromUserIds(user?.accountId, connection?.accountId))
        if (connection?.consultationStatus == "practice_requested") {
            showStartConsultPopup()
        }
    }

    override fun onPause() {
        super.onPause()
        // Clearing the key on pause means the channel counts as open only between onResume and
        // onPause.
        SharedPreferenceManager.remove(Constants.OPEN_CHANNEL_ID)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // A bottom sheet offers three sources. Each one dismisses the sheet first, then runs
            // its action only after its own permissions are granted: camera photo leads to request
            // code 1, gallery pick to 2, and video recording to 19.
            R.id.imageAttach -> {
                context?.let {
                    val bottomSheetView = layoutInflater.inflate(R.layout.fragment_media_list_dialog, null)
                    val dialog = BottomSheetDialog(it)
                    dialog.setContentView(bottomSheetView)

                    val layoutTakePhoto = bottomSheetView.findViewById<LinearLayout>(R.id.layoutTakePhoto)
                    layoutTakePhoto.setOnClickListener {
                        dialog.dismiss()
                        validatePermissions({
                            dispatchTakePictureIntent()
                        }, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA)
                    }

                    val layoutExistingPhoto = bottomSheetView.findViewById<LinearLayout>(R.id.layoutImageGallery)
                    layoutExistingPhoto.setOnClickListener {
                        dialog.dismiss()
                        validatePermissions({
                            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                            startActivityForResult(intent, 2)
                        }, Manifest.permission.READ_EXTERNAL_STORAGE)
                    }

                    val layoutTakeVideo = bottomSheetView.findViewById<LinearLayout>(R.id.layoutTakeVideo)
                    layoutTakeVideo.setOnClickListener {
                        dialog.dismiss()
                        validatePermissions({
                            dispatchVideoRecorder()
                        }, Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO)
                    }

                    dialog.show()
                }
            }
            R.id.textSendButton -> {
                // trim { it <= ' ' } strips spaces and control characters from both ends, so input
                // made only of spaces or newlines is treated as empty.
                val message = requireView().findViewById<EditText>(R.id.editTextMessage)?.text.toString().trim { it <= ' ' }
                if (!message.isEmpty()) {
                    val newMessage = Message(user?.accountId, connection?.accountId, "text", message)
                    // Messages sent during a consultation carry its id, which later drives the
                    // consult background and the analytics SOC flag.
                    connection?.consultationId?.let { newMessage.consultationId = it }
                    // The message enters messageMap before the server call, so it appears at once.
                    // It is keyed by the same timestamp that sendTextMessage sends as created_at.
                    messageMap[newMessage.timestamp] = newMessage

                    sendTextMessage(newMessage)

                    // Rebuilds the list scrolled to the last index, for example index 9 when the
                    // map holds 10 messages.
                    ChatAdapter.build(context, requireView().findViewById(R.id.recyclerViewMessages), ArrayList(messageMap.values), messageMap.size - 1)

                    MixpanelManager.mixpanel?.trackMap(MixpanelManager.Event.EVENT_MESSAGING, mapOf(Pair(MixpanelManager.Property.PROPERTY_TYPE, MixpanelManager.Value.VALUE_TEXT)))

                    requireView().findViewById<EditText>(R.id.editTextMessage).setText("")
                } else {
                    showToast("Please enter message to send.")
                }
            }
        }
    }

    /**
     * Builds the dialog only when none exists or the previous one is not showing. This stops
     * repeated triggers from onResume, getConnection and PubNub notices from stacking dialogs. The
     * dialog is non-cancelable, so only Start or Decline close it. Each button dismisses it, shows
     * progress and posts a status: "active" for Start, "patient_declined" for Decline. Neither
     * button does anything on error.
     */
    fun showStartConsultPopup() {
        if (consultDialog == null || consultDialog?.isShowing == false) {
            val dialogView = layoutInflater.inflate(R.layout.dialog_start_consultation, null)
            TypefaceHelper.getInstance().setTypeface(dialogView as LinearLayout, "fonts/HelveticaNeue.ttf")
            TypefaceHelper.getInstance().setTypeface(dialogView.findViewById<TextView>(R.id.disclaimer_text), "fonts/HelveticaNeueLight.ttf")
            val consultTextView = dialogView.findViewById<TextView>(R.id.title_text)
            consultTextView.text =  "${connection?.displayName} would like to start a Telehealth session with you."

            // Without an attached context it returns before creating a dialog, and consultDialog
            // keeps its previous value.
            val context = context ?: return
            consultDialog = AlertDialog.Builder(context).let {
                it.setView(dialogView)
                it.create()
            }
            consultDialog?.setCancelable(false)

            val startTextView = dialogView.findViewById<TextView>(R.id.start_text)
            startTextView.setOnClickListener {
                consultDialog?.dismiss()
                requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.VISIBLE
                postConsultationStatus(
                        "active",
                        {
                            MixpanelManager.mixpanel?.trackMap("SOC", mapOf(Pair("Action", "Start")))
                        },
                        { }
                )
            }
            val declineTextView = dialogView.findViewById<TextView>(R.id.decline_text)
            declineTextView.setOnClickListener {
                consultDialog?.dismiss()
                requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.VISIBLE
                postConsultationStatus(
                        "patient_declined",
                        {
                            MixpanelManager.mixpanel?.trackMap("SOC", mapOf(Pair("Action", "Decline")))
                        },
                        { }
                )
            }

            consultDialog?.show()
        }
    }

    /**
     * The body carries the user's accountId in the first and third positions, the connection's
     * accountId in the second, the practice name (or an empty string) and the patient id. The
     * coroutine only enqueues the request, so results arrive through the Retrofit callback rather
     * than in the coroutine.
     */
    private fun postConsultationStatus(consultationStatus: String, successCallback: () -> Unit, errorCallback: () -> Unit) {
        val postConsultBody = PostConsultationStatusBody(
                user?.accountId,
                connection?.accountId,
                user?.accountId,
                consultationStatus,
                SharingManager.selectedPractice?.name ?: "",
                SharingManager.patientId
        )
        requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.VISIBLE

        CoroutineScope(Dispatchers.IO + Job()).launch {
           RetrofitFactory.makeV3Service().postConsultationStatus(postConsultBody).enqueue(object : retrofit2.Callback<UpdateConnectionsResponse> {
                // On failure, progress is hidden only while the fragment is visible, and
                // errorCallback is called either way.
                override fun onFailure(call: retrofit2.Call<UpdateConnectionsResponse>?, throwable: Throwable) {
                    if (isVisible) {
                        requireView().findViewById<LinearLayout>(R.id.progress)?.visibility = View.GONE
                    }
                    Log.e(ChatFragment::class.java.simpleName, "postConsultationStatus: " + throwable.message)
                    errorCallback()
                }

                override fun onResponse(call: retrofit2.Call<UpdateConnectionsResponse>?, response: retrofit2.Response<UpdateConnectionsResponse>?) {
                    // On a response, everything depends on the fragment being visible.
                    // successCallback runs only when the body contains a connection, which is
                    // first written into the SharingManager.connectionMap entry with the same
                    // accountId.
                    if (isVisible) {
                        requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.GONE
                        val connection = response?.body()?.connection
                        connection?.let {
                            SharingManager.connectionMap.get(connection.accountId)?.updateConnection(connection)
                            successCallback()
                        }
                    }
                }
            })
        }
    }

    /**
     * Paging rule: when both arguments are null, or both are zero, only channel and account_id are
     * sent; any other combination adds created_at and page_limit as strings. For example, (null,
     * null) and (0, 0) fetch everything, while (100, 0) sends created_at=100 and page_limit=0.
     * Results are merged into messageMap rather than replacing it, so older pages from
     * pull-to-refresh accumulate.
     */
    fun getMessages(connection: Connection?, createdAt: Long?, pageLimit: Int?) {
        // Make API call to get all messages
        val messages = ArrayList<Message>()
        val channel = getChannelFromUserIds(listOf(user?.accountId, connection?.accountId))

        val parameters: Map<String, String?> = if (createdAt == null && pageLimit == null || createdAt == 0L && pageLimit == 0) {
            mapOf(
                    Pair("channel", channel),
                    Pair("account_id", user?.accountId)
            )
        } else {
            mapOf(
                    Pair("channel", channel),
                    Pair("account_id", user?.accountId),
                    Pair("created_at", createdAt.toString()),
                    Pair("page_limit", pageLimit.toString())
            )
        }
        // The request runs on a new thread, and the result is observed on the main thread so the
        // handler can touch views.
        V3Api.create()
                .getMessages(SharingManager.unencryptedAuthToken, parameters)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe({ response ->
                    try {
                        val jsonResponse: JsonObject? = response.body()
                        val status: String? = jsonResponse?.get("status")?.asString
                        if ("success" == status) {
                            val messagesJsonResponse = jsonResponse!!.getAsJsonArray("response")
                            val size = messagesJsonResponse.size()
                            for (i in 0 until size) {
                                // A malformed entry is logged and skipped; the rest of the page
                                // still loads.
                                try {
                                    messages.add(Message.fromJson(messagesJsonResponse.get(i).asJsonObject.toString()))
                                } catch (e: Exception) {
                                    Log.e(TAG, e.localizedMessage)
                                }
                            }
                            // Used only while a pull-to-refresh is in progress. For example, a
                            // page of 20 older messages gives position 23. Otherwise the list
                            // scrolls to the last index of the whole map, such as 49 for 50
                            // messages.
                            var scrollToPosition = messages.size + 3
                            messages.forEach {
                                // Existing entries with the same timestamp are overwritten, which
                                // is why repeated full refetches do not duplicate rows.
                                messageMap[it.timestamp] = it
                            }
                            if (messages.isNotEmpty()) context?.let {
                                // The background is chosen from the newest message in this page;
                                // an empty page leaves it as it is.
                                if (messages[messages.size - 1].type == "end_consultation") {
                                    requireView().findViewById<RelativeLayout>(R.id.chat_layout).setBackgroundColor(it.getColor(R.color.white))
                                } else if (messages[messages.size - 1].consultationId?.length ?: 0 > 0) {
                                    // A non-empty consultationId on the newest message selects the
                                    // consult background; a null id counts as length 0.
                                    requireView().findViewById<RelativeLayout>(R.id.chat_layout).setBackgroundColor(it.getColor(R.color.consultBackground))
                                } else {
                                    requireView().findViewById<RelativeLayout>(R.id.chat_layout).setBackgroundColor(it.getColor(R.color.white))
                                }
                            }
                            if (isVisible) {
                                ChatAdapter.build(context, requireView().findViewById(R.id.recyclerViewMessages), ArrayList(messageMap.values), if (!requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayoutMessages).isRefreshing) messageMap.size - 1 else scrollToPosition)
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception while handling the page, including a non-JSON status, is
                        // logged with the HTTP code. A toast appears only while the fragment is
                        // visible.
                        e.printStackTrace()
                        if (isVisible) {
                            showToast(ERROR_MESSAGE_INTERNAL_ERROR)
                        }
                        Log.d(ChatFragment::class.java.simpleName, "callGetMessagesRequestV3: " + response.code())
                    }
                    // Runs after both success and a caught exception, clearing the overlay and the
                    // refresh indicator so pull-to-refresh can be used again.
                    if (isVisible) {
                        requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.GONE
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayoutMessages).setRefreshing(false)
                    }
                }, { e ->
                    if (isVisible) {
                        requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.GONE
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayoutMessages).setRefreshing(false)
                    }
                    // Stream-level errors, such as network failures, skip the try block and go to
                    // handleError after the same UI reset.
                    handleError(e, "callGetMessagesRequestV3")
                })
    }

    /**
     * Does nothing when no camera app resolves the intent, when createImageFile throws, or when
     * the context is null. Otherwise it stores the FileProvider URI in photoURI, passes it as
     * EXTRA_OUTPUT so the camera writes there, and starts the camera with request code 1.
     */
    fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        activity?.packageManager?.let { takePictureIntent.resolveActivity(it) }?.also {
            // Create the File where the photo should go
            val photoFile: File? = try {
                createImageFile()
            } catch (ex: Exception) {
                null
            }
            // Continue only if the File was successfully created
            photoFile?.also {
                context?.let {
                    // The authority must match a FileProvider declared in the manifest;
                    // FileProvider.getUriForFile throws IllegalArgumentException otherwise.
                    photoURI = FileProvider.getUriForFile(
                            it,
                            "com.cysalin.android.fileprovider",
                            photoFile
                    )
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(takePictureIntent, 1)
                }
            }
        }
    }

    /**
     * The name is JPEG_, then the current local time as yyyyMMdd_HHmmss, then createTempFile's
     * random digits, so two photos taken in the same second still get distinct files. When the
     * activity or its external files dir is null, createTempFile falls back to the system
     * temporary directory.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir: File? = activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir)
    }

    /**
     * Requires an attached activity, otherwise nothing starts. The recording is saved in the app's
     * internal filesDir, and the request code 19 matches the video branch of onActivityResult.
     */
    fun dispatchVideoRecorder() {
        activity?.let {
            MaterialCamera(this)
                    .countdownSeconds(60f)
                    .saveDir(it.filesDir)
                    .showPortraitWarning(false)
                    .labelConfirm(R.string.send_uc)
                    .videoPreferredHeight(480)
                    .videoEncodingBitRate(6000000)
                    .audioEncodingBitRate(96000)
                    .start(19)
        }
    }

    /**
     * action runs only when every requested permission is granted; any denial shows a snackbar on
     * chat_layout instead. In the rationale dialog, OK continues the request, while Cancel or any
     * other dismissal cancels it.
     */
    fun validatePermissions(action: () -> Unit, vararg permissions: String) {
        Dexter
                .withActivity(activity)
                .withPermissions(permissions.asList())
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                        if (report?.areAllPermissionsGranted() == true) {
                            action()
                        } else {
                            Snackbar.make(requireView().findViewById(R.id.chat_layout), "Permission Denied!", Snackbar.LENGTH_LONG).show()
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>?, token: PermissionToken?) {
                        context?.let {
                            AlertDialog.Builder(it)
                                    .setTitle("Permissions Required")
                                    .setMessage("In order to add a picture, you must grant these permissions")
                                    .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                                        dialog.dismiss()
                                        token?.cancelPermissionRequest()
                                    }
                                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                                        dialog.dismiss()
                                        token?.continuePermissionRequest()
                                    }
                                    .setOnDismissListener {
                                        token?.cancelPermissionRequest()
                                    }
                                    .show()
                        }
                    }
                }).check()

    }

    /**
     * Handles only RESULT_OK while the fragment is attached. Request codes 1 (camera photo read
     * from photoURI), 2 (gallery pick from data.data), and 4 or 19 (video from data.data) each
     * take their own branch. Each branch that sends shows progress, uploads, records analytics,
     * tags the consultation id, adds the message to messageMap and rebuilds the list at the last
     * position. createMediaMessage hides the progress when the server responds.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (context != null && resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                var bytes: ByteArray? = ByteArray(0)
                photoURI?.let { uri ->
                    context?.contentResolver?.let {
                        // The whole image is read into memory, because sendImageMessage uploads a
                        // byte array rather than a stream.
                        val inputStream = it.openInputStream(uri)
                        inputStream?.use {
                            bytes = inputStream.readBytes()
                        }
                    }
                    if (bytes != null) {
                        requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.VISIBLE
                        val message = Message(user?.accountId, connection?.accountId, "image", "")
                        MixpanelManager.mixpanel?.trackMap(MixpanelManager.Event.EVENT_MESSAGING, mapOf(Pair(MixpanelManager.Property.PROPERTY_TYPE, MixpanelManager.Value.VALUE_PICTURE)))
                        sendImageMessage(message, bytes!!)

                        connection?.consultationId?.let { message.consultationId = it }
                        // Keyed by the timestamp that createMediaMessage sends as created_at, so
                        // the local row and the refetched row share a key.
                        messageMap[message.timestamp] = message

                        ChatAdapter.build(context, requireView().findViewById(R.id.recyclerViewMessages), ArrayList(messageMap.values), messageMap.size - 1)
                    }
                }
            } else if (requestCode == 2 && data != null) {
                var bytes: ByteArray? = ByteArray(0)
                // The gallery result is a content URI supplied by the picker; its bytes are read
                // through the content resolver in the same way as the camera photo.
                data.data?.let { uri ->
                    context?.contentResolver?.let {
                        val inputStream = it.openInputStream(uri)
                        inputStream?.use {
                            bytes = inputStream.readBytes()
                        }
                    }
                    if (bytes != null) {
                        requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.VISIBLE

                        val message = Message(user?.accountId, connection?.accountId, "image", "")
                        sendImageMessage(message, bytes!!)
                        MixpanelManager.mixpanel?.trackMap(MixpanelManager.Event.EVENT_MESSAGING, mapOf(Pair(MixpanelManager.Property.PROPERTY_TYPE, MixpanelManager.Value.VALUE_PICTURE)))

                        connection?.consultationId?.let { message.consultationId = it }
                        messageMap[message.timestamp] = message
                        ChatAdapter.build(context, requireView().findViewById(R.id.recyclerViewMessages), ArrayList(messageMap.values), messageMap.size - 1)
                    }
                }
            } else if (requestCode == 4 || requestCode == 19) {
                val contentURI = data?.data
                val path: String? = if (contentURI != null) {
                    // For a content URI, the file path comes from the first row's "_data" column,
                    // because sendVideoMessage needs a filesystem path. If the query returns no
                    // cursor, the URI's own path is used.
                    val cursor = requireContext().contentResolver.query(contentURI, null, null, null, null)
                    if (cursor == null) {
                        contentURI.path
                    } else {
                        cursor.moveToFirst()
                        val column = "_data"
                        val columnIndex = cursor.getColumnIndex(column)
                        val videoPath = cursor.getString(columnIndex)
                        cursor.close()
                        videoPath
                    }
                } else null

                // Progress is shown before the path check.
                requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.VISIBLE
                if (path != null) {
                    val message = Message(user?.accountId, connection?.accountId, "video", "")
                    message.filePath = path
                    sendVideoMessage(message, path)
                    MixpanelManager.mixpanel?.trackMap(MixpanelManager.Event.EVENT_MESSAGING, mapOf(Pair(MixpanelManager.Property.PROPERTY_TYPE, MixpanelManager.Value.VALUE_VIDEO)))

                    connection?.consultationId?.let { message.consultationId = it }
                    messageMap[message.timestamp] = message
                    ChatAdapter.build(context, requireView().findViewById(R.id.recyclerViewMessages), ArrayList(messageMap.values), messageMap.size - 1)
                }
            }
        }
    }

    /**
     * Posts the message with the sender's first name and the timestamp as the created_at string.
     * Only a "success" status counts: then analytics are recorded, with SOC true when a
     * consultationId is set, a PubNub notice goes to the peer, and the full history is refetched.
     * A non-success status or a parse error shows a toast; stream errors go to handleError.
     */
    private fun sendTextMessage(message: Message) {
        val user = SharingManager.sikkaUser
        val createSikkaMessageBody = CreateSikkaMessageBody(
                user?.firstname,
                message.channel,
                message.fromId,
                message.toId,
                message.timestamp.toString(),
                message.type,
                message.subType,
                message.text
        )
        V3Api.create().createMessage(SharingManager.unencryptedAuthToken, createSikkaMessageBody)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe({ response ->
                    try {
                        val jsonResponse: JsonObject? = response.body()
                        val status: String? = jsonResponse?.get("status")?.asString
                        if ("success" == status) {
                            MixpanelManager.mixpanel?.trackMap("Send Message", mapOf(
                                    Pair("Type", message.type),
                                    Pair("SOC", (message.consultationId != null).toString())
                            ))
                            sendPubnubMessage(message.type, message.channel, message.fromId)
                            getMessages(connection, null, null)
                        } else {
                            showToast(ERROR_MESSAGE_INTERNAL_ERROR)
                            Log.d(ChatFragment::class.java.simpleName, "callCreateSikkaMessage1: " + response.code())
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        showToast(ERROR_MESSAGE_INTERNAL_ERROR)
                        Log.d(ChatFragment::class.java.simpleName, "callCreateSikkaMessage1: " + response.code())
                    }
                }, { e ->
                    handleError(e, "callCreateSikkaMessage1")
                })
    }

    private fun sendImageMessage(message: Message, photoBytes: ByteArray) {
        val bytesMap = HashMap<String, RequestBody>()
        val mediaName = "${generateMediaName()}.png"
        val image = RequestBody.create("image/*".toMediaTypeOrNull(), photoBytes)
        bytesMap["file\"; filename=\"$mediaName"] = image

        createMediaMessage(message, mediaName, bytesMap)
    }

    /**
     * The video part streams the file at mediaPath, with .mp4 appended in its filename, while
     * resource_name gets the name without an extension. A full-screen thumbnail is encoded as PNG;
     * PNG is lossless, so the quality value 100 has no effect.
     */
    private fun sendVideoMessage(message: Message, mediaPath: String?) {
        val bytesMap = HashMap<String, RequestBody>()
        val mediaName = generateMediaName()
        val video = RequestBody.create("video/*".toMediaTypeOrNull(), File(mediaPath))
        bytesMap["video\"; filename=\"$mediaName.mp4"] = video

        // If no thumbnail can be made, thumbnailBitmap is null, the stream stays empty and a
        // zero-byte thumbnail part is sent.
        val thumbnailBitmap = ThumbnailUtils.createVideoThumbnail(mediaPath
                ?: "", MediaStore.Images.Thumbnails.FULL_SCREEN_KIND)
        val stream = ByteArrayOutputStream()
        thumbnailBitmap?.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val thumbnailBytes: ByteArray = stream.toByteArray()
        val thumbnail = RequestBody.create("image/*".toMediaTypeOrNull(), thumbnailBytes)
        val thumbnailName = "${generateMediaName()}.png"
        bytesMap["thumbnail\"; filename=\"$thumbnailName"] = thumbnail

        createMediaMessage(message, mediaName, bytesMap)
    }

    /**
     * Sends the text fields as a parameter map next to the multipart parts. Success follows the
     * same path as sendTextMessage: analytics, a PubNub notice, then a full refetch. After any
     * response, successful or not, the progress overlay is hidden.
     */
    private fun createMediaMessage(message: Message, resourceName: String, requestMap: Map<String, RequestBody>) {
        val user = SharingManager.sikkaUser
        val parameters = mapOf(
                Pair("full_name", user?.firstname),
                Pair("channel", message.channel),
                Pair("from_id", message.fromId),
                Pair("to_id", message.toId),
                Pair("created_at", message.timestamp.toString()),
                Pair("type", message.type),
                Pair("text", message.text),
                Pair("resource_name", resourceName)
        )
        V3Api.create()
                .createMediaMessage(SharingManager.unencryptedAuthToken, parameters, requestMap)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe({ response ->
                    try {
                        val jsonResponse: JsonObject? = response.body()
                        val status: String? = jsonResponse?.get("status")?.asString
                        if ("success" == status) {
                            MixpanelManager.mixpanel?.trackMap("Send Message", mapOf(
                                    Pair("Type", message.type),
                                    Pair("SOC", (message.consultationId != null).toString())
                            ))
                            sendPubnubMessage(message.type, message.channel, message.fromId)
                            getMessages(connection, null, null)
                        } else {
                            showToast(ERROR_MESSAGE_INTERNAL_ERROR)
                            Log.e(ChatFragment::class.java.simpleName, "createSikkaImageMessage: " + response.code())
                        }
                    } catch (e: Exception) {
                        showToast(ERROR_MESSAGE_INTERNAL_ERROR)
                        Log.e(ChatFragment::class.java.simpleName, "createSikkaImageMessage: " + response.code())
                    }
                    requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.GONE
                }, { e ->
                    handleError(e, "createSikkaImageMessage")
                })
    }

    /**
     * Publishes to the channel named by the connection's accountId, mirroring how onCreateView
     * subscribes to the user's own accountId. The receiving listener compares the notice type with
     * the consultation status and then refetches. A null channel becomes an empty string in the
     * payload. The publish result is only printed.
     */
    private fun sendPubnubMessage(type: String?, channel: String?, senderUserId: String?) {
        pubNub.publish().message(getPubnubMessage(
                type,
                user?.accountId ?: "",
                channel ?: ""
        )).channel(connection?.accountId).async(object : PNCallback<PNPublishResult>() {
            override fun onResponse(result: PNPublishResult, status: PNStatus) {
                if (!status.isError) {
                    System.out.println("Message was published")
                } else {
                    System.out.println("Could not publish")
                }
            }
        })
    }

    /**
     * JSONObject.put with a null value removes the key, so a null type produces a payload with no
     * "type" field. A JSONException from put is caught and logged, and whatever was set before it
     * is returned.
     */
    private fun getPubnubMessage(type: String?, accountId: String, channel: String): JSONObject {
        val message = JSONObject()
        try {
            message.put("type", type)
            message.put("fromId", accountId)
            message.put("channel", channel)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return message
    }
}
