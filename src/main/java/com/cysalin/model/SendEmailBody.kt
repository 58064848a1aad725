/*
 * Request body for sending an email, serialized by Gson with snake_case JSON keys. Every field is
 * a required non-null String, including amount and request date, so the caller formats numbers and
 * dates beforehand.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class SendEmailBody(
    @SerializedName("message_template")
    val messageTemplate: String,
    @SerializedName("provider_email")
    val providerEmail: String,
    @SerializedName("patient_name")
    val patientName: String,
    @SerializedName("practice_name")
    val practiceName: String,
    @SerializedName("amount")
    val amount: String,
    @SerializedName("request_date")
    val requestDate: String,
    @SerializedName("patient_cell")
    val patientCell: String,
    @SerializedName("patient_email")
    val patientEmail: String,
    @SerializedName("timezone")
    val timezone: String
)
