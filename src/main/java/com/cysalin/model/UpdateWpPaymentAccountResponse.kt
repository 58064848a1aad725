/*
 * Maps a paged reply: a list of Item entries plus limit, offset and total_count, all kept as
 * strings.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class UpdateWpPaymentAccountResponse(
    @SerializedName("execution_time") val executionTime: String?,
    @SerializedName("items") val items: List<Item>?,
    @SerializedName("limit") val limit: String?,
    @SerializedName("offset") val offset: String?,
    @SerializedName("total_count") val totalCount: String?
) {

}
