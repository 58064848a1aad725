/*
 * Record of a submitted form, mapped by Gson. The JSON key "data" fills the form property. Every
 * field is nullable, so any key missing from the JSON leaves its property null. Only updatedAt can
 * be reassigned after construction.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class COVIDForm(
    @SerializedName("id")
    val id: String?,
    @SerializedName("data")
    val form: Form?,
    @SerializedName("patient_account_id")
    val patientAccountId: String?,

    @SerializedName("provider_account_id")
    val providerAccountId: String?,

    @SerializedName("created_at")
    val createdAt: Long?,

    @SerializedName("updated_at")
    var updatedAt: Long?,

    @SerializedName("data_type")
    val dataType: String?,

    @SerializedName("master_id")
    val masterId: String?,

    @SerializedName("practice_id")
    val practiceId: String?,

    @SerializedName("guarantor_id")
    val guarantorId: String?
)
