/*
 * A titled form with its sections, read by Gson; open defaults to false.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class Form(
        @SerializedName("title") val title: String?,
        @SerializedName("sections") val sections: List<Section>?,
        var open: Boolean = false)
