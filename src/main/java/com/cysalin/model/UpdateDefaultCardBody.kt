/*
 * Carries ten string values that Gson writes under the snake_case JSON keys in each SerializedName
 * annotation, so renaming a Kotlin property leaves the JSON keys unchanged.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is a non-null String, including isUpdateDefault, so that flag travels as text.
 */
data class UpdateDefaultCardBody(
    @SerializedName("request_key")
    val requestKey: String,
    @SerializedName("patient_id")
    val patientId: String,
    @SerializedName("guarantor_id")
    val guarantorId: String,
    @SerializedName("practice_id")
    val practiceId: String,
    @SerializedName("cust_id")
    val custId: String,
    @SerializedName("provider_id")
    val providerId: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("zipcode")
    val zipcode: String,
    @SerializedName("billing_id")
    val billingId: String,
    @SerializedName("is_update_default")
    val isUpdateDefault: String
)
