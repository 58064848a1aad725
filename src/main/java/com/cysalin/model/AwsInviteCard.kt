/*
 * Invite card that adds a custom message and a sender type to the base card.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

class AwsInviteCard : AwsCard {
    constructor(type: String) : super(type) {}

    @SerializedName("custom_message")
    var customMessage: String? = ""

    @SerializedName("from_type")
    var fromType: String? = ""
}
