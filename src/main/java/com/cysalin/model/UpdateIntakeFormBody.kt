/*
 * Pairs one Form, sent under the JSON key data, with patient and account identifiers.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class UpdateIntakeFormBody(
    @SerializedName("data")
    val form: Form?,
    @SerializedName("patient_id")
    val patientId: String?,
    @SerializedName("account_id")
    val accountId: String?
)
