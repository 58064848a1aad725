/*
 * One question of a form, as mapped by Gson. answer is typed Any?, so Gson fills it with whatever
 * the JSON holds: a String, a Double for numbers, a List or a Map. answer2 and signature stay
 * strings.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class Question(
        @SerializedName("key") val key: String?,
        @SerializedName("name") val name: String?,
        @SerializedName("name2") val name2: String?,
        @SerializedName("type") val type: String?,
        @SerializedName("choices") val choices: List<String>?,
        @SerializedName("max_length") val maxLength: Int?,
        @SerializedName("bolded") val bolded: String?,
        @SerializedName("answer") var answer: Any?,
        @SerializedName("answer2") var answer2: String?,
        @SerializedName("signature") var signature: String?,
        @SerializedName("placeholder") val placeholder: String?,
        @SerializedName("required") val required: Boolean?
)
