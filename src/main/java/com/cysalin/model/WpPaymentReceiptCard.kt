/*
 * Receipt card that extends AwsCard with four Gson-mapped string fields. One constructor passes
 * "wpReceipt" to the superclass and sets only data. The other forwards accountId and cardType and
 * sets all four fields.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

class WpPaymentReceiptCard : AwsCard {


    @SerializedName("master_id")
    var masterId: String? = ""
    @SerializedName("practice_id")
    var practiceId: String? = ""
    @SerializedName("guarantor_id")
    var guarantorId: String? = ""
    @SerializedName("data")
    var data: String? = ""

    /**
     * masterId, practiceId and guarantorId stay "" here.
     */
    constructor(data: String?): super("wpReceipt") {
        this.data = data
    }

    constructor(data: String?, accountId: String?, cardType: String?, masterId: String?, practiceId: String?, guarantorId: String?): super(accountId, cardType) {
        this.data = data
        this.masterId = masterId
        this.practiceId = practiceId
        this.guarantorId = guarantorId
    }
}
