/*
 * Holds a time zone's offsets, ID and name, and converts them to and from JSON through Gson.
 * toJson serializes the object with Gson and reparses the string into a JSONObject. fromJson
 * builds an instance from a JSON string.
 */
package com.cysalin.model

import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.json.JSONException
import org.json.JSONObject

class TimeZoneOutput {
    @SerializedName("dstOffset")
    var dstOffset: Long = 0

    @SerializedName("rawOffset")
    var rawOffset: Long = 0

    @SerializedName("timeZoneId")
    var timeZoneId: String? = null

    @SerializedName("timeZoneName")
    @Expose
    var timeZoneName: String? = null

    fun toJson(): JSONObject? {
        val gson = Gson()
        val jsonString = gson.toJson(this, TimeZoneOutput::class.java)
        // Stays null and is returned as null when reparsing fails, after the error is logged.
        var jsonObject: JSONObject? = null
        try {
            jsonObject = JSONObject(jsonString)
        } catch (e: JSONException) {
            Log.e(TAG, "Error converting to JSON: " + e.message)
        }
        return jsonObject
    }

    companion object {
        private val TAG = TimeZoneOutput::class.java.name

        fun fromJson(jsonString: String?): TimeZoneOutput {
            val gson = Gson()
            return gson.fromJson(jsonString, TimeZoneOutput::class.java)
        }
    }
}
