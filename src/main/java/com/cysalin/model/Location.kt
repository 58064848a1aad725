/*
 * Holds coordinates that Gson maps from "lat" and "long", plus a distance.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class Location (
    @SerializedName("lat")
    val latitude: Double? = 0.0,
    @SerializedName("long")
    val longitude: Double? = 0.0,
    val distance: Float = 0F
)
