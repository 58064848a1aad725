/*
 * Message card that adds a deletion flag, last message, channel and a "type" field, which Gson
 * keeps apart from the base "card_type" field.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

class AwsMessageCard : AwsCard {
    constructor(type: String) : super(type)

    constructor(accountId: String?, cardType: String?) : super(accountId, cardType)

    @SerializedName("deleted")
    var deleted: Boolean? = false

    @SerializedName("last_message")
    var lastMessage: String? = ""

    @SerializedName("channel")
    var channel: String? = ""

    @SerializedName("type")
    var type: String? = ""


}
