/*
 * Shows the last parking-lot check-in screen and, when the view is first created by an instance,
 * sends two fixed text messages from the current user to the selected connection. onCreateView
 * builds both messages and passes each to sendTextMessage. That method posts the message to the V3
 * API and, on a success status, calls sendPubnubMessage, which publishes a small JSON notice built
 * by getPubnubMessage. onCreateView also stores the check-in date in persistent preferences.
 * onViewCreated then paints the step indicator as fully complete and wires the continue button to
 * go home.
 */
package com.cysalin.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.drivemode.android.typeface.TypefaceHelper
import com.google.gson.JsonObject
import com.cysalin.R
import com.cysalin.manager.MixpanelManager
import com.cysalin.manager.SharedPreferenceManager
import com.cysalin.manager.SharingManager
import com.cysalin.model.Message
import com.cysalin.model.body.CreateSikkaMessageBody
import com.cysalin.network.RetrofitFactory
import com.cysalin.network.V3Api
import com.cysalin.utils.ERROR_MESSAGE_INTERNAL_ERROR
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.models.consumer.PNPublishResult
import com.pubnub.api.models.consumer.PNStatus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ParkingLotCheckInFragment4 : BaseFragment() {
    /**
     * This is an instance field, so the guard lasts only as long as this fragment object; a newly
     * created instance starts at false and sends both messages again.
     */
    private var messagesSent = false
    lateinit var navController: NavController

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        MixpanelManager.mixpanel?.trackMap("Screen View", mapOf("Screen Name" to "Parking-Lot Check-In 4"))

        // The sender falls back to an empty account id when there is no user, while the recipient
        // stays null if no connection is selected.
        val arrivedMessage = Message(
            SharingManager.getSikkaUser()?.accountId ?: "",
            SharingManager.selectedConnection?.accountId,
            "text",
            "Hello, I have arrived and am waiting in the parking-lot. Please let me know when I can head in. Thank you!"
        )

        val formMessage = Message(
            SharingManager.getSikkaUser()?.accountId ?: "",
            SharingManager.selectedConnection?.accountId,
            "text",
            "I have completed my COVID Safety Form and it can be viewed under my eForms."
        )
        // This makes the form message's timestamp 1000 larger than it was created with, so if both
        // messages got the same value at creation, the form message still carries the later one.
        formMessage.timestamp = formMessage.timestamp + 1000

        // don't send again when the user comes back to this screen
        if (!messagesSent) {
            // Each send subscribes on its own new thread, so the two requests are not guaranteed
            // to reach the server in this order.
            sendTextMessage(arrivedMessage)
            sendTextMessage(formMessage)
            // The flag is set as soon as the requests start, not when they succeed, so a failed
            // send is not tried again on a later view creation.
            messagesSent = true
        }

        // This runs on every view creation, unlike the sends, and stores today as zero-padded
        // year-month-day text; Locale.US keeps the digits ASCII whatever the device language.
        SharedPreferenceManager.putPersistentString(
            "check-in",
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        )
        MixpanelManager.mixpanel?.track("Remote Check In Completed")

        return inflater.inflate(R.layout.fragment_parking_lot_check_in4, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navController = Navigation.findNavController(view)

        setToolbarTitle("Parking-Lot Check-In", false)

        // The layout's root must be a RelativeLayout, or this cast throws.
        TypefaceHelper.getInstance()
            .setTypeface(view as RelativeLayout, "fonts/HelveticaNeue.ttf")
        TypefaceHelper.getInstance()
            .setTypeface(requireView().findViewById<TextView>(R.id.header2_text), "fonts/HelveticaNeueLight.ttf")
        TypefaceHelper.getInstance()
            .setTypeface(requireView().findViewById<TextView>(R.id.notified_text), "fonts/HelveticaNeueLight.ttf")
        TypefaceHelper.getInstance().setTypeface(
            requireView().findViewById<TextView>(R.id.wait_for_message_text),
            "fonts/HelveticaNeueLight.ttf"
        )

        // At step four, all six progress segments, including both halves of steps 2 and 3, are
        // coloured as done.
        requireView().findViewById<View>(R.id.step1_progress_view).setBackgroundColor(resources.getColor(R.color.blue3))
        requireView().findViewById<View>(R.id.step2a_progress_view).setBackgroundColor(resources.getColor(R.color.blue3))
        requireView().findViewById<View>(R.id.step2b_progress_view).setBackgroundColor(resources.getColor(R.color.blue3))
        requireView().findViewById<View>(R.id.step3a_progress_view).setBackgroundColor(resources.getColor(R.color.blue3))
        requireView().findViewById<View>(R.id.step3b_progress_view).setBackgroundColor(resources.getColor(R.color.blue3))
        requireView().findViewById<View>(R.id.step4_progress_view).setBackgroundColor(resources.getColor(R.color.blue3))

        // Steps 2 to 4 get the filled circle and white text; step 1 keeps whatever the layout
        // gives it.
        requireView().findViewById<TextView>(R.id.step2_text)
            .setBackgroundResource(R.drawable.parking_lot_step_circle)
        requireView().findViewById<TextView>(R.id.step2_text).setTextColor(resources.getColor(R.color.white))
        requireView().findViewById<TextView>(R.id.step3_text)
            .setBackgroundResource(R.drawable.parking_lot_step_circle)
        requireView().findViewById<TextView>(R.id.step3_text).setTextColor(resources.getColor(R.color.white))
        requireView().findViewById<TextView>(R.id.step4_text)
            .setBackgroundResource(R.drawable.parking_lot_step_circle)
        requireView().findViewById<TextView>(R.id.step4_text).setTextColor(resources.getColor(R.color.white))
        requireView().findViewById<TextView>(R.id.header1_text).text = "4. Wait in your vehicle"

        requireView().findViewById<LinearLayout>(R.id.continue_button).setOnClickListener {

            // This is the same action id that ParkingLotCheckInFragment4Directions wraps.
            navController.navigate(R.id.actionCheckInToHome)
        }
    }

    /**
     * Copies the message fields into a request body, adds the current user's first name and turns
     * the timestamp into text. A PubNub notice follows only when the server answers with a success
     * status.
     */
    private fun sendTextMessage(message: Message) {
        var body = CreateSikkaMessageBody(
            SharingManager.getSikkaUser()?.firstname,
            message.channel,
            message.fromId,
            message.toId,
            message.timestamp.toString(),
            message.type,
            message.subType,
            message.text
        )
        // The request runs on a new background thread and the result is handled on the main
        // thread, so toasts are shown from the UI thread.
        V3Api.create().createMessage(SharingManager.unencryptedAuthToken, body)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe(Consumer<Response<JsonObject>> { response ->
                try {
                    // A missing body or a missing status field gives null and falls to the else
                    // branch; a status that is not a JSON primitive makes asString throw, which
                    // lands in the catch.
                    if ("success" == response.body()?.get("status")?.asString) {
                        // publish to pubnub
                        sendPubnubMessage(message.type, message.channel, message.fromId)
                    } else {
                        // The logged code is the HTTP code, so a 200 reply whose status is not
                        // success still logs 200.
                        showToast(ERROR_MESSAGE_INTERNAL_ERROR)
                        Log.d(
                            ParkingLotCheckInFragment4::class.java.simpleName,
                            "callCreateSikkaMessage1: " + response.code()
                        )
                    }
                } catch (e: Exception) {
                    // Both failure paths show the same toast and log line, so the log alone does
                    // not tell them apart.
                    e.printStackTrace()
                    showToast(ERROR_MESSAGE_INTERNAL_ERROR)
                    Log.d(
                        ParkingLotCheckInFragment4::class.java.simpleName,
                        "callCreateSikkaMessage1: " + response.code()
                    )
                }
            }, Consumer<Throwable> { e -> handleError(e, "callCreateSikkaMessage1") })
    }

    /**
     * The sender id passed in is not used; the target channel is read from the selected
     * connection.
     */
    private fun sendPubnubMessage(type: String?, channel: String?, senderUserId: String?) {
        // A new configuration is built on every call; nothing is cached between messages.
        val pnConfiguration = PNConfiguration()
        pnConfiguration.setSubscribeKey("YOUR_PUBNUB_SUBSCRIBE_KEY")
        pnConfiguration.setPublishKey("YOUR_PUBNUB_PUBLISH_KEY")
        pnConfiguration.setSecretKey("YOUR_PUBNUB_SECRET_KEY")
        pnConfiguration.setCipherKey("YOUR_PUBNUB_CIPHER_KEY")
        RetrofitFactory.pointAtServer(pnConfiguration)

        // Each message gets its own client, which is torn down in the publish callback.
        val pubNub = PubNub(pnConfiguration)
        // The fromId in the payload is the current user's account id, and the channel field comes
        // from the message; the publish target is the selected connection's account id, which
        // matches the message's toId here.
        pubNub.publish()
            .message(getPubnubMessage(type, SharingManager.getSikkaUser()?.accountId ?: "", channel ?: ""))
            .channel(SharingManager.selectedConnection?.accountId)
            .async(object : PNCallback<PNPublishResult>() {
                // The publish result is only printed; a failed publish is not retried and the user
                // is not told. The client is used once, so its threads are released here.
                override fun onResponse(result: PNPublishResult, status: PNStatus) {
                    pubNub.forceDestroy()
                    if (!status.isError) {
                        println("Message was published")
                    } else {
                        println("Could not publish")
                    }
                }
            })
    }

    /**
     * Builds the notice from its three fields. For org.json, putting a null value removes that
     * key, so a null type yields an object with no type field.
     */
    private fun getPubnubMessage(type: String?, senderUserId: String, channel: String): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("type", type)
            jsonObject.put("fromId", senderUserId)
            jsonObject.put("channel", channel)
        } catch (e: JSONException) {
            // After an exception the object is still returned, holding only the fields added
            // before the failure.
            e.printStackTrace()
        }
        return jsonObject
    }
}
