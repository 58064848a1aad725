/*
 * Holds one payment request record, which Gson fills from JSON using the SerializedName keys and
 * which can be handed between Android components as a Parcelable. The Parcel constructor reads the
 * 21 string fields back in exactly the order writeToParcel writes them. The two lists must
 * therefore change together: adding, removing or reordering a field in one shifts every later
 * value into the wrong property. transactionStatus is the only mutable field, so it can be updated
 * after parsing.
 */
package com.cysalin.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PaymentRequestItem(
        @SerializedName("patient_id") val patientId: String?,
        @SerializedName("practice_id") val practiceId: String?,
        @SerializedName("provider_id") val providerId: String?,
        @SerializedName("provider_full_name") val providerName: String?,
        @SerializedName("transaction_amount") val transactionAmount: String?,
        @SerializedName("practice_name") val practiceName: String?,
        @SerializedName("patient_first_name") val patientFirstName: String?,
        @SerializedName("transaction_status") var transactionStatus: String?,
        @SerializedName("note") val note: String?,
        @SerializedName("patient_last_name") val patientLastName: String?,
        @SerializedName("insert_datetime") val insertDatetime: String,
        @SerializedName("update_datetime") val updateDatetime: String?,
        @SerializedName("id") val id: String?,
        @SerializedName("timezone") val timezone: String?,
        @SerializedName("email") val email: String?,
        @SerializedName("from_email") val fromEmail: String?,
        @SerializedName("name") val name: String?,
        @SerializedName("zipcode") val zipcode: String?,
        @SerializedName("card_number_masked") val cardNumberMasked: String?,
        @SerializedName("card_type") val cardType: String?,
        @SerializedName("transaction_id") val transactionId: String?
): Parcelable {
        /**
         * Reads are positional, one readString per constructor parameter. insertDatetime is
         * non-null, so a null read in that slot becomes an empty string instead of breaking the
         * non-null contract.
         */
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
                parcel.readString() ?: "",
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
        ) {
        }

        /**
         * Writes each field in constructor parameter order, which is the order the Parcel
         * constructor expects when reading. flags is not used.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(patientId)
                parcel.writeString(practiceId)
                parcel.writeString(providerId)
                parcel.writeString(providerName)
                parcel.writeString(transactionAmount)
                parcel.writeString(practiceName)
                parcel.writeString(patientFirstName)
                parcel.writeString(transactionStatus)
                parcel.writeString(note)
                parcel.writeString(patientLastName)
                parcel.writeString(insertDatetime)
                parcel.writeString(updateDatetime)
                parcel.writeString(id)
                parcel.writeString(timezone)
                parcel.writeString(email)
                parcel.writeString(fromEmail)
                parcel.writeString(name)
                parcel.writeString(zipcode)
                parcel.writeString(cardNumberMasked)
                parcel.writeString(cardType)
                parcel.writeString(transactionId)

        }

        /**
         * Returns 0 because every field is a plain string and none holds a file descriptor.
         */
        override fun describeContents(): Int {
                return 0
        }

        /**
         * Android looks for a Parcelable's creator under the name CREATOR, so this companion must
         * keep that name for instances to be rebuilt from a Parcel.
         */
        companion object CREATOR : Parcelable.Creator<PaymentRequestItem> {
                override fun createFromParcel(parcel: Parcel): PaymentRequestItem {
                        return PaymentRequestItem(parcel)
                }

                /**
                 * Returns an array of the requested size with every slot null, for the framework
                 * to fill.
                 */
                override fun newArray(size: Int): Array<PaymentRequestItem?> {
                        return arrayOfNulls(size)
                }
        }
}
