/*
 * Models a contact and round-trips it through JSON text. toJson serializes the fields with Gson
 * and wraps the result in an org.json JSONObject. The String constructor parses that text back
 * with Gson and copies each field into this instance. The copy goes through a temporary Person
 * because a constructor cannot replace itself with the object Gson returns.
 */
package com.cysalin.model

import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONException
import org.json.JSONObject

/**
 * A person in the contact lists, such as a provider. type says which kind (PROVIDER for
 * ProviderV3). Gson maps the fields by the SerializedName keys.
 */
open class Person(
    @SerializedName("firstname") var firstName: String?,
    @SerializedName("lastname") var lastName: String?,
    @SerializedName("display_name") var displayName: String?,
    @SerializedName("phone") var phone: String?,
    @SerializedName("email") var email: String?,
    @SerializedName("id") var id: String?,
    @SerializedName("profile_blob_id") var profileBlobId: String?,
    @SerializedName("gender") var gender: String?,
    @SerializedName("address") var address: String?,
    @SerializedName("city") var city: String?,
    @SerializedName("state") var state: String?,
    @SerializedName("zipcode") var zipCode: String?,
    @SerializedName("country") var country: String?,
    @SerializedName("user_id") var userId: String?,
    @SerializedName("sikka_id") var sikkaId: String?,
    @SerializedName("type") var type: String?,
    @SerializedName("is_user") var isUser: Boolean
) {

    /**
     * Rebuilds a person from the text toJson wrote. Text that does not parse, or "", leaves every
     * field empty.
     */
    constructor(jsonString: String) : this(
        null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, false
    ) {
        // Parse failures are caught and logged here, so bad text gives an empty Person rather than
        // an exception from this constructor.
        try {
            Gson().fromJson(jsonString, Person::class.java)?.let {
                firstName = it.firstName
                lastName = it.lastName
                displayName = it.displayName
                phone = it.phone
                email = it.email
                id = it.id
                profileBlobId = it.profileBlobId
                gender = it.gender
                address = it.address
                city = it.city
                state = it.state
                zipCode = it.zipCode
                country = it.country
                userId = it.userId
                sikkaId = it.sikkaId
                type = it.type
                isUser = it.isUser
            }
        } catch (e: Exception) {
            Log.e(Person::class.java.simpleName, "Error reading JSON: ${e.message}")
        }
    }

    fun toJson(): JSONObject? {
        // Passing Person::class.java makes Gson serialize only the fields declared in Person, even
        // when this is a subclass instance.
        val json = Gson().toJson(this, Person::class.java)
        return try {
            JSONObject(json)
        } catch (e: JSONException) {
            Log.e(Person::class.java.simpleName, "Error converting to JSON: ${e.message}")
            null
        }
    }
}
