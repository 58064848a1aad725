/*
 * Models a paged JSON envelope that Gson fills: offset, limit, total_count and execution_time
 * arrive as strings, alongside the list of PaymentRequestItem entries.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

data class PaymentRequest(
        @SerializedName("offset")
        val offset: String,
        @SerializedName("limit")
        val limit: String,
        @SerializedName("total_count")
        val totalCount: String,
        @SerializedName("execution_time")
        val executionTime: String,
        @SerializedName("items")
        val items: ArrayList<PaymentRequestItem>)
