/*
 * Named boolean setting read from JSON, where only name is required.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class Setting(
    @SerializedName("description")
    val description: String?,
    @SerializedName("display_name")
    val displayName: String?,
    @SerializedName("enabled")
    var enabled: Boolean,
    @SerializedName("name")
    val name: String
)
