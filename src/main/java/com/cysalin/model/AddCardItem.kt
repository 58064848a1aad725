/*
 * Holds one saved-card record as Gson reads it from JSON, with each snake_case key bound to a
 * camelCase property by @SerializedName.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is a nullable String, including the expiry, the default flag and the IDs, so a key
 * missing from the JSON leaves its property null.
 */
data class AddCardItem(
    @SerializedName("guarantor_id") val guarantorId: String?,
    @SerializedName("patient_id") val patientId: String?,
    @SerializedName("provider_id") val providerId: String?,
    @SerializedName("practice_id") val practiceId: String?,
    @SerializedName("expiration_month") val expirationMonth: String?,
    @SerializedName("expiration_year") val expirationYear: String?,
    @SerializedName("transaction_id") val transactionId: String?,
    @SerializedName("is_default") val isDefault: String?,
    @SerializedName("cust_id") val custId: String?,
    @SerializedName("card_logo") val cardLogo: String?,
    @SerializedName("card_number_masked") val cardNumberMasked: String?,
    @SerializedName("transaction_type") val transactionType: String?,
    @SerializedName("transaction_status") val transactionStatus: String?,
    @SerializedName("billing_id") val billingId: String?
)
