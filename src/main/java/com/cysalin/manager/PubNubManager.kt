package com.cysalin.manager

import com.google.gson.annotations.SerializedName

/**
 * Every PubNubMessage field defaults to null, so a key that a payload leaves out reads as null.
 */
object PubNubManager {

    /**
     * A PubNub payload as the publishers write it ("type", "fromId", "channel"). The timestamp is
     * kept as text, the form Message(Bundle) reads back from an intent extra.
     */
    class PubNubMessage(
        @SerializedName("type") var type: String? = null,
        @SerializedName("fromId") var fromId: String? = null,
        @SerializedName("channel") var channel: String? = null,
        @SerializedName("timestamp") var timestamp: String? = null
    )
}
