/*
 * Response model that adds an id, defaulting to empty, to DefaultV3Response's fields.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

class SendVerificationResponse(
    @SerializedName("id")
    val id: String? = ""
): DefaultV3Response()
