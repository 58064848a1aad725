package com.cysalin.model

import com.google.gson.annotations.SerializedName

/**
 * The status and message every V3 response starts with; open, with a no-argument constructor, so
 * other responses can extend it.
 */
open class DefaultV3Response(
    @SerializedName("status")
    var status: String? = null,
    @SerializedName("message")
    var message: String? = null
)
