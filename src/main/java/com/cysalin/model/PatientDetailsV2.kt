/*
 * Holds a patient's visit, appointment, treatment-plan and balance summary, all as nullable text
 * read from snake_case JSON keys.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

/**
 * All parameters default to "", so Kotlin emits a no-argument constructor. A key absent from the
 * JSON then stays "", while an explicit JSON null yields null.
 */
data class PatientDetailsV2(
    @SerializedName("patient_id") val patientId: String? = "",
    @SerializedName("last_visit") val lastVisit: String? = "",
    @SerializedName("last_appointment") val lastAppointment: String? = "",
    @SerializedName("next_appointment") val nextAppointment: String? = "",
    @SerializedName("treatment_plan") val treatmentPlan: String? = "",
    @SerializedName("accounts_receivables_balance") val accountsReceivablesBalance: String? = "",
    @SerializedName("remaining_benefit") val remainingBenefit: String? = ""
)
