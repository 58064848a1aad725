/*
 * Adds an optional payment receipt card, read from the "card" key, to the inherited response.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

class PaymentResponse : DefaultV3Response() {

    @SerializedName("card")
    var wpPaymentReceiptCard: WpPaymentReceiptCard? = null

}
