/*
 * Sign-in response model in which every field is nullable.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class SignInResponse(
    @SerializedName("massage")
    val massage: String?,
    @SerializedName("message")
    val message: SignInResponseMessage?,
    @SerializedName("response")
    val sikkaUser: SikkaUser?,
    @SerializedName("status")
    val status: String?,
    @SerializedName("status_code")
    val statusCode: Int?
)
