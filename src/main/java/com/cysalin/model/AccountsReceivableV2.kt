/*
 * Holds one receivable entry mapped from JSON by Gson: ids, a date and four aging buckets of the
 * amount, all nullable strings defaulting to empty, which getAccountBalance sums into whole
 * dollars.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class AccountsReceivableV2(
    @SerializedName("guarantor_id")
    var guarantorId:String? = "",
    @SerializedName("practice_id")
    var practiceId:String? = "",
    @SerializedName("entry_id")
    var entryId:String? ="",
    @SerializedName("current_date")
    var currentDate:String? = "",
    @SerializedName("amount_less_than_30")
    var amountLessThan30:String? = "",
    @SerializedName("amount_between_30_60")
    var amountBetween30And60:String? = "",
    @SerializedName("amount_between_60_90")
    var amountBetween60And90:String? = "",
    @SerializedName("amount_greater_than_90")
    var amountGreaterThan90:String? = "",
    ){
    /**
     * Math.round takes the Float sum to the nearest whole number, so "10.4" and "20.3" give 30.7
     * and "$31"; a negative total reads as "$-5".
     */
    fun getAccountBalance(): String {
        var accountBalance = 0F
        // A null, empty or non-numeric bucket counts as zero and the others are still added, so
        // "12" and "" gives "$12".
        try {
            accountBalance += amountLessThan30?.toFloatOrNull() ?: 0F
            accountBalance += amountBetween30And60?.toFloatOrNull() ?: 0F
            accountBalance += amountBetween60And90?.toFloatOrNull() ?: 0F
            accountBalance += amountGreaterThan90?.toFloatOrNull() ?: 0F
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "$" + Math.round(accountBalance).toString()
    }
}
