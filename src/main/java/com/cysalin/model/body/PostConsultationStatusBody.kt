/*
 * Reports a consultation status for a provider account and a patient account, with @SerializedName
 * mapping each camelCase property to its snake_case JSON key; every field may be null.
 */
package com.cysalin.model.body

import com.google.gson.annotations.SerializedName

data class PostConsultationStatusBody(
    @SerializedName("from_id")
    val fromId: String?,

    @SerializedName("provider_account_id")
    val providerAccountId: String?,

    @SerializedName("patient_account_id")
    val patientAccountId: String?,

    @SerializedName("consultation_status")
    val consultationStatus: String?,

    @SerializedName("practice_name")
    val practiceName: String?,

    @SerializedName("patient_id")
    val patientId: String?
)
