/*
 * A Gson-mapped provider with nullable string fields that each default to "".
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class ProviderV2 (
    @SerializedName("practice_id") var practiceId: String? = "",
    @SerializedName("provider_id") var providerId: String? = "",
    @SerializedName("firstname") var firstName: String? = "",
    @SerializedName("lastname") var lastName: String? = "",
) {
    /**
     * Declared in the body, so Gson still fills it, but the data-class equals, hashCode, copy and
     * toString leave it out.
     */
    @SerializedName("phone") var phone: String? = ""
    /**
     * A null name prints as "null".
     */
    fun getFullName(): String? { return "$firstName $lastName" }
    override fun toString(): String = "$practiceId,$providerId,$firstName,$lastName"
}
