/*
 * Holds a card-sale request as 21 nullable strings and makes it Parcelable so it can be put in a
 * Bundle. writeToParcel writes the fields in declaration order, and the Parcel constructor reads
 * them back in that same order. The two lists must stay aligned: adding, removing or reordering a
 * field in one and not the other shifts every later value into the wrong property.
 */
package com.cysalin.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Request body for a one-time sale with a card that is not saved. The property names are the
 * snake_case wire keys (Gson writes the fields as named); the camelCase aliases below are
 * getter-only, have no backing field, and so are not sent.
 */
class CreateSaleByCCBody(
    val address: String?,
    val address2: String?,
    val card_number: String?,
    val city: String?,
    val cust_id: String?,
    val cvv: String?,
    val email: String?,
    val exp_month: String?,
    val exp_year: String?,
    val guarantor_id: String?,
    val name: String?,
    val patient_id: String?,
    val phone: String?,
    val practice_id: String?,
    val provider_id: String?,
    val rcm_auth_token: String?,
    val state: String?,
    val total_payment: String?,
    val payment_method: String?,
    val zip: String?,
    val card_type: String?
) : Parcelable {

    /**
     * Each alias reads its constructor property on every access, so it always returns the value
     * that is sent.
     */
    val cardNumber: String?
        get() = card_number
    val cardType: String?
        get() = card_type
    val address1: String?
        get() = address
    val zipcode: String?
        get() = zip

    // Reads the 21 strings in the order writeToParcel writes them.
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * The flags argument is not used. Every field is written, nulls included, because writeString
     * records a null and readString returns it.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(address)
        parcel.writeString(address2)
        parcel.writeString(card_number)
        parcel.writeString(city)
        parcel.writeString(cust_id)
        parcel.writeString(cvv)
        parcel.writeString(email)
        parcel.writeString(exp_month)
        parcel.writeString(exp_year)
        parcel.writeString(guarantor_id)
        parcel.writeString(name)
        parcel.writeString(patient_id)
        parcel.writeString(phone)
        parcel.writeString(practice_id)
        parcel.writeString(provider_id)
        parcel.writeString(rcm_auth_token)
        parcel.writeString(state)
        parcel.writeString(total_payment)
        parcel.writeString(payment_method)
        parcel.writeString(zip)
        parcel.writeString(card_type)
    }

    /**
     * Returning 0 declares that the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR because the framework looks up a static field of that name to
     * rebuild this type from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<CreateSaleByCCBody> {
        override fun createFromParcel(parcel: Parcel): CreateSaleByCCBody {
            return CreateSaleByCCBody(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null, for use when a Parcel reads
         * typed arrays.
         */
        override fun newArray(size: Int): Array<CreateSaleByCCBody?> {
            return arrayOfNulls(size)
        }
    }
}
