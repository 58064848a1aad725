/*
 * Holds a payment notification with eight nullable string fields, filled by named arguments, from
 * an Android Bundle, or from a string map. Both secondary constructors read the same snake_case
 * keys that @SerializedName uses, so each input shape lines up with the JSON form. toJson turns
 * the object into an org.json JSONObject through a Gson string.
 */
package com.cysalin.model

import android.os.Bundle
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONException
import org.json.JSONObject

data class WpPaymentNotification(
    @SerializedName("guarantor_id")
    var guarantorId: String? = "",
    @SerializedName("office_id")
    var officeId: String? = "",
    @SerializedName("amount")
    var amount: String? = "",
    @SerializedName("patient_id")
    var patientId: String? = "",
    @SerializedName("practice_id")
    var practiceId: String? = "",
    @SerializedName("provider_id")
    var providerId: String? = "",
    @SerializedName("description")
    var description: String? = "",
    @SerializedName("type")
    var type: String? = ""){

    /**
     * Bundle.getString returns null for an absent key, so missing entries become null rather than
     * the "" default.
     */
    constructor(bundle: Bundle) : this() {
        guarantorId = bundle.getString("guarantor_id")
        officeId = bundle.getString("office_id")
        amount = bundle.getString("amount")
        patientId = bundle.getString("patient_id")
        practiceId = bundle.getString("practice_id")
        providerId = bundle.getString("provider_id")
        description = bundle.getString("description")
        type = bundle.getString("type")
    }
    /**
     * A missing key yields null from the map lookup, which replaces the "" default just like an
     * explicit null value.
     */
    constructor(data: Map<String,String?>) : this() {
        guarantorId = data["guarantor_id"]
        officeId = data["office_id"]
        amount = data["amount"]
        patientId = data["patient_id"]
        practiceId = data["practice_id"]
        providerId = data["provider_id"]
        description = data["description"]
        type = data["type"]
    }
    override fun toString(): String {
        return "WPPaymentNotification{" +
                "guarantor_id = '" + guarantorId + '\'' +
                ",office_id = '" + officeId + '\'' +
                ",amount = '" + amount + '\'' +
                ",patient_id = '" + patientId + '\'' +
                ",practice_id = '" + practiceId + '\'' +
                ",provider_id = '" + providerId + '\'' +
                ",description = '" + description + '\'' +
                ",type = '" + type + '\'' +
                "}"
    }
    fun toJson(): JSONObject? {
        val json = Gson().toJson(this, WpPaymentNotification::class.java)
        var jsonObject: JSONObject? = null
        try {
            jsonObject = JSONObject(json)
        } catch (e: JSONException) {
        }
        return jsonObject
    }

}
