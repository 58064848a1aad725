/*
 * Gson fills this from a reply whose response key holds IntakeForms rather than one form.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so missing keys stay empty text, zero or null.
 */
data class UpdateIntakeFormsResponse (
    @SerializedName("status")
    val status: String? = "",
    @SerializedName("message")
    val message: String? = "",
    @SerializedName("status_code")
    val statusCode: Int? = 0,
    @SerializedName("error_message")
    val errorMessage: String? = "",
    @SerializedName("response")
    val forms: IntakeForms? = null
)
