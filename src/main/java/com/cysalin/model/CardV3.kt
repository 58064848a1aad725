/*
 * Models a Gson-mapped card record whose primary-constructor parameters all have defaults, so an
 * empty instance can be built. Each secondary constructor stamps timestamp with the current epoch
 * milliseconds and fills type, id and visibility.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

import java.util.Calendar

open class CardV3(
    @SerializedName("document_id")
    var id: String? = "",

    @SerializedName("type")
    var type: String? = "",

    @SerializedName("timestamp")
    var timestamp: Long = 0L,

    @SerializedName("user_visibility")
    var userVisibility: List<String> = emptyList()
) {

    companion object {
        val TIMESTAMP: String = "timestamp"
        val TYPE: String = "type"
        val USER_VISIBILITY: String = "user_visibility"
        val TEXT: String = "text"
        val IMAGE: String = "image"
        val VIDEO: String = "video"
        val APPOINTMENT: String = "appointment"
    }

    constructor(cardId: String, type: String, userVisibility: List<String>) : this() {
        this.type = type
        timestamp = System.currentTimeMillis()
        this.userVisibility = userVisibility
        id = cardId
    }

    /**
     * Wraps the single visibilityId in a one-element mutable list, so userVisibility starts with
     * exactly that entry.
     */
    constructor(cardId: String, type: String, visibilityId: String) : this() {
        this.type = type
        timestamp = System.currentTimeMillis()
        userVisibility = arrayListOf(visibilityId)
        id = cardId
    }

    /**
     * Leaves id as an empty string and userVisibility as an empty list, and Calendar supplies the
     * same current epoch milliseconds as the other constructors.
     */
    constructor(type: String) : this() {
        timestamp = Calendar.getInstance().timeInMillis
        this.type = type
        userVisibility = ArrayList()
        id = ""
    }
}
