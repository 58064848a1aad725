/*
 * Holds one appointment's identifying and schedule data as read through Gson, each JSON key bound
 * to a property by SerializedName. The text fields are nullable and default to an empty string,
 * and timeUtc is a Long defaulting to 0. Date, time and length remain unparsed text. Equality and
 * hashing cover all thirteen properties.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a no-argument constructor exists for Gson and keys missing
 * from the JSON keep these defaults.
 */
data class AppointmentV2(

    @SerializedName("patient_id")
    var patientId: String? = "",
    @SerializedName("guarantor_id")
    var guarantorId: String? = "",
    @SerializedName("appointment_sr_no")
    var appointmentSrNo: String? = "",
    @SerializedName("date")
    var date: String? = "",
    @SerializedName("time")
    var time: String? = "",
    @SerializedName("length")
    var length: String? = "",
    @SerializedName("practice_id")
    var practiceId: String? = "",
    @SerializedName("provider_id")
    var providerId: String? = "",
    @SerializedName("type")
    var type: String? = "",
    @SerializedName("description")
    var description: String? = "",
    @SerializedName("patient_name")
    var patientName: String? = "",
    @SerializedName("guarantor_name")
    var guarantorName: String? = "",
    @SerializedName("time_utc")
    var timeUtc: Long = 0

) {

    /**
     * Compares with ==, so two nulls match but null never matches an empty string.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppointmentV2) return false

        if (patientId != other.patientId) return false
        if (guarantorId != other.guarantorId) return false
        if (appointmentSrNo != other.appointmentSrNo) return false
        if (date != other.date) return false
        if (time != other.time) return false
        if (length != other.length) return false
        if (practiceId != other.practiceId) return false
        if (providerId != other.providerId) return false
        if (type != other.type) return false
        if (description != other.description) return false
        if (patientName != other.patientName) return false
        if (guarantorName != other.guarantorName) return false

        return timeUtc == other.timeUtc
    }

    /**
     * Mirrors equals over the same thirteen properties, hashing null as 0; because every property
     * is var, changing one after storing the object in a hash-based set or map changes its hash.
     */
    override fun hashCode(): Int {
        var result = patientId?.hashCode() ?: 0
        result = 31 * result + (guarantorId?.hashCode() ?: 0)
        result = 31 * result + (appointmentSrNo?.hashCode() ?: 0)
        result = 31 * result + (date?.hashCode() ?: 0)
        result = 31 * result + (time?.hashCode() ?: 0)
        result = 31 * result + (length?.hashCode() ?: 0)
        result = 31 * result + (practiceId?.hashCode() ?: 0)
        result = 31 * result + (providerId?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (patientName?.hashCode() ?: 0)
        result = 31 * result + (guarantorName?.hashCode() ?: 0)
        result = 31 * result + timeUtc.hashCode()
        return result
    }
}
