/*
 * Holds one payment account record (card, expiry, billing contact, reference and ticket numbers,
 * amount) as nullable strings that Gson maps to the JSON keys in each SerializedName. The same
 * record can be passed between Android components as a Parcelable: writeToParcel writes the 27
 * properties in declaration order, and the Parcel constructor, reached through CREATOR, reads them
 * back in that same order. A second constructor fills the id fields and derives the reference and
 * ticket values from them.
 */
package com.cysalin.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Every property is a String, including flags and numbers; isDefault defaults to "true",
 * paymentAccountType to "0" and transactionProcessingScenario to "E-Commerce", all others to "".
 * The cardType property is read from and written to the JSON key "PaymentBrand".
 */
data class WpPaymentAccount(
    @SerializedName("request_key") var requestKey: String? ="",
    @SerializedName("patient_id") var patientId: String? ="",
    @SerializedName("guarantor_id") var guarantorId: String? ="",
    @SerializedName("practice_id") var practiceId: String? ="",
    @SerializedName("cust_id") var custId: String? ="",
    @SerializedName("PaymentAccountID") var paymentAccountID: String? ="",
    @SerializedName("PaymentAccountReferenceNumber") var paymentAccountReferenceNumber: String? ="",
    @SerializedName("PaymentAccountType") var paymentAccountType: String? = "0",
    @SerializedName("CardNumber") var cardNumber: String? ="",
    @SerializedName("ExpirationMonth") var expirationMonth: String? ="",
    @SerializedName("ExpirationYear") var expirationYear: String? ="",
    @SerializedName("BillingName") var billingName: String? ="",
    @SerializedName("BillingAddress1") var billingAddress1: String? ="",
    @SerializedName("BillingAddress2") var billingAddress2: String? ="",
    @SerializedName("BillingCity") var billingCity: String? ="",
    @SerializedName("BillingState") var billingState: String? ="",
    @SerializedName("BillingZipcode") var billingZipcode: String? ="",
    @SerializedName("BillingEmail") var billingEmail: String? ="",
    @SerializedName("BillingPhone") var billingPhone: String? ="",
    @SerializedName("is_default") var isDefault: String? = "true",
    @SerializedName("TruncatedCardNumber") var truncatedCardNumber: String? ="",
    @SerializedName("PaymentBrand") var cardType: String? ="",
    @SerializedName("TransactionProcessingScenario") var transactionProcessingScenario: String? = "E-Commerce",
    @SerializedName("ReferenceNumber") var referenceNumber: String? ="",
    @SerializedName("TicketNumber") var ticketNumber: String? ="",
    @SerializedName("TransactionAmount") var transactionAmount: String? ="",
    @SerializedName("CVV") var cvv: String? ="",
):Parcelable{
    // Builds the reference numbers from the ids and stamps the ticket with the current time
    constructor(guarantorId: String?, patientId: String?, practiceId: String?, custId: String?) : this() {
        this.guarantorId = guarantorId
        this.patientId = patientId
        this.practiceId = practiceId
        this.custId = custId
        // Null ids are inserted as the text "null" by the string template; for example ids G1, P2,
        // 3 and C4 give "G1|P2|3|C4".
        this.paymentAccountReferenceNumber = "$guarantorId|$patientId|$practiceId|$custId"
        // The guarantor is left out here; the same ids give "P2|3|C4|E-Commerce", and the suffix
        // equals the default transactionProcessingScenario.
        this.referenceNumber = "$patientId|$practiceId|$custId|E-Commerce"
        // A digit string of epoch milliseconds, so two records built in the same millisecond get
        // the same ticket.
        this.ticketNumber = System.currentTimeMillis().toString()
    }
    // Arguments are positional, so the nth readString fills the nth primary-constructor property.
    // Null strings read back as null, which the nullable properties accept.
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
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    // The write order must match the primary constructor's property order exactly; adding,
    // removing or reordering a property here without the same change in the Parcel constructor
    // shifts every later value into the wrong field.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(requestKey)
        parcel.writeString(patientId)
        parcel.writeString(guarantorId)
        parcel.writeString(practiceId)
        parcel.writeString(custId)
        parcel.writeString(paymentAccountID)
        parcel.writeString(paymentAccountReferenceNumber)
        parcel.writeString(paymentAccountType)
        parcel.writeString(cardNumber)
        parcel.writeString(expirationMonth)
        parcel.writeString(expirationYear)
        parcel.writeString(billingName)
        parcel.writeString(billingAddress1)
        parcel.writeString(billingAddress2)
        parcel.writeString(billingCity)
        parcel.writeString(billingState)
        parcel.writeString(billingZipcode)
        parcel.writeString(billingEmail)
        parcel.writeString(billingPhone)
        parcel.writeString(isDefault)
        parcel.writeString(truncatedCardNumber)
        parcel.writeString(cardType)
        parcel.writeString(transactionProcessingScenario)
        parcel.writeString(referenceNumber)
        parcel.writeString(ticketNumber)
        parcel.writeString(transactionAmount)
        parcel.writeString(cvv)
    }

    // Zero reports that the parcel carries no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Android locates this factory through the static field named CREATOR, so the companion must
    // keep that name.
    companion object CREATOR : Parcelable.Creator<WpPaymentAccount> {
        override fun createFromParcel(parcel: Parcel): WpPaymentAccount {
            return WpPaymentAccount(parcel)
        }

        /**
         * Slots start as null and are filled by the caller.
         */
        override fun newArray(size: Int): Array<WpPaymentAccount?> {
            return arrayOfNulls(size)
        }
    }

}
