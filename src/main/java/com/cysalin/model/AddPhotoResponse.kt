/*
 * Pairs a status string with the Photo read from the "response" key.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class AddPhotoResponse (
    @SerializedName("status") val status        : String?,
    @SerializedName("response") val photo      : Photo?
)
