/*
 * Holds the request for updating a payment account; Gson writes each field under the JSON key in
 * its annotation.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is a nullable String, even the default flags, and only PaymentAccountID breaks the
 * snake_case key style.
 */
data class UpdateWpPaymentAccountBody(
    @SerializedName("guarantor_id") val guarantorId: String?,
    @SerializedName("is_default") val isDefault: String?,
    @SerializedName("is_update_default") val isUpdateDefault: String?,
    @SerializedName("patient_id") val patientId: String?,
    @SerializedName("PaymentAccountID") val paymentAccountID: String?,
    @SerializedName("practice_id") val practiceId: String?,
    @SerializedName("request_key") val requestKey: String?
) {

}
