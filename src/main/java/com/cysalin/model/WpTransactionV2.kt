/*
 * Holds one payment transaction's fields under the JSON keys named by SerializedName, and turns
 * itself into an org.json JSONObject by writing it with Gson and parsing that text back.
 */
package com.cysalin.model

import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONException
import org.json.JSONObject

/**
 * Only paymentAccountReferenceNumber has no default and must be passed; every other field starts
 * as an empty string, except the non-null scenario, which defaults to "E-Commerce".
 */
data class WpTransactionV2(
    @SerializedName("ReferenceNumber") var referenceNumber: String? = "",
    @SerializedName("TicketNumber") var ticketNumber: String? = "",
    @SerializedName("PaymentAccountReferenceNumber") var paymentAccountReferenceNumber: String?,
    @SerializedName("PaymentAccountID") var paymentAccountId: String? = "",
    @SerializedName("CardNumberMasked") var cardNumberMasked: String? = "",
    @SerializedName("TransactionProcessingScenario") var transactionProcessingScenario: String = "E-Commerce",
    @SerializedName("TransactionAmount") var transactionAmount: String? = "",
    @SerializedName("TransactionDescription") var transactionDescription: String? = "",
    @SerializedName("TransactionID") var transactionId: String? = "",
    @SerializedName("TransactionStatus") var transactionStatus: String? = "",
    @SerializedName("TransactionStatusCode") var transactionStatusCode: String? = "",
    @SerializedName("TransactionType") var transactionType: String? = "",
    @SerializedName("ResponseCode") var responseCode: String? = "",
    @SerializedName("ApprovedAmount") var approvedAmount: String? = "",
    @SerializedName("ExpressTransactionDate") var expressTransactionDate: String? = "",
    @SerializedName("ExpressTransactionTime") var expressTransactionTime: String? = "",
    @SerializedName("ExpressTransactionTimezone") var expressTransactionTimezone: String? = "",
    @SerializedName("TimeStamp") var timestamp: String? = ""
) {
    /**
     * Gson also writes this instance field, so toJson output carries a "TAG" key.
     */
    val TAG = "WpTransactionV2: "

    fun toJson(): JSONObject? {
        var jsonObject: JSONObject? = null
        // Gson skips null fields by default, so a null ticketNumber leaves no TicketNumber key
        // rather than a JSON null.
        val json = Gson().toJson(this, WpTransactionV2::class.java)
        try {
            jsonObject = JSONObject(json)
        }
        catch (jex: JSONException) {
            // On a parse failure the error is only logged, and the method returns null, which
            // callers must handle.
            Log.e(TAG, "Error converting to JSON: ${jex.message}")
        }
        return jsonObject
    }
}
