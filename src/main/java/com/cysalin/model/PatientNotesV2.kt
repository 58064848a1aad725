/*
 * Holds one patient note mapped by Gson from snake_case JSON keys; every field is nullable and
 * defaults to an empty string when it is not passed.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class PatientNotesV2 (
    @SerializedName("patient_id")
    val patientId: String? = "",
    @SerializedName("practice_id")
    val practiceId: String? = "",
    @SerializedName("master_id")
    val masterId: String? = "",
    @SerializedName("note_type")
    val noteType: String? = "",
    @SerializedName("note_description")
    val noteDescription: String? = "",
    @SerializedName("loadedtime")
    val loadedTime: String? = "",
    @SerializedName("timezone")
    val timezone: String? = ""
)
