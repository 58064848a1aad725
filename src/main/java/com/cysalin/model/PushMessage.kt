/*
 * Builds a push message whose message field is Base64-encoded JSON. The secondary constructor
 * wraps the recipient id, channel, type and text in a MessageInfo, which in turn builds an Aps
 * block with a badge of 1 and an alert chosen by type. Both Aps constructors read the sender's
 * fullName from SharingManager.sikkaUser when they run. Because every primary parameter has a
 * default, Kotlin generates the no-arg constructor that the this() calls rely on.
 */
package com.cysalin.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.cysalin.manager.SharingManager
import com.cysalin.utils.stringToBase64

data class PushMessage(
        @SerializedName("to_account_id")
        var userId: String? = "",
        @SerializedName("message")
        var message: String? = ""
) {

    // The payload is sent as Base64-encoded JSON of MessageInfo.
    constructor(userId: String, channel: String, type: String, message: String) : this() {
        this.userId = userId
        // The serialized JSON has the keys aps, type, user_id, from_id, channel and message. That
        // string is passed through stringToBase64(true) before being stored.
        this.message = Gson().toJson(MessageInfo(userId, channel, type, message), MessageInfo::class.java).stringToBase64(true)
    }

    inner class MessageInfo(
            @SerializedName("aps")
            var aps: Aps? = null,
            @SerializedName("type")
            var type: String? = null,
            @SerializedName("user_id")
            var userId: String? = "",
            @SerializedName("from_id")
            var from_id: String? = "",
            @SerializedName("channel")
            var channel: String? = "",
            @SerializedName("message")
            var message: String? = ""
    ) {

        constructor(userId: String, channel: String, type: String, message: String) : this() {
            // This uses the two-argument Aps constructor, so for type "notification" the alert is
            // the message text itself.
            this.aps = Aps(type, message)
            this.type = type
            this.userId = userId
            // from_id is given the same value as user_id.
            this.from_id = userId
            this.channel = channel
            this.message = message
        }
    }

    inner class Aps(
            @SerializedName("badge")
            var badge: Int = 0,
            @SerializedName("alert")
            var alert: String? = ""
    ) {
        /**
         * Badge is always 1. A type not listed in the when leaves alert at its default empty
         * string.
         */
        constructor(type: String) : this() {
            val senderName = SharingManager.sikkaUser?.fullName
            this.badge = 1
            when (type) {
                "appointment" -> this.alert = "Login now to check your appointments"
                "text" -> this.alert = "New message from " + senderName
                "image" -> this.alert = senderName + " sent you an image"
                "video" -> this.alert = senderName + " sent you a video"
                "notification" -> this.alert = senderName + " sent you a video"
                "location" -> this.alert = "You have appointment today"
            }
        }

        /**
         * Example: for type "image" with fullName "Ann", the alert is "Ann sent you an image". If
         * sikkaUser is null, senderName is null, and Kotlin string concatenation inserts the text
         * "null".
         */
        constructor(type: String, message: String) : this() {
            val senderName = SharingManager.sikkaUser?.fullName
            this.badge = 1
            when (type) {
                "appointment" -> this.alert = "Login now to check your appointments"
                "text" -> this.alert = "New message from " + senderName
                "image" -> this.alert = senderName + " sent you an image"
                "video" -> this.alert = senderName + " sent you a video"
                "notification" -> this.alert = message
                "location" -> this.alert = "You have appointment today"
            }
        }
    }
}
