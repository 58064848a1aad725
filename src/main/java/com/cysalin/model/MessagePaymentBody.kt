/*
 * Holds one payment message as JSON data. Gson maps each snake_case key to its camelCase property
 * through the @SerializedName annotation.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is text, including amounts and times, except messageCreatedAt, which is a Long. No
 * property has a default, so Kotlin code must pass all sixteen values to build one.
 */
data class MessagePaymentBody(
    @SerializedName("payment_processor") val paymentProcessor: String,
    @SerializedName("patient_id") val patientId: String,
    @SerializedName("guarantor_id") val guarantorId: String,
    @SerializedName("practice_id") val practiceId: String,
    @SerializedName("cust_id") val custId: String,
    @SerializedName("provider_id") val providerId: String,
    @SerializedName("name") val name: String,
    @SerializedName("zipcode") val zipcode: String,
    @SerializedName("transaction_amount") val transactionAmount: String,
    @SerializedName("billing_id") val billingId: String,
    @SerializedName("provider_account_id") val providerAccountId: String,
    @SerializedName("patient_account_id") val patientAccountId: String,
    @SerializedName("provider_full_name") val providerFullName: String,
    @SerializedName("appointment_time") val appointmentTime: String,
    @SerializedName("master_id") val masterId: String,
    @SerializedName("message_created_at") val messageCreatedAt: Long
)
