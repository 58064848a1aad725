/*
 * Holds an error reply read by Gson, with a nested ErrorResponse.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

/**
 * Both the key and the field are spelled massage.
 */
data class V2Error(
    @SerializedName("status") val status: String?,
    @SerializedName("massage") val massage: String?,
    @SerializedName("error_code") val errorCode: Int?,
    @SerializedName("response") val response: ErrorResponse?
) {

}
