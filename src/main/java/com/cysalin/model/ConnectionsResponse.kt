package com.cysalin.model

import com.google.gson.annotations.SerializedName

// Response containing a list of connections
data class ConnectionsResponse(
    @SerializedName("status") val status: String?,
    @SerializedName("count") val count: Int?,
    @SerializedName("response") val response: List<Connection>?
)
