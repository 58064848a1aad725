/*
 * Holds one appointment as read from JSON by Gson and orders appointments by start time. Both
 * compare and compareTo use startTimestamp ascending, so the class works with sorted() and as an
 * explicit comparator. Its extra payload stays a base64 string until getJsonData parses it into a
 * JSONObject.
 */
package com.cysalin.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.cysalin.utils.base64ToString
import org.json.JSONException
import org.json.JSONObject

data class AppointmentV3(
    @SerializedName("account_id") var accountId: String? = "",
    @SerializedName("created_at") var createdAt: Long = 0,
    @SerializedName("start_timestamp") var startTimestamp: Long = 0,
    @SerializedName("provider_id") var providerId: String? = "",
    @SerializedName("duration") var duration: Int = 0,
    @SerializedName("type") var type: String? = "",
    @SerializedName("base64_json_data") var base64JsonData: String? = "",

) : Comparator<AppointmentV3>, Comparable<AppointmentV3>
{
    /**
     * Passes 0 as startTimestamp, so an appointment built this way sorts before any with a
     * positive start time.
     */
    constructor(
        accountId: String, createdAt: Long, providerId: String,
        duration: Int, type: String, base64JsonData: String
    ) : this(
        accountId, createdAt, 0, providerId,
         duration, type, base64JsonData
    )


    override fun compare(lhs: AppointmentV3, rhs: AppointmentV3): Int {
        // Ascending order: start times 100 and 200 give a negative result, so 100 comes first.
        return lhs.startTimestamp.compareTo(rhs.startTimestamp)
    }

    override fun compareTo(cysaLinAppointment: AppointmentV3): Int {
        return startTimestamp.compareTo(cysaLinAppointment.startTimestamp)
    }



    /**
     * Returns null when the decoded text is not valid JSON; only JSONException is caught here.
     */
    fun getJsonData(): JSONObject?{
        var jsonData: JSONObject? = null
        try {
             jsonData = JSONObject(base64ToString(base64JsonData, true))
         } catch (e: JSONException) {
             e.printStackTrace()
         }
        return  jsonData

    }

    companion object{
        fun fromJson(jsonString: String): AppointmentV3{
            return  Gson().fromJson(jsonString, AppointmentV3::class.java)
        }
    }
}
