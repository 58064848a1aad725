package com.cysalin.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A saved card of the non-Worldpay payment provider, as the card list returns it. Every field is a
 * nullable String with a default, which gives Gson a no-argument constructor; flags such as
 * isDefault and isActive are "true"/"false" text.
 */
data class PaymentCard(
    @SerializedName("billing_id") var billingId: String? = null,
    @SerializedName("is_default") var isDefault: String? = null,
    @SerializedName("is_active") var isActive: String? = null,
    @SerializedName("card_number_masked") var cardNumberMasked: String? = null,
    @SerializedName("card_logo") var cardLogo: String? = null,
    @SerializedName("expiration_month") var expirationMonth: String? = null,
    @SerializedName("expiration_year") var expirationYear: String? = null,
    @SerializedName("name") var name: String? = null,
    @SerializedName("zipcode") var zipcode: String? = null,
    @SerializedName("address1") var address1: String? = null,
    @SerializedName("city") var city: String? = null,
    @SerializedName("state") var state: String? = null,
    @SerializedName("email") var email: String? = null,
    @SerializedName("phone") var phone: String? = null,
    @SerializedName("patient_id") var patientId: String? = null,
    @SerializedName("guarantor_id") var guarantorId: String? = null,
    @SerializedName("practice_id") var practiceId: String? = null,
    @SerializedName("cust_id") var custId: String? = null,
    @SerializedName("provider_id") var providerId: String? = null,
) : Parcelable {

    // A card just added: the server's item gives the ids and masked number, the submitted body the
    // billing details. An id the item leaves out is taken from the body.
    constructor(card: AddCardBody, item: AddCardItem) : this() {
        // These four come only from the item. isActive is not set and stays null.
        billingId = item.billingId
        isDefault = item.isDefault
        cardNumberMasked = item.cardNumberMasked
        cardLogo = item.cardLogo
        // The item's value wins. With a null item month and a body month of "09", the card gets
        // "09".
        expirationMonth = item.expirationMonth ?: card.expirationMonth
        expirationYear = item.expirationYear ?: card.expirationYear
        // Billing details come only from the submitted body.
        name = card.name
        zipcode = card.zipcode
        address1 = card.address1
        city = card.city
        state = card.state
        email = card.email
        phone = card.phone
        patientId = item.patientId ?: card.patientId
        guarantorId = item.guarantorId ?: card.guarantorId
        practiceId = item.practiceId ?: card.practiceId
        custId = item.custId ?: card.custId
        // providerId has no fallback to the body.
        providerId = item.providerId
    }

    // Reads the 19 strings in the order writeToParcel writes them.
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
        parcel.readString()
    )

    // Asks the server to make this card the default; a missing value is sent as "".
    fun asUpdateDefaultCardBody(requestKey: String?): UpdateDefaultCardBody {
        // Arguments follow UpdateDefaultCardBody's parameter order. A null zipcode, for example,
        // is sent as "".
        return UpdateDefaultCardBody(
            requestKey ?: "",
            patientId ?: "",
            guarantorId ?: "",
            practiceId ?: "",
            custId ?: "",
            providerId ?: "",
            name ?: "",
            zipcode ?: "",
            billingId ?: "",
            "true"
        )
    }

    /**
     * The order must match the primary constructor's parameters, because the Parcel constructor
     * passes what it reads to them by position. A new field goes in at the same place in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(billingId)
        parcel.writeString(isDefault)
        parcel.writeString(isActive)
        parcel.writeString(cardNumberMasked)
        parcel.writeString(cardLogo)
        parcel.writeString(expirationMonth)
        parcel.writeString(expirationYear)
        parcel.writeString(name)
        parcel.writeString(zipcode)
        parcel.writeString(address1)
        parcel.writeString(city)
        parcel.writeString(state)
        parcel.writeString(email)
        parcel.writeString(phone)
        parcel.writeString(patientId)
        parcel.writeString(guarantorId)
        parcel.writeString(practiceId)
        parcel.writeString(custId)
        parcel.writeString(providerId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so it compiles to the static field Android reads when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<PaymentCard> {
        override fun createFromParcel(parcel: Parcel): PaymentCard {
            return PaymentCard(parcel)
        }

        override fun newArray(size: Int): Array<PaymentCard?> {
            return arrayOfNulls(size)
        }
    }
}
