/*
 * A titled group of form questions, parsed from JSON.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class Section(
        @SerializedName("title") val title: String?,
        @SerializedName("questions") val questions: List<Question>?
)
