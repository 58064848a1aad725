/*
 * Request body for adding a payment card: card number, expiry, billing address, contact details
 * and the patient, guarantor and practice ids, each written by Gson under its annotated key.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

/**
 * Each property is a non-null String with no default, so every field, even the recurring-payments
 * flag, must be given as text.
 */
data class AddCardBody(
    @SerializedName("request_key")
    val requestKey: String,
    @SerializedName("patient_id")
    val patientId: String,
    @SerializedName("guarantor_id")
    val guarantorId: String,
    @SerializedName("practice_id")
    val practiceId: String,
    @SerializedName("cust_id")
    val custId: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("zipcode")
    val zipcode: String,
    @SerializedName("is_recurring_payments")
    val isRecurringPayments: String,
    @SerializedName("card_number")
    val cardNumber: String,
    @SerializedName("expiration_month")
    val expirationMonth: String,
    @SerializedName("expiration_year")
    val expirationYear: String,
    @SerializedName("address1")
    val address1: String,
    @SerializedName("address2")
    val address2: String,
    @SerializedName("city")
    val city: String,
    @SerializedName("state")
    val state: String,
    @SerializedName("phone")
    val phone: String,
    @SerializedName("email")
    val email: String
)
