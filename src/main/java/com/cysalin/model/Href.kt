/*
 * Gson maps a JSON object's "href" string into this one-field holder.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class Href(
    @SerializedName("href") val href: String
)
