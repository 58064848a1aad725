/*
 * Holds one payment record whose nullable string fields Gson maps to the snake_case JSON keys
 * given in @SerializedName. The primary constructor defaults every field to an empty string. The
 * secondary constructor starts from those defaults and fills the fields from sale data. Provider
 * name, patient name and transaction id are not kept as fields. They are only folded into the note
 * text.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class WpPaymentDetailsV2(
    @SerializedName("guarantor_id")
    var guarantorId : String? = "",
    @SerializedName("transaction_date")
    var transactionDate : String? = "",
    @SerializedName("note")
    var note  : String?  = "",
    @SerializedName("amount")
    var amount : String?  = "",
    @SerializedName("cheque_no")
    var chequeNo : String?  = "",
    @SerializedName("bank")
    var bank : String?  = "",
    @SerializedName("procedure_description")
    var procedureDescription : String?  = "",
    @SerializedName("patient_id")
    var patientId : String? = "",
    @SerializedName("practice_id")
    var practiceId : String? = "",
    @SerializedName("provider_id")
    var providerId : String? = "",
    @SerializedName("is_realtime")
    var isRealtime : String? = "",
    @SerializedName("transaction_entry_date")
    var transactionEntryDate : String? = "",
    @SerializedName("is_from_mobilizer")
    var isFromMobilizer: String? = "",
    @SerializedName("request_key")
    var requestKey : String? = "") {

    /**
     * Prints each property under its JSON key as key = 'value', so a null value appears as null;
     * is_from_mobilizer is not part of the output.
     */
    override fun toString(): String {
        return "WpPaymentDetailsV2{" +
                "guarantor_id = '" + guarantorId + '\'' +
                ",transaction_date = '" + transactionDate + '\'' +
                ",note = '" + note + '\'' +
                ",amount = '" + amount + '\'' +
                ",cheque_no = '" + chequeNo + '\'' +
                ",bank = '" + bank + '\'' +
                ",procedure_description = '" + procedureDescription + '\'' +
                ",patient_id = '" + patientId + '\'' +
                ",practice_id = '" + practiceId + '\'' +
                ",provider_id = '" + providerId + '\'' +
                ",is_realtime = '" + isRealtime + '\'' +
                ",transaction_entry_date = '" + transactionEntryDate + '\'' +
                ",request_key = '" + requestKey + '\'' +
                "}"
    }
    /**
     * Delegates to the no-arg primary constructor and then overwrites fields, so requestKey keeps
     * its "" default. String templates render null arguments as the text null. For example,
     * transactionDate "D", amount "10.00", providerName null, patientName "P" and transactionId
     * "7" give the note "D|Sale|10.00|null|P|TransactionID:7".
     */
    constructor(
            guarantorId: String?,
            transactionDate : String?,
            amount : String?,
            chequeNo : String?,
            bank : String?,
            procedureDescription: String?,
            patientId : String?,
            practiceId : String?,
            providerId : String?,
            isRealtime : String?,
            transactionEntryDate : String?,
            isFromMobilizer: String?,
            providerName: String?,
            patientName: String?,
            transactionId: String?) :  this(){
        this.guarantorId = guarantorId
        this.transactionDate = transactionDate
        // Note is built as a pipe-separated sale summary
        this.note = "${transactionDate}|Sale|$amount|$providerName|$patientName|TransactionID:$transactionId"
        this.amount = amount
        this.chequeNo= chequeNo
        this.bank = bank
        this.procedureDescription = procedureDescription
        this.patientId = patientId
        this.practiceId = practiceId
        this.providerId = providerId
        this.isRealtime = isRealtime
        this.transactionEntryDate = transactionEntryDate
        // Stored as passed, so a null argument replaces the "" default.
        this.isFromMobilizer = isFromMobilizer
    }
}
