/*
 * Models a patient record whose annotated fields Gson maps from snake_case keys, while the
 * unannotated notes, appointment and balance fields keep their Kotlin names. The display helpers
 * derive gender, full-name and address text. getGenderName and getFullName also write their
 * cleaned values back into gender, firstName and lastName, so calling them changes the object.
 * toJson serializes the whole object with Gson and then parses the result into an org.json
 * JSONObject.
 */
package com.cysalin.model

import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.cysalin.utils.isNotNullAndNotEmpty
import org.json.JSONException
import org.json.JSONObject

open class PatientV2(
    @SerializedName("patient_id")
    val patientId: String? = "",
    @SerializedName("practice_id")
    val practiceId: String? = "",
    @SerializedName("provider_id")
    val providerId: String? = "",
    @SerializedName("firstname")
    var firstName: String? = "",
    @SerializedName("lastname")
    var lastName: String? = "",
    @SerializedName("birthdate")
    val birthDate: String? = "",
    @SerializedName("status")
    val status: String? = "",
    @SerializedName("first_visit")
    var firstVisit: String? = "",
    @SerializedName("last_visit")
    var lastVisit: String? = "",
    @JvmField
    @SerializedName("gender")
    var gender: String? = "",
    @SerializedName("cell")
    val cell: String? = "",
    @SerializedName("address_line1")
    val addressLine1: String? = "",
    @SerializedName("address_line2")
    val addressLine2: String? = "",
    @SerializedName("city")
    val city: String? = "",
    @SerializedName("state")
    val state: String? = "",
    @SerializedName("zipcode")
    val zipcode: String? = "",
    @SerializedName("country")
    val country: String? = "",
    @SerializedName("primary_insurance")
    val primaryInsurance: String? = "",
    @SerializedName("primary_insurance_company_id")
    val primaryInsuranceId: String? = "",

    var notes: List<PatientNotesV2> = ArrayList(),
    var lastAppointment: String? = "",
    var nextAppointment: String? = "",
    var accountsReceivable: String? = "",
    var treatmentPlan: String? = "",
    var remainingBenefit: String? = "") {

    // As a non-static field, this is also included by Gson in toJson output.
    private val TAG = PatientV2::class.java.simpleName

    // Declared in the class body, so it cannot be set through the constructor; it is assigned
    // after construction but is still serialized under "email".
    @SerializedName("email")
    var email: String? = ""

    // Turns null, "none" or "unknown" into "", trims, then maps by first letter: " male " gives
    // "Male", "FEMALE" gives "Female", "other" stays "other".
    fun getGenderName(): String {
        if (gender == null || "none".equals(gender!!.lowercase(), ignoreCase = true) || "unknown".equals(gender!!.lowercase(), ignoreCase = true)){
            gender  = ""
        }

        gender = if (gender == null) "" else gender!!.trim { it <= ' ' }
        if (gender!!.isEmpty()) return gender!!
        return when (gender!!.lowercase()[0]) {
            'm' -> "Male"
            'f' -> "Female"
            else -> gender!!
        }
    }

    // With firstName " Ann " and lastName null, the fields become "Ann" and "", and the final trim
    // drops the joining space, returning "Ann".
    fun getFullName(): String {
        firstName = if (isNotNullAndNotEmpty(firstName)) firstName!!.trim { it <= ' ' } else ""
        lastName = if (isNotNullAndNotEmpty(lastName)) lastName!!.trim { it <= ' ' } else ""
        val fullName = (firstName ?: "") + " " + (lastName ?: "")
        return fullName.trim { it <= ' ' }
    }

    // Joins the non-empty parts with ", " in this order, leaving out country: city "Austin" and
    // zipcode "78701" give "Austin, 78701", and no parts give "N/A".
    fun getAddress(): String {
        var address = ""
        if (isNotNullAndNotEmpty(addressLine1)) address = addressLine1!!
        if (isNotNullAndNotEmpty(addressLine2)) address = address + if (isNotNullAndNotEmpty(address)) ", " + addressLine2 else addressLine2
        if (isNotNullAndNotEmpty(city)) address = address + if (isNotNullAndNotEmpty(address)) ", " + city else city
        if (isNotNullAndNotEmpty(state)) address = address + if (isNotNullAndNotEmpty(address)) ", " + state else state
        if (isNotNullAndNotEmpty(zipcode)) address = address + if (isNotNullAndNotEmpty(address)) ", " + zipcode else zipcode
        if (!isNotNullAndNotEmpty(address)) address = "N/A"
        return address
    }

    // Returns null, after logging, if Gson's output cannot be parsed into a JSONObject.
    fun toJson(): JSONObject? {
        val json: String = Gson().toJson(this, PatientV2::class.java)
        var jsonObject: JSONObject? = null
        try {
            jsonObject = JSONObject(json)
        } catch (je: JSONException) {
            Log.e(TAG, "Error converting to JSON: ${je.message}")
        }
        return jsonObject
    }

    companion object {
        /**
         * Readable everywhere but only assignable inside the companion; the value is meant for
         * comparison with status.
         */
        var STATUS_DECEASED: String = "deceased"
            private set
    }
}
