/*
 * Holds an appointment reminder as an AwsCard and formats its time by passing the stored UTC time,
 * length, time zone and suffix to getLocalTimeFromUtc.
 */
package com.cysalin.model

import com.cysalin.utils.getLocalTimeFromUtc
import java.util.TimeZone

class AppointmentReminderCard(
    var appointment: String? = CardV3.APPOINTMENT,
    var location: Location? = null,
    var timeUtc: Long = 0L,
    var length: Long = 0L,
    var date: String? = "",
    var cityState: String? = "",
    var providerName: String? = "",
    var userId: String? = "",
    var apptSrNo: String? = "",
    var timeZone: TimeZone? = null,
    var timeZoneSuffix: String? = ""
) :
    AwsCard(appointment) {
    /**
     * Runs the defaults constructor first, so AwsCard receives the default appointment value
     * before each field is overwritten here.
     */
    constructor(
        apptSrNo: String?,
        userId: String?,
        providerName: String?,
        date: String?,
        timeUtc: Long,
        length: Long,
        cityState: String?,
        latitude: Double,
        longitude: Double,
        timeZone: TimeZone,
        timeZoneSuffix: String?
    ) : this() {
        appointment = CardV3.APPOINTMENT
        this.date = date
        this.timeUtc = timeUtc
        this.length = length
        this.cityState = cityState
        // Builds the Location from the two coordinates, with its third argument fixed at 0f.
        location = Location(latitude, longitude, 0f)
        this.providerName = providerName
        this.userId = userId
        this.apptSrNo = apptSrNo
        this.timeZone = timeZone
        this.timeZoneSuffix = timeZoneSuffix
    }

    fun getTimeAsString(): String {
        // timeZone can still be null here when the card came from the defaults constructor and was
        // never assigned one.
        return getLocalTimeFromUtc(timeUtc, length, timeZone, timeZoneSuffix)
    }
}
