/*
 * Groups message, invite and payment receipt cards returned together with a status. Each list
 * defaults to null and the status to an empty string.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

class GetV3CardsResponse(
        @SerializedName("status")val status: String? = "",
        @SerializedName("message_cards")val messageCards: List<AwsMessageCard>? = null,
        @SerializedName("invite_cards")val inviteCards: List<AwsInviteCard>? = null,
        @SerializedName("payment_receipt_cards")val paymentReceiptCard: List<WpPaymentReceiptCard>? = null
)
