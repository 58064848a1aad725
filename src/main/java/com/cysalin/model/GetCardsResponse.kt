/*
 * A paged list of payment cards. Offset, limit, total count and execution time all arrive as
 * nullable strings, not numbers.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class GetCardsResponse(
        @SerializedName("offset") val offset: String?,
        @SerializedName("limit") val limit: String?,
        @SerializedName("total_count") val totalCount: String?,
        @SerializedName("execution_time") val executionTime: String?,
        @SerializedName("items") val items: List<PaymentCard>?
)
