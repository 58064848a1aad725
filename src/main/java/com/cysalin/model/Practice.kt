/*
 * Holds practice and provider records that Gson fills from JSON by the keys in their
 * SerializedName annotations. Practice keeps its related collections as Href values and builds a
 * one-line address from its own string fields.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is a non-null String or Href, so getAddress reads lengths without null checks.
 */
data class Practice (
    @SerializedName("href") val href: String,
    @SerializedName("practice_id") val practiceId: String,
    @SerializedName("name") val name: String,
    @SerializedName("address_line1") val addressLine1: String,
    @SerializedName("address_line2") val addressLine2: String,
    @SerializedName("city") val city: String,
    @SerializedName("state") val state: String,
    @SerializedName("zipcode") val zipcode: String,
    @SerializedName("phone") val phone: String,
    @SerializedName("country") val country: String,
    @SerializedName("email") val email: String,
    @SerializedName("website") val website: String,
    @SerializedName("description") val description: String,
    @SerializedName("providers") val providers: Href,
    @SerializedName("patients") val patients: Href,
    @SerializedName("guarantors") val guarantors: Href,
    @SerializedName("appointments") val appointments: Href,
    @SerializedName("transactions") val transactions: Href,
    @SerializedName("cust_id") val custId: String,

) {
    // Joins the non-empty address parts with ", "; "N/A" when all are empty
    fun getAddress(): String {
        // A separator goes in only once something is already written, so empty parts never leave
        // stray commas. For example, with addressLine1 empty, city "A" and zipcode "Z", the result
        // is "A, Z".
        var address = ""
        if (addressLine1.length > 0) address = "" + addressLine1
        if (addressLine2.length > 0) address += if (address.length > 0) ", " + addressLine2 else addressLine2
        if (city.length > 0) address += if (address.length > 0) ", " + city else city
        if (state.length > 0) address += if (address.length > 0) ", " + state else state
        if (zipcode.length > 0) address += if (address.length > 0) ", " + zipcode else zipcode

        // This is reached when all five parts are empty.
        if (address.isEmpty()) return "N/A"
        return address
    }
}
