/*
 * Holds one appointment event, which is mapped to and from JSON through Gson key names and can
 * also be stored as a single comma-separated line. toString writes thirteen fields in a fixed
 * order, and the String constructor reads them back by position, so the two must change together.
 * The other constructors build events in code, and the two short ones set the status to
 * STATUS_NEW. Every field stays mutable after construction.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

class EventModel {
    @SerializedName("arrival_minutes")
    var arrivalMinutes = -1L

    /**
     * This field and practiceId have no SerializedName, so Gson uses the field names themselves as
     * the JSON keys.
     */
    var providerId: String? = ""

    var practiceId: String? = ""

    @SerializedName("time_scheduled")
    var timeScheduled: Long = 0

    @SerializedName("time_estimated")
    var timeEstimated: Long = 0

    @SerializedName("length")
    var length: Long = 0

    @SerializedName("user_id")
    var userId: String? = null

    @SerializedName("status")
    var status: String? = null

    @SerializedName("latitude")
    var latitude: Double = 0.0

    @SerializedName("longitude")
    var longitude: Double = 0.0

    @SerializedName("timestamp")
    var timestamp: Long = 0

    @SerializedName("appointment_sr_no")
    var appointmentSrNo: String? = null

    @SerializedName("practice_address")
    var practiceAddress: String? = null

    constructor(eventTime: Long, timeEstimated: Long, eventLength: Long, userId: String?, status: String?,
                latitude: Double, longitude: Double, timestamp: Long, appointmentSrNo: String?,
                address: String?, arrivalMinutes: Long, practiceId: String?, providerId: String?) {
        this.timeScheduled = eventTime
        this.timeEstimated = timeEstimated
        this.length = eventLength
        this.userId = userId
        this.status = status
        this.latitude = latitude
        this.longitude = longitude
        this.timestamp = timestamp
        this.appointmentSrNo = appointmentSrNo
        this.practiceAddress = address
        this.arrivalMinutes = arrivalMinutes
        this.practiceId = practiceId
        this.providerId = providerId
    }

    /**
     * Only the time, length and owner are set here. timeEstimated and timestamp stay 0, the
     * location stays 0.0, the serial and address stay null, and the practice and provider stay
     * empty strings.
     */
    constructor(eventTime: Long, eventLength: Long, userId: String) {
        this.timeScheduled = eventTime
        this.length = eventLength
        this.status = STATUS_NEW
        this.userId = userId
    }

    constructor(eventTime: Long, eventLength: Long, userId: String?, latitude: Double, longitude: Double, appointmentSrNo: String, address: String) {
        // Only this constructor takes the creation time from the wall clock. The others leave
        // timestamp at 0 or take it as an argument.
        this.timestamp = System.currentTimeMillis()
        this.timeScheduled = eventTime
        this.length = eventLength
        this.status = STATUS_NEW
        this.userId = userId
        this.latitude = latitude
        this.longitude = longitude
        this.appointmentSrNo = appointmentSrNo
        this.practiceAddress = address
    }

    fun setProviderid(providerId: String) {
        this.providerId = providerId
    }

    /**
     * Parses the comma-separated form produced by [toString].
     */
    constructor(event: String) {
        try {
            // Trailing empty pieces are dropped, so a line that ends in commas gives fewer
            // entries. For example, 1000,0,30,u1,new,0.0,0.0,5 gives eight entries: the serial,
            // address, practice and provider stay a single space, and arrivalMinutes stays -1.
            val eventDetails = event.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            timeScheduled = java.lang.Long.parseLong(eventDetails[0])
            timeEstimated = java.lang.Long.parseLong(eventDetails[1])
            length = java.lang.Long.parseLong(eventDetails[2])
            userId = eventDetails[3]
            status = eventDetails[4]
            latitude = java.lang.Double.parseDouble(eventDetails[5])
            longitude = java.lang.Double.parseDouble(eventDetails[6])
            timestamp = java.lang.Long.parseLong(eventDetails[7])
            // The optional tail gets defaults before it is read, so a shorter line still gives
            // every field a value.
            appointmentSrNo = " "
            practiceAddress = " "
            arrivalMinutes = -1
            practiceId = " "
            providerId = " "
            // Each optional field is read in its own try block. A missing index, or for
            // arrivalMinutes a non-numeric value, keeps only that field at its default, and the
            // fields after it are still read.
            try {
                appointmentSrNo = eventDetails[8]

            } catch (e: Exception) {
                e.printStackTrace()

            }

            try {
                practiceAddress = eventDetails[9]

            } catch (e: Exception) {
                e.printStackTrace()

            }

            try {
                arrivalMinutes = java.lang.Long.parseLong(eventDetails[10])

            } catch (e: Exception) {
                e.printStackTrace()

            }
            try {
                practiceId = eventDetails[11]

            } catch (e: Exception) {
                e.printStackTrace()

            }
            try {
                providerId = eventDetails[12]

            } catch (e: Exception) {
                e.printStackTrace()

            }
        } catch (e: Exception) {
            // A failure in the first eight fields ends up here. The fields assigned before it stay
            // set, and the rest keep their declared defaults.
            e.printStackTrace()

        }

    }

    override fun toString(): String {
        // The order must match the indexes read by the String constructor, and a null value is
        // written as the text null.
        return "$timeScheduled,$timeEstimated,$length,$userId,$status,$latitude,$longitude,$timestamp,$appointmentSrNo,$practiceAddress,$arrivalMinutes,$practiceId,$providerId"
    }

    companion object {
        val STATUS_NEW = "new"
        val STATUS_NOTIFIED = "reminder sent"
        val STATUS_LATE = "late"
        val STATUS_ARRIVED = "arrived"
        val STATUS_WAITING = "waiting"
        val STATUS_MISSED = "missed"
        val STATUS_DELETED = "deleted"
        /**
         * With JvmField, Java sees this as a static field, and because it is a var it can be
         * reassigned at runtime.
         */
        @JvmField
        var INVALID_LOCATION = 200.0
    }
}
