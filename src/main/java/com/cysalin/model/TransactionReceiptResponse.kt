/*
 * Holds one page of receipt items read by Gson: offset, limit and total_count describe the page,
 * and items holds each receipt's HTML and email-sent flag.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

class TransactionReceiptResponse {

    /**
     * The paging values come as strings, not numbers.
     */
    @SerializedName("offset")
    var offset: String? = null

    @SerializedName("total_count")
    var totalCount: String? = null

    @SerializedName("limit")
    var limit: String? = null

    @SerializedName("execution_time")
    var executionTime: String? = null


    @SerializedName("items")
    var items: List<Item>? = null

    /**
     * Declared inner, so Kotlin code can create an Item only through a TransactionReceiptResponse
     * instance.
     */
    inner class Item{
        @SerializedName("html")
        var html: String? = null

        @SerializedName("is_email_sent")
        var isEmailSent: String?=null
    }

}
