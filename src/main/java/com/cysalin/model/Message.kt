/*
 * Message is a chat message model that moves in four forms: JSON keyed by the SerializedName
 * values through Gson, Android Parcels, notification Bundles and plain string maps. The Parcel
 * constructor and writeToParcel must stay in the same field order. consultationId is neither
 * written nor read there, so a message rebuilt from a Parcel has it as null. The Bundle and Map
 * constructors fill only type, sender, channel and timestamp, and leave every other field at its
 * default.
 */
package com.cysalin.model

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.cysalin.utils.getChannelFromUserIds

import org.json.JSONException
import org.json.JSONObject

open class Message(
    @SerializedName("text")
    var text: String? = "",
    @SerializedName("created_at")
    var timestamp: Long = 0L,
    @SerializedName("channel")
    var channel: String? = "",
    @SerializedName("type")
    var type: String? = "",
    @SerializedName("sub_type")
    var subType: String? = "",
    @SerializedName("from_id")
    var fromId: String? = "",
    @SerializedName("url")
    var url: String? = "",
    @SerializedName("to_id")
    var toId: String? = "",
    @SerializedName("video_url")
    var videoUrl: String? = "",
    @SerializedName("thumbnail_url")
    var thumbnailUrl: String? = "",
    var filePath: String? = "",
    @SerializedName("deleted_by")
    var deletedBy: List<String>? = listOf(),
    @SerializedName("patient_id")
    var patientId: String? = "",
    @SerializedName("practice_id")
    var practiceId: String? = "",
    @SerializedName("master_id")
    var masterId: String? = "",
    @SerializedName("full_name")
    var fullName: String? = "",
    @SerializedName("consultation_id")
    var consultationId: String? = null
) : Parcelable {


    /**
     * Builds an outgoing message stamped with the current time, and takes the channel from both
     * user ids, passed as toId then fromId.
     */
    constructor(fromId: String?, toId: String?, type: String?, text: String?) : this() {
        this.timestamp = System.currentTimeMillis()
        this.fromId = fromId
        this.channel = getChannelFromUserIds(toId, fromId)
        this.toId = toId
        this.text = text
        this.type = type
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; moving one line on only one
     * side would shift every later field into the wrong property.
     */
    constructor(parcel: Parcel) : this() {
        text = parcel.readString()
        timestamp = parcel.readLong()
        channel = parcel.readString()
        type = parcel.readString()
        subType = parcel.readString()
        fromId = parcel.readString()
        url = parcel.readString()
        toId = parcel.readString()
        videoUrl = parcel.readString()
        thumbnailUrl = parcel.readString()
        filePath = parcel.readString()
        deletedBy = parcel.createStringArrayList()
        patientId = parcel.readString()
        practiceId = parcel.readString()
        masterId = parcel.readString()
        fullName = parcel.readString()
    }

    /**
     * The timestamp arrives as a string, so a missing key gives 0L, and a value such as "abc"
     * makes toLong throw, which the catch also turns into 0L.
     */
    constructor(extras: Bundle) : this() {
        type = extras.getString(TYPE)
        fromId = extras.getString(FROM_ID)
        channel = extras.getString(CHANNEL)

        try {
            timestamp = extras.getString(TIMESTAMP)?.toLong() ?: 0L
        } catch (e: Exception) {
            timestamp = 0L
        }
    }

    /**
     * Mirrors the Bundle constructor for a string map, with the same keys and the same 0L fallback
     * for the timestamp.
     */
    constructor(data: Map<String, String>) : this() {
        type = data[TYPE]
        fromId = data[FROM_ID]
        channel = data[CHANNEL]

        try {
            timestamp = data[TIMESTAMP]?.toLong() ?: 0L
        } catch (e: Exception) {
            timestamp = 0L
        }
    }

    /**
     * Returning 0 declares that the Parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
        parcel.writeLong(timestamp)
        parcel.writeString(channel)
        parcel.writeString(type)
        parcel.writeString(subType)
        parcel.writeString(fromId)
        parcel.writeString(url)
        parcel.writeString(toId)
        parcel.writeString(videoUrl)
        parcel.writeString(thumbnailUrl)
        parcel.writeString(filePath)
        // Pairs with createStringArrayList in the Parcel constructor, which reads a written null
        // list back as null.
        parcel.writeStringList(deletedBy)
        parcel.writeString(patientId)
        parcel.writeString(practiceId)
        parcel.writeString(masterId)
        parcel.writeString(fullName)
    }

    /**
     * Gson writes the SerializedName keys and by default skips null fields, and org.json then
     * reparses that string; a JSONException is logged and the method returns null.
     */
    open fun toJson(): JSONObject? {
        var message: JSONObject? = null
        val jsonStr = Gson().toJson(this, Message::class.java)

        try {
            message = JSONObject(jsonStr)
        } catch (e: JSONException) {
            Log.e("Message", "Error converting to JSON : ${e.message}")
        }

        return message
    }

    /**
     * The companion, named CREATOR, is the Parcelable creator that Android looks up, and it also
     * holds the Bundle and map keys.
     */
    companion object CREATOR : Parcelable.Creator<Message> {
        /**
         * The Bundle and Map constructors read TYPE, FROM_ID, CHANNEL and TIMESTAMP as keys, and
         * "timestamp" differs from the Gson key "created_at".
         */
        const val TYPE = "type"
        const val FROM_ID = "from_id"
        const val CHANNEL = "channel"
        const val TIMESTAMP = "timestamp"
        const val TEXT = "text"
        const val IMAGE = "image"
        const val VIDEO = "video"
        const val NOTIFICATION = "notification"
        const val START_CONSULTATION = "start_consultation"
        const val END_CONSULTATION = "end_consultation"

        override fun createFromParcel(parcel: Parcel): Message {
            return Message(parcel)
        }

        override fun newArray(size: Int): Array<Message?> {
            return arrayOfNulls(size)
        }

        /**
         * Gson fills the fields by their SerializedName keys, absent keys keep the constructor
         * defaults, and malformed JSON makes Gson throw.
         */
        fun fromJson(jsonString: String): Message {
            return Gson().fromJson(jsonString, Message::class.java)
        }
    }
}
