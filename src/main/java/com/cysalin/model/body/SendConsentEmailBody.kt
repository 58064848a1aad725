/*
 * Names the patient account, patient and practice for a consent email, each under a snake_case
 * JSON key.
 */
package com.cysalin.model.body

import com.google.gson.annotations.SerializedName

data class SendConsentEmailBody(
    @SerializedName("patient_account_id") val patientAccountId: String?,
    @SerializedName("patient_name") val patientName: String?,
    @SerializedName("practice_name") val practiceName: String?
)
