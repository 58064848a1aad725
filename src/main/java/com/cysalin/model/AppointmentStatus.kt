/*
 * Holds one appointment's arrival tracking as Gson-mapped fields and turns it into display
 * strings. The latest estimate, arrivalMinutes counted from updatedAt, gives an estimated arrival
 * time. getAlertStatus compares that time with timeScheduled, and getStatusInMinutes compares it
 * with the clock. Both read System.currentTimeMillis themselves, so the same instance yields
 * different text as time passes.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName
import com.cysalin.utils.ONE_MINUTE
import com.cysalin.utils.QUARTER_HOUR
import com.cysalin.utils.convertMinutesToHours

/**
 * Every parameter has a default, so a no-argument constructor exists for Gson and absent JSON keys
 * keep these values; arrivalMinutes of -1 means no estimate.
 */
data class AppointmentStatus(
    @SerializedName("appointment_timestamp")
    var timeScheduled: Long = 0,
    @SerializedName("updated_timestamp")
    var updatedAt: Long = 0,
    @SerializedName("arrival_status")
    var arrivalStatus: String = "",
    @SerializedName("arrival_minutes")
    var arrivalMinutes: Long = -1,
    @SerializedName( "appointment_sr_no")
    var appointmentSrNo: String? = "",
    @SerializedName("location_sharing")
    var locationSharing: Boolean = true
) {

    /**
     * Builds a status from an estimate alone; arrivalStatus stays empty and locationSharing stays
     * true.
     */
    constructor(
        apptSrNo: String, scheduledTimeMillis: Long,
        timestampMillis: Long,
        arrivalCalculatedMinutes: Long
    ) : this() {
        this.appointmentSrNo = apptSrNo
        this.timeScheduled = scheduledTimeMillis
        this.arrivalMinutes = arrivalCalculatedMinutes
        this.updatedAt = timestampMillis
    }

    /**
     * Adds the estimate, scaled by ONE_MINUTE, to updatedAt; with -1 this lands before updatedAt,
     * so callers rule out -1 first.
     */
    fun getEstimatedArrivalTime(): Long {
        return updatedAt + arrivalMinutes * ONE_MINUTE
    }

    fun getAlertStatus(): String {
        var alertStatus = STATUS_NOT_AVAILABLE
        val currentTime = System.currentTimeMillis()
        // Nothing is shown when no estimate exists (-1) or the last update is older than updatedAt
        // plus QUARTER_HOUR.
        if (!(arrivalMinutes == -1L || currentTime > updatedAt + QUARTER_HOUR)) {
            // Any value up to 5, including negatives other than -1, leaves STATUS_NOT_AVAILABLE.
            if (arrivalMinutes <= 5) {
                //if arrival is 5 minutes from now consider as arrived
                //dont show status of alert... this should be updated by arrival status arrived
            } else {
                // Integer division truncates: an estimate 5 minutes 59 seconds past timeScheduled
                // gives 5 and reports nothing, while 10 minutes 50 seconds gives 10 and reports
                // late.
                val minutesDiff = (getEstimatedArrivalTime() - timeScheduled) / ONE_MINUTE
                if (minutesDiff > 5)
                    alertStatus = "will be ${convertMinutesToHours(minutesDiff)} $STATUS_LATE"

            }
        }
        return alertStatus
    }

    /**
     * The arrived branch is tested before freshness, so a stale 0 to 5 minute estimate still reads
     * arrived.
     */
    fun getStatusInMinutes(): String {
        var arrivalStatusText = STATUS_NOT_AVAILABLE
        val currentTime = System.currentTimeMillis()
        // Zero minutes counts as arrived too.
        if (arrivalMinutes >= 0 && arrivalMinutes <= 5) {
            arrivalStatusText =
                STATUS_ARRIVED //if arrival minutes are 5 or below arrival status is updated to arrived
        } else if (!(arrivalMinutes == -1L || currentTime > updatedAt + QUARTER_HOUR)) {
            // Counts from now rather than from timeScheduled; 5 or less, or an already passed
            // estimate, is shown as 6, above the arrived range.
            val minutesRemaining = (getEstimatedArrivalTime() - currentTime) / ONE_MINUTE
            arrivalStatusText =
                " ${convertMinutesToHours(if (minutesRemaining > 5) minutesRemaining else 6)}$STATUS_MIN_AWAY"
        }
        return arrivalStatusText
    }

    companion object {
        const val STATUS_LATE = "late"
        const val STATUS_ARRIVED = "arrived"

        const val STATUS_NOT_AVAILABLE = "not available"

        const val STATUS_MIN_AWAY = "away"

    }

    /**
     * Omits arrivalStatus and locationSharing, so unequal instances can print alike.
     */
    override fun toString(): String {
        return "$appointmentSrNo,$timeScheduled,$updatedAt,$arrivalMinutes"
    }

    /**
     * Compares all six properties, the same set hashCode mixes.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppointmentStatus) return false

        if (timeScheduled != other.timeScheduled) return false
        if (updatedAt != other.updatedAt) return false
        if (arrivalStatus != other.arrivalStatus) return false
        if (arrivalMinutes != other.arrivalMinutes) return false
        if (appointmentSrNo != other.appointmentSrNo) return false
        if (locationSharing != other.locationSharing) return false

        return true
    }

    override fun hashCode(): Int {
        var result = timeScheduled.hashCode()
        result = 31 * result + updatedAt.hashCode()
        result = 31 * result + arrivalStatus.hashCode()
        result = 31 * result + arrivalMinutes.hashCode()
        result = 31 * result + (appointmentSrNo?.hashCode() ?: 0)
        result = 31 * result + (if (locationSharing) 1 else 0)
        return result
    }
}
