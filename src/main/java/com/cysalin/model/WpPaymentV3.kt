/*
 * Holds one payment request message that Gson writes to and reads from JSON, with each field
 * mapped to a snake_case key. The secondary constructor fills the fields and builds pipe-joined
 * reference and ticket values. It picks the reference prefix from whether SharingManager's
 * selected profile is an adult patient. Getters on the reference and ticket fields fill in an
 * empty value the first time it is read, so a read can change the object. toJson turns the object
 * into a JSONObject, and the companion's fromJson parses a string back.
 */
package com.cysalin.model

import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.cysalin.manager.SharingManager
import com.cysalin.utils.isNotNullAndNotEmpty
import org.json.JSONException
import org.json.JSONObject

class WpPaymentV3() {

    @SerializedName("payment_account_id")
    var paymentAccountId: String? = ""

    @SerializedName("transaction_amount")
    var transactionAmount: String? = ""

    @SerializedName("transaction_description")
    var transactionDescription: String? = ""

    @SerializedName("guarantor_id")
    var guarantorId: String? = ""

    @SerializedName("patient_id")
    var patientId: String? = ""

    @SerializedName("practice_id")
    var practiceId: String? = ""

    @SerializedName("provider_id")
    var providerId: String? = ""

    @SerializedName("provider_account_id")
    var providerAccountId: String? = ""

    @SerializedName("patient_account_id")
    var patientAccountId: String? = ""

    @SerializedName("provider_full_name")
    var providerFullName: String? = ""

    @SerializedName("appointment_time")
    var appointmentTime: String? = ""

    @SerializedName("patient_first_name")
    var patientFirstName: String? = ""

    // Falls back to a generated value when unset
    @SerializedName("reference_number")
    var referenceNumber: String? = ""
        get() {
            // When the stored value fails the check, a three-part value is written into the field
            // and kept. For example, guarantorId "G1" and patientId "P2" give "G1|P2|E-Commerce".
            // A null id appears as the text "null" in the template.
            if (!field.isNotNullAndNotEmpty()) {
                field = "$guarantorId|$patientId|E-Commerce"
            }
            return field
        }

    @SerializedName("payment_account_reference_number")
    var paymentAccountReferenceNumber: String? = ""
        get() {
            if (!field.isNotNullAndNotEmpty()) {
                field = "$guarantorId|$patientId|$practiceId"
            }
            return field
        }

    @SerializedName("timestamp")
    var timestamp: Long = 0

    @SerializedName("master_id")
    var masterId: String? = ""

    @SerializedName("ticket_number")
    var ticketNumber: String = ""
        get() {
            if (!field.isNotNullAndNotEmpty()) {
                // Once stored, the ticket number stops changing on later reads. It and timestamp
                // come from two separate clock calls, so they can differ.
                timestamp = System.currentTimeMillis()
                field = System.currentTimeMillis().toString()
            }
            return field
        }

    @SerializedName("cust_id")
    var custId: String? = ""

    @SerializedName("transaction_processing_scenario")
    var transactionProcessingScenario: String? = "E-Commerce"

    @SerializedName("message_created_at")
    var messageCreatedAt: Long = 0

    constructor(
        paymentAccountId: String?,
        transactionAmount: String?,
        transactionDescription: String?,
        guarantorId: String?,
        patientId: String?,
        practiceId: String?,
        providerId: String?,
        providerAccountId: String?,
        patientAccountId: String?,
        providerFullName: String?,
        appointmentTime: String?,
        patientFirstName: String?,
        masterId: String?,
        messageCreatedAt: Long,
        custId: String?
    ) : this() {
        this.paymentAccountId = paymentAccountId
        this.transactionAmount = transactionAmount
        this.transactionDescription = transactionDescription
        this.guarantorId = guarantorId
        this.patientId = patientId
        this.practiceId = practiceId
        this.providerId = providerId
        this.custId = custId
        this.providerAccountId = providerAccountId
        this.patientAccountId = patientAccountId
        this.providerFullName = providerFullName
        this.appointmentTime = appointmentTime
        this.patientFirstName = patientFirstName
        this.messageCreatedAt = messageCreatedAt
        // This four-part value replaces the three-part fallback in the getter. For example, "G1",
        // "P2", "PR3" and "C4" give "G1|P2|PR3|C4".
        this.paymentAccountReferenceNumber = "$guarantorId|$patientId|$practiceId|$custId"
        // An adult patient's reference starts with patientId, for example "P2|PR3|C4|E-Commerce".
        // Otherwise, including when no profile is selected, it starts with guarantorId, for
        // example "G1|PR3|C4|E-Commerce".
        if(SharingManager.selectedProfile?.isAdultPatient() == true) {
            this.referenceNumber = "$patientId|$practiceId|$custId|E-Commerce"
        } else {
            this.referenceNumber = "$guarantorId|$practiceId|$custId|E-Commerce"
        }
        this.timestamp = System.currentTimeMillis()
        // Because this sets a value, the getter's time-based fallback does not apply to objects
        // built here.
        this.ticketNumber = "$providerId|$patientId|Worldpay Mobile Payment"
        this.masterId = masterId
    }

    /**
     * Gson reads the backing fields directly rather than calling the getters. An empty reference
     * or ticket value is therefore serialized as it is, unless a getter was called first. On a
     * JSONException the error is logged and null is returned.
     */
    fun toJson(): JSONObject? {
        val gson = Gson()
        val json = gson.toJson(this, WpPaymentV3::class.java)
        return try {
            JSONObject(json)
        } catch (e: JSONException) {
            Log.e(TAG, "Error converting to JSON: ${e.message}")
            null
        }
    }

    // Companion object for static-like behavior
    companion object {
        val TAG: String = WpPaymentV3::class.java.simpleName

        /**
         * Gson builds the object through the no-argument constructor, so any key missing from the
         * JSON keeps its default. Malformed JSON makes Gson throw.
         */
        fun fromJson(jsonString: String): WpPaymentV3 {
            val gson = Gson()
            return gson.fromJson(jsonString, WpPaymentV3::class.java)
        }
    }
}
