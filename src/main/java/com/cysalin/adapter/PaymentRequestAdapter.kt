/*
 * Renders a list of payment requests as rows whose text, dates and buttons depend on each
 * request's transaction status: pending, declined or completed. The adapter gives every row the
 * same layout and forwards its showProgress and refresh callbacks to each holder's bind, which
 * does all the work. A pending row can navigate to payment or, after a confirm dialog, send a
 * decline, remove the request from SharingManager.pendingPaymentRequests and email the practice. A
 * completed row can resend its receipt. Network calls run in IO coroutines, and view changes go
 * back to the main thread through runOnUiThread.
 */
package com.cysalin.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.drivemode.android.typeface.TypefaceHelper
import com.google.gson.JsonObject
import com.cysalin.R
import com.cysalin.manager.MixpanelManager
import com.cysalin.manager.SharingManager
import com.cysalin.model.PaymentRequestItem
import com.cysalin.model.SendEmailBody
import com.cysalin.model.body.TransactionReceiptBody
import com.cysalin.network.RetrofitFactory
import com.cysalin.utils.showError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.runOnUiThread
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The adapter itself calls neither callback; it only passes them to each holder, and it reads
 * items only for the count and the lookup by position.
 */
class PaymentRequestAdapter(private val items: List<PaymentRequestItem>, private val showProgress: () -> Unit, private val refresh: () -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // viewType is the layout resource id returned by getItemViewType, so it is inflated
        // directly; attachToRoot is false because RecyclerView attaches the row itself.
        return PaymentRequestHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
    }

    /**
     * The cast holds because onCreateViewHolder only ever builds PaymentRequestHolder.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        (holder as PaymentRequestHolder).bind(items[position], showProgress, refresh)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The layout id doubles as the view type, so every row shares one type and one holder kind.
     */
    override fun getItemViewType(position: Int): Int {
        return R.layout.row_payment_request
    }

    /**
     * The holder keeps no view fields; every view is looked up by id on each bind and in each
     * click handler.
     */
    class PaymentRequestHolder(v: View) : RecyclerView.ViewHolder(v) {

        /**
         * Holders are recycled, so each status branch sets the visibility and text of the shared
         * views again. Status matching is case-insensitive, and a status that matches none of the
         * three branches leaves the views as an earlier bind set them.
         */
        fun bind(paymentRequest: PaymentRequestItem, showProgress: () -> Unit, refresh: () -> Unit) {

            // Sets the regular face across the whole row first, then gives the notes view the
            // light face; the second call must come after the first or the notes would be
            // overwritten.
            TypefaceHelper.getInstance().setTypeface(itemView as RelativeLayout, "fonts/HelveticaNeue.ttf")
            TypefaceHelper.getInstance().setTypeface(itemView.findViewById<TextView>(R.id.notes_text), "fonts/HelveticaNeueLight.ttf")

            val amountText = itemView.findViewById<TextView>(R.id.amount_text)
            amountText.text = "$ ${paymentRequest.transactionAmount}"

            // The format has no time zone set, so server times are read in the device's default
            // zone; a string that does not match the pattern makes parse throw out of bind.
            val serverDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

            if (paymentRequest.transactionStatus.equals("pending", ignoreCase = true)) {
                (itemView.findViewById<RelativeLayout>(R.id.buttons_layout)).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.resend_button).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.request_received_text).text = "Request received on"
                itemView.findViewById<TextView>(R.id.notes_text).text = "${paymentRequest.patientFirstName} ${paymentRequest.patientLastName}; ${paymentRequest.note}"
                val date = serverDateFormat.parse(paymentRequest.insertDatetime)
                if (date != null) {
                    val calendar = Calendar.getInstance()
                    calendar.time = date
                    // move the parsed time back 8 hours before display
                    calendar.add(Calendar.HOUR, -8)
                    // Only the day is shown, so the 8 hour shift changes the text only for times
                    // before 08:00; for example, 03:00 becomes 19:00 on the previous day.
                    val displayDateFormat = SimpleDateFormat("d MMMM yyyy", Locale.getDefault())
                    itemView.findViewById<TextView>(R.id.date_text).text = displayDateFormat.format(calendar.time)
                }
                itemView.findViewById<TextView>(R.id.pay_now_button).visibility = View.VISIBLE
                // Each bind sets a new listener in place of the one from the row's previous bind.
                itemView.findViewById<TextView>(R.id.pay_now_button).setOnClickListener {
                    val bundle = Bundle()
                    // The position at click time is sent, not the bound request, so the
                    // destination receives an index rather than the item.
                    bundle.putInt("index", layoutPosition)
                    itemView.findNavController().navigate(R.id.actionMakePayment, bundle)
                }
                itemView.findViewById<TextView>(R.id.decline_button).setOnClickListener {
                    // Anko's alert takes the message first and the title second; nothing happens
                    // if the row has no context.
                    itemView.context?.run {
                        alert("Are you sure you want to decline this payment request?", "Decline payment request?") {
                            positiveButton("Yes") {
                                // Disabling the button first stops a second decline from starting
                                // while this one runs. Only the two failure paths below turn it
                                // back on.
                                itemView.findViewById<TextView>(R.id.decline_button).isEnabled = false
                                showProgress()
                                CoroutineScope(Dispatchers.IO).launch {
                                    try {
                                        val body = JsonObject()
                                        // The request_key field carries the auth token held in
                                        // SharingManager, and the status is fixed to declined.
                                        body.addProperty("request_key", SharingManager.unencryptedAuthToken)
                                        body.addProperty("transaction_status", "declined")

                                        val response = withContext(Dispatchers.IO) {
                                            // A null request id is sent as an empty path value,
                                            // not skipped.
                                            RetrofitFactory.makeV2Service().updatePaymentRequest(
                                                paymentRequest.id ?: "",
                                                body
                                            ).execute()
                                        }

                                        // The analytics event fires once the call returns, whether
                                        // it succeeded or not. It does not fire if execute threw.
                                        MixpanelManager.mixpanel?.trackMap("Payment Declined", mapOf(
                                            "Amount" to paymentRequest.transactionAmount
                                        ))

                                        if (response.isSuccessful) {
                                            // The shown list changes on the main thread, with its adapter told, so a
                                            // layout before the refresh below finds no row missing.
                                            itemView.context?.run {
                                                runOnUiThread {
                                                    // Removal uses PaymentRequestItem equality, and an
                                                    // item that is not found leaves the list unchanged.
                                                    // If the row is detached, its parent is not a
                                                    // RecyclerView and no notify happens.
                                                    SharingManager.pendingPaymentRequests.remove(paymentRequest)
                                                    (itemView.parent as? RecyclerView)?.adapter?.notifyDataSetChanged()
                                                }
                                            }

                                            // The provider name is lower-cased so that any
                                            // capitalisation of worldpay picks the worldpay
                                            // template.
                                            val paymentProvider = SharingManager.paymentProvider!!.toLowerCase()
                                            val templateAlias = if  (paymentProvider == "worldpay") {
                                                "decline_payment_worldpay"
                                            } else {
                                                "decline_payment"
                                            }

                                            withContext(Dispatchers.IO) {
                                                // The email response is not examined. Only an
                                                // exception from execute reaches the catch below.
                                                RetrofitFactory.makeV3Service().sendEmail(
                                                    SendEmailBody(
                                                        templateAlias,
                                                        paymentRequest.email ?: "",
                                                        "${paymentRequest.patientFirstName} ${paymentRequest.patientLastName}",
                                                        paymentRequest.practiceName ?: "",
                                                        paymentRequest.transactionAmount ?: "",
                                                        paymentRequest.insertDatetime,
                                                        SharingManager.getPhone() ?: "",
                                                        SharingManager.getSikkaUser()?.email ?: "",
                                                        paymentRequest.timezone ?: ""
                                                    )
                                                ).execute()
                                            }

                                            itemView.context?.run {
                                                runOnUiThread {
                                                    // Refresh runs before the thank-you dialog is shown,
                                                    // both on the main thread.
                                                    refresh()
                                                    itemView.context?.alert("Thank you. The practice has been notified.") {
                                                        positiveButton("OK") { }
                                                    }?.show()
                                                }
                                            }
                                        } else {
                                            itemView.context?.run {
                                                runOnUiThread {
                                                    // Turning the button back on lets the user try the
                                                    // decline again.
                                                    itemView.findViewById<TextView>(R.id.decline_button).isEnabled = true
                                                }
                                            }
                                            // The error body is read on the IO thread before
                                            // showError gets it.
                                            showError(itemView.context, "Error declining payment", response.errorBody()?.string(), PaymentRequestAdapter::class.simpleName)
                                        }
                                    } catch (e: Exception) {
                                        itemView.context?.run {
                                            runOnUiThread {
                                                itemView.findViewById<TextView>(R.id.decline_button).isEnabled = true
                                            }
                                        }
                                        // Any exception from building the body through sending the
                                        // email lands here and shows this fixed message instead of
                                        // server text.
                                        showError(itemView.context, "Error declining payment", "An unexpected error occurred while attempting to decline your payment. Please try again later.", PaymentRequestAdapter::class.simpleName)
                                    }
                                }
                            }
                            // Choosing No closes the dialog and sends nothing.
                            negativeButton("No") { }
                        }.show()
                    }
                }
            } else if (paymentRequest.transactionStatus.equals("declined", ignoreCase = true)) {
                (itemView.findViewById<RelativeLayout>(R.id.buttons_layout)).visibility = View.GONE
                // Declined rows hide every action and clear the notes, so a recycled row shows no
                // leftover text from a pending or completed request.
                itemView.findViewById<TextView>(R.id.resend_button).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.request_received_text).text = "Payment declined on"
                itemView.findViewById<TextView>(R.id.notes_text).text = ""
                // Declined and completed rows date from updateDatetime, while pending rows use
                // insertDatetime.
                val date = serverDateFormat.parse(paymentRequest.updateDatetime)
                if (date != null) {
                    val calendar = Calendar.getInstance()
                    calendar.time = date
                    // move the parsed time back 8 hours before display
                    calendar.add(Calendar.HOUR, -8)
                    val displayDateFormat = SimpleDateFormat("d MMMM yyyy", Locale.getDefault())
                    itemView.findViewById<TextView>(R.id.date_text).text = displayDateFormat.format(calendar.time)
                }
            } else if (paymentRequest.transactionStatus.equals("completed", ignoreCase = true)) {
                (itemView.findViewById<RelativeLayout>(R.id.buttons_layout)).visibility = View.GONE
                // Resend is made visible and enabled again on each completed bind, because a click
                // disables it and the row may be recycled.
                itemView.findViewById<TextView>(R.id.resend_button).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.resend_button).isEnabled = true
                itemView.findViewById<TextView>(R.id.request_received_text).text = "Payment made on"
                // The notes line shows the card type and masked number, for example a type and
                // four digits joined by "ending in".
                itemView.findViewById<TextView>(R.id.notes_text).text = "${paymentRequest.cardType} ending in ${paymentRequest.cardNumberMasked}"
                val date = serverDateFormat.parse(paymentRequest.updateDatetime)
                if (date != null) {
                    val calendar = Calendar.getInstance()
                    calendar.time = date
                    // move the parsed time back 8 hours before display
                    calendar.add(Calendar.HOUR, -8)
                    val displayDateFormat = SimpleDateFormat("d MMMM yyyy", Locale.getDefault())
                    itemView.findViewById<TextView>(R.id.date_text).text = displayDateFormat.format(calendar.time)
                }
                // Only completed rows get this listener; the other branches hide the resend
                // button.
                itemView.findViewById<TextView>(R.id.resend_button).setOnClickListener {
                    // The button stays disabled after this click until the row is bound again.
                    itemView.findViewById<TextView>(R.id.resend_button).isEnabled = false
                    showProgress()
                    CoroutineScope(Dispatchers.IO).launch {
                        withContext(Dispatchers.IO) {
                            // The body mixes fields from this row with session values from
                            // SharingManager. A null token, patient id or transaction id becomes
                            // an empty string, and the other values are passed as they are.
                            val newBody: TransactionReceiptBody = TransactionReceiptBody(
                                SharingManager.unencryptedAuthToken ?: "",
                                SharingManager.patientId ?: "",
                                SharingManager.selectedPractice,
                                paymentRequest.transactionAmount,
                                paymentRequest.transactionId ?: "",
                                paymentRequest.cardNumberMasked,
                                paymentRequest.cardType,
                                SharingManager.getAddress(),
                                SharingManager.getCity(),
                                SharingManager.getState(),
                                SharingManager.getZipcode(),
                                SharingManager.getSikkaUser()?.email,
                                "${paymentRequest.patientFirstName} ${paymentRequest.patientLastName}",
                                SharingManager.getPhone())
                            // A network failure gives no response, and is told like a refused send.
                            val response = try {
                                RetrofitFactory.makeV2Service().sendTransactionReceipt(newBody).execute()
                            } catch (e: IOException) {
                                null
                            }
                            // The analytics event is recorded after every attempt, including
                            // failed and network-error ones.
                            MixpanelManager.mixpanel?.trackMap("Resend Receipt", mapOf("Amount" to paymentRequest.transactionAmount))
                            itemView.context?.run {
                                runOnUiThread {
                                    // The row is refreshed before the result dialog appears, so
                                    // both happen on the main thread in that order.
                                    refresh()
                                    // Both a 500 response and a null response from a network
                                    // failure give the retry message; only a successful response
                                    // gives the confirmation.
                                    val message = if (response?.isSuccessful == true) "Receipt resent to your email!" else "Unable to send receipt, please try again."
                                    itemView.context?.alert(message) {
                                        positiveButton("OK") { }
                                    }?.show()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
