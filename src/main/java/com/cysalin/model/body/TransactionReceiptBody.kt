package com.cysalin.model.body

import com.cysalin.model.Practice
import com.google.gson.annotations.SerializedName

/**
 * Request body for emailing a payment receipt. The practice goes whole, under "practice"; the card
 * number is its last four digits.
 */
data class TransactionReceiptBody(
    @SerializedName("request_key") val requestKey: String?,
    @SerializedName("patient_id") val patientId: String?,
    @SerializedName("practice") val practice: Practice?,
    @SerializedName("amount") val amount: String?,
    @SerializedName("transaction_id") val transactionId: String?,
    @SerializedName("card_number") val cardNumber: String?,
    @SerializedName("card_type") val cardType: String?,
    @SerializedName("address1") val address1: String?,
    @SerializedName("city") val city: String?,
    @SerializedName("state") val state: String?,
    @SerializedName("zipcode") val zipcode: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("phone") val phone: String?
)
