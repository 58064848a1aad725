/*
 * Wraps a sign-in response's nested message object, which may be absent.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class SignInResponseMessage(
    @SerializedName("message")
    val message: ResponseMessage?
)
