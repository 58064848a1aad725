/*
 * Holds one payment transaction as nullable strings, which Gson maps to and from snake_case JSON
 * keys through @SerializedName. Every field defaults to an empty string, so the no-argument
 * constructor gives a blank record. The secondary constructor fills it from parts and builds the
 * note text.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class PaymentDetails(
    @SerializedName("guarantor_id")
    var guarantorId: String? = "",
    @SerializedName("transaction_date")
    var transactionDate: String? = "",
    @SerializedName("note")
    var note: String? = "",
    @SerializedName("transaction_amount")
    var transactionAmount: String? = "",
    @SerializedName("cheque_no")
    var chequeNo: String? = "",
    @SerializedName("bank")
    var bank: String? = "",
    @SerializedName("patient_id")
    var patientId: String? = "",
    @SerializedName("practice_id")
    var practiceId: String? = "",
    @SerializedName("provider_id")
    var providerId: String? = "",
    @SerializedName("is_realtime")
    var isRealtime: String? = "",
    @SerializedName("transaction_entry_date")
    var transactionEntryDate: String? = "",
    @SerializedName("is_from_mobilizer")
    var isFromMobilizer: String? = "",
    @SerializedName("request_key")
    var requestKey: String? = ""
){
    /**
     * Delegates to this() so every default applies first. requestKey stays "" because it is never
     * assigned here. providerName, patientName and transactionId are not stored as fields and only
     * feed the note.
     */
    constructor(guarantorId: String?, transactionDate: String?, transactionAmount: String?, chequeNo: String?,
                bank: String?, patientId: String?, practiceId: String?, providerId: String?, isRealtime: String?,
                transactionEntryDate: String?, isFromMobilizer: String?, providerName: String?, patientName: String?,
                transactionId: String?) : this() {
        this.guarantorId = guarantorId
        this.transactionDate = transactionDate
        // Joins the parts with pipes, for example amount "10.00", provider "P", patient "Q" and id
        // "7" give "<date>|Sale|10.00|P|Q|TransactionID:7". A null part appears as the text
        // "null".
        this.note = "" + transactionDate + "|" + "Sale|" + transactionAmount + "|" + providerName +"|" + patientName +"|" + "TransactionID:" + transactionId
        this.transactionAmount = transactionAmount
        this.chequeNo = chequeNo
        this.bank = bank
        this.patientId = patientId
        this.practiceId = practiceId
        this.providerId = providerId
        this.isRealtime = isRealtime
        this.transactionEntryDate = transactionEntryDate
        this.isFromMobilizer = isFromMobilizer
    }
}
