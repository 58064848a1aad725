package com.cysalin.adapter.holder

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.drivemode.android.typeface.TypefaceHelper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.cysalin.R
import com.cysalin.manager.SharingManager
import com.cysalin.model.AwsCard
import com.cysalin.model.Transaction
import com.cysalin.model.WpPaymentReceiptCard
import com.cysalin.model.WpTransactionV2
import com.cysalin.network.V3Api
import com.cysalin.utils.HTTP_BAD_REQUEST
import com.cysalin.utils.base64ToString
import com.cysalin.utils.getDurationBreakdown

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import retrofit2.HttpException
import retrofit2.Response

/**
 * Receipt card for a completed payment, with a delete action that removes the card from the server
 * and then from local state.
 */
class WPReceiptCardViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    val TAG = "WPReceiptCardViewHolder"
    init {
        TypefaceHelper.getInstance().setTypeface(itemView.findViewById<CardView>(R.id.layoutMain), "fonts/HelveticaNeueLight.ttf")
        TypefaceHelper.getInstance().setTypeface(itemView.findViewById<TextView>(R.id.textReceipt), "fonts/HelveticaNeue.ttf")
        TypefaceHelper.getInstance().setTypeface(itemView.findViewById<TextView>(R.id.textReceiptDate), "fonts/HelveticaNeue.ttf")
        TypefaceHelper.getInstance().setTypeface(itemView.findViewById<TextView>(R.id.textPaymentProvider), "fonts/HelveticaNeue.ttf")
    }

    fun populate(context: Context?, paymentReceiptCard: WpPaymentReceiptCard, buildList: () -> Unit) {
        val messageTime = itemView.findViewById<TextView>(R.id.textCardMessageTime)
        messageTime.text = getDurationBreakdown(paymentReceiptCard.timestamp.toDouble().toLong())
        val textReceiptDate = itemView.findViewById<TextView>(R.id.textReceiptDate)
        // "yyy" still prints the full four-digit year; the date follows the device locale, unlike
        // the relative time above.
        val receiptDateFormat = SimpleDateFormat("MM/dd/yyy", Locale.getDefault())
        textReceiptDate.text = receiptDateFormat.format(Date(paymentReceiptCard.timestamp.toDouble().toLong()))
        // Falls back to an empty name when no practice is selected, so the message reads "You paid
        // $..." without throwing.
        val practiceName = if (SharingManager.selectedPractice != null) SharingManager.selectedPractice?.name else ""
        when (SharingManager.paymentProvider) {
            "worldpay" -> {
                itemView.findViewById<ImageView>(R.id.imageLogo).setImageResource(R.drawable.icon_sikka_logo_blue)
                // The card's data is base64-encoded JSON; its shape depends on the provider, so
                // each branch decodes into a different model.
                val transaction = Gson()
                        .fromJson(base64ToString(paymentReceiptCard.data), WpTransactionV2::class.java)
                val textMessage = itemView.findViewById<TextView>(R.id.textMessage)
                // "$${" prints a literal dollar sign before the amount; a null transaction yields
                // "$null" instead of throwing.
                textMessage.text = "You paid $practiceName $${transaction?.approvedAmount}"
                val textPaymentProvider = itemView.findViewById<TextView>(R.id.textPaymentProvider)
                textPaymentProvider.text = "worldpay"
            }
            else -> {
                itemView.findViewById<ImageView>(R.id.imageLogo).setImageResource(R.drawable.sikka_pay_logo)
                val transaction = Gson()
                        .fromJson(base64ToString(paymentReceiptCard.data), Transaction::class.java)
                val textMessage = itemView.findViewById<TextView>(R.id.textMessage)
                // Unlike the branch above, this dereferences the result directly, so a null parse
                // throws here.
                textMessage.text = "You paid $practiceName $${transaction.authorizedAmount}"
                val textPaymentProvider = itemView.findViewById<TextView>(R.id.textPaymentProvider)
                textPaymentProvider.text = "sphere"
            }
        }
        itemView.findViewById<ImageView>(R.id.imagePDF).setOnClickListener {

        }
        // A new listener is set on every bind, so a recycled holder deletes the card it currently
        // shows.
        itemView.findViewById<ImageView>(R.id.imageDelete).setOnClickListener {
            V3Api.create().deleteCard(SharingManager.unencryptedAuthToken, paymentReceiptCard.cardId, AwsCard.WORLD_PAY_RECEIPT)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(Consumer<Response<JsonObject>> {
                        Log.d(TAG, it.raw().toString())
                        // The local copy is removed only after the server call succeeds; on an
                        // error status or a failure the card stays and the error is only logged.
                        if (it.isSuccessful) {
                            SharingManager.removeCard(paymentReceiptCard.cardId)
                            buildList()
                        }
                    }, Consumer<Throwable> {
                        when (it) {
                            is HttpException -> {
                                // Bad-request errors log the exception message; other HTTP errors
                                // log the response status message.
                                if (it.code() == HTTP_BAD_REQUEST) {
                                    Log.d(TAG, "${it.localizedMessage}")
                                } else {
                                    Log.d(TAG, "${it.response()?.message()}")
                                }
                            }
                            is IOException -> Log.d(TAG, "${it.localizedMessage}")
                            else -> Log.d(TAG, "${it.localizedMessage}")
                        }
                    })
        }

    }


}
