/*
 * Holds an error body from an HTTP API, including payment provider codes and messages, as read by
 * Gson from snake_case keys. Every field is a nullable String, so an absent key arrives as null.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class ErrorResponse(
        @SerializedName("http_code") val httpCode: String?,
        @SerializedName("http_code_desc") val httpCodeDesc: String?,
        @SerializedName("error_code") val errorCode: String?,
        @SerializedName("payment_provider_response_code") val paymentProviderResponseCode: String?,
        @SerializedName("payment_provider_message") val paymentProviderMessage: String?,
        @SerializedName("short_message") val shortMessage: String?,
        @SerializedName("long_message") val longMessage: String?,
        @SerializedName("more_information") val moreInformation: String?
)
