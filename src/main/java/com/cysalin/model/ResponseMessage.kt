/*
 * Server status message. It has no default values, so JSON keys that are missing come out null
 * rather than as empty strings.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class ResponseMessage(
    @SerializedName("error_code")
    val errorCode: String?,
    @SerializedName("http_code")
    val httpCode: String?,
    @SerializedName("http_code_desc")
    val httpCodeDesc: String?,
    @SerializedName("long_message")
    val longMessage: String?,
    @SerializedName("more_information")
    val moreInformation: String?,
    @SerializedName("short_message")
    val shortMessage: String?
)
