/*
 * Holds one transaction record read from JSON by Gson, with each snake_case key mapped to its
 * camelCase property through @SerializedName.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is a nullable String, so amounts, dates and expiration month and year stay as
 * text for callers to parse. A key missing from the JSON leaves its property null. As a data
 * class, its equality, hashCode and copy cover all properties.
 */
data class Transaction(
    @SerializedName("address1") val address1: String?,
    @SerializedName("address2") val address2: String?,
    @SerializedName("authorized_amount") val authorizedAmount: String?,
    @SerializedName("billing_id") val billingId: String?,
    @SerializedName("card_logo") val cardLogo: String?,
    @SerializedName("card_number_masked") val cardNumberMasked: String?,
    @SerializedName("city") val city: String?,
    @SerializedName("cust_id") val custId: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("expiration_month") val expirationMonth: String?,
    @SerializedName("expiration_year") val expirationYear: String?,
    @SerializedName("guarantor_id") val guarantorId: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("patient_id") val patientId: String?,
    @SerializedName("phone") val phone: String?,
    @SerializedName("practice_id") val practiceId: String?,
    @SerializedName("provider_id") val providerId: String?,
    @SerializedName("state") val state: String?,
    @SerializedName("ticket") val ticket: String?,
    @SerializedName("transaction_amount") val transactionAmount: String?,
    @SerializedName("transaction_date") val transactionDate: String?,
    @SerializedName("transaction_id") val transactionId: String?,
    @SerializedName("transaction_status") val transactionStatus: String?,
    @SerializedName("transaction_type") val transactionType: String?,
    @SerializedName("zipcode") val zipcode: String?,
)
