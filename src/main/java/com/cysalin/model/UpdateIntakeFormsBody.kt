/*
 * Sends a list of Form objects under the data key, with patient and account identifiers.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class UpdateIntakeFormsBody(
    @SerializedName("data")
    val forms: List<Form>?,
    @SerializedName("patient_id")
    val patientId: String?,
    @SerializedName("account_id")
    val accountId: String?
)
