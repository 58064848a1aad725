/*
 * Holds one card payment as a Gson-mapped record, using the annotated JSON keys and property names
 * for unannotated fields. The secondary constructor fills in ids, amount and description, builds
 * the pipe-joined reference strings, and stamps the creation time. It reads the shared
 * SharingManager.selectedProfile while building, so the reference number depends on the profile
 * selected at that moment.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName
import com.cysalin.manager.SharingManager

/**
 * Every property has a default, which gives a no-argument primary constructor. The secondary
 * constructor delegates to it and then overwrites fields.
 */
data class WpPaymentV2 (
    @SerializedName("request_key")
    var requestKey: String?="",
    var patientId: String?="",
    var guarantorId: String? = "",
    var practiceId: String? = "",
    var providerId: String? = "",

    @SerializedName("ReferenceNumber")
    var referenceNumber: String?="",

    @SerializedName("TicketNumber")
    var ticketNumber: String?="",

    @SerializedName("PaymentAccountReferenceNumber")
    var paymentAccountReferenceNumber: String?="",

    @SerializedName("PaymentAccountID")
    var paymentAccountId: String?="",

    @SerializedName("TransactionProcessingScenario")
    var transactionProcessingScenario: String?="E-Commerce",

    @SerializedName("TransactionAmount")
    var transactionAmount: String?="",

    @SerializedName("TransactionDescription")
    var transactionDescription: String?="",

    @SerializedName("CVV")
    var cvv: String? = "",

    @SerializedName("TransactionID")
    var transactionId: String?="",

    @SerializedName("TransactionStatus")
    var transactionStatus: String?="",

    @SerializedName("TransactionStatusCode")
    var transactionStatusCode: String?="",

    @SerializedName("ApprovedAmount")
    var approvedAmount: String?="",

    var timestamp: Long=0,

    @SerializedName("provider_account_id")
    var providerAccountId: String?="",

    @SerializedName("patient_account_id")
    var patientAccountId: String?="",

    @SerializedName("provider_full_name")
    var providerFullName: String?="",

    @SerializedName("appointment_time")
    var appointmentTime: String?="",

    @SerializedName("patient_first_name")
    var patientFirstName: String?="",

    @SerializedName("is_messaging")
    var isMessaging: String?="",

    @SerializedName("cust_id")
    private var custId: String?=""){



    // Fields not assigned here keep their primary-constructor defaults, mostly empty strings.
    constructor(guarantorId: String?, patientId: String?, practiceId: String?, provId: String, paymentAccountId: String?,
                amount: String?, descr: String?, custId: String?
    ) : this(){
        this.guarantorId = guarantorId
        this.patientId = patientId
        this.practiceId = practiceId
        this.providerId = provId
        this.custId=custId
        this.paymentAccountId = paymentAccountId
        this.transactionAmount=amount
        this.transactionDescription=descr
        // Joins guarantor, patient, practice and customer ids with pipes: "G1", "P2", "PR3" and
        // "C4" give "G1|P2|PR3|C4". A null id appears as the text "null".
        this.paymentAccountReferenceNumber=""+guarantorId+"|"+patientId+"|"+practiceId+"|"+custId

        // Adult patients are referenced by their own id, others by the guarantor's
        val selectedProfile = SharingManager.selectedProfile
        // With the same ids, an adult profile yields "P2|PR3|C4|E-Commerce". A missing or
        // non-adult profile yields "G1|PR3|C4|E-Commerce".
        if(selectedProfile!=null && selectedProfile.isAdultPatient){
            this.referenceNumber=""+patientId+"|"+practiceId+"|"+custId+"|E-Commerce"
        }else{
            this.referenceNumber=""+guarantorId+"|"+practiceId+"|"+custId+"|E-Commerce"
        }


        // Replaces the default 0 with wall-clock milliseconds at construction.
        this.timestamp=System.currentTimeMillis()
        // Provider "V9" and patient "P2" give "V9|P2|Worldpay Mobile Payment".
        this.ticketNumber = provId + "|" + patientId + "|Worldpay Mobile Payment"
    }


}
