package com.cysalin.model

import com.google.gson.annotations.SerializedName

/**
 * Paging values stay strings as sent. Each item is the transaction of the sale.
 */
data class CreateSaleResponse(
    @SerializedName("offset") val offset: String?,
    @SerializedName("limit") val limit: String?,
    @SerializedName("total_count") val totalCount: String?,
    @SerializedName("execution_time") val executionTime: String?,
    @SerializedName("items") val items: List<Transaction>?
)
