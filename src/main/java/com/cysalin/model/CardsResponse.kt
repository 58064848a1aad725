/*
 * Holds one Gson-parsed page of PaymentCard items, with offset, limit, total count and execution
 * time arriving as nullable strings rather than numbers.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class CardsResponse(
    @SerializedName("offset") val offset: String?,
    @SerializedName("limit") val limit: String?,
    @SerializedName("total_count") val totalCount: String?,
    @SerializedName("execution_time") val executionTime: String?,

    @SerializedName("items") val items: List<PaymentCard>?
)
