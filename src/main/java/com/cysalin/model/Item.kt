/*
 * Gson maps one JSON object onto this data class, renaming mostly PascalCase keys to camelCase
 * properties; all 23 fields are nullable Strings, so nothing is parsed or checked here.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

/**
 * As a data class, equality and hashCode compare all 23 fields, so two records differing only in
 * TimeStamp are unequal.
 */
data class Item(
    @SerializedName("ApiHost") val apiHost: String?,
    @SerializedName("BillingAddress1") val billingAddress1: String?,
    @SerializedName("BillingAddress2") val billingAddress2: String?,
    @SerializedName("BillingCity") val billingCity: String?,
    @SerializedName("BillingEmail") val billingEmail: String?,
    @SerializedName("BillingName") val billingName: String?,
    @SerializedName("BillingPhone") val billingPhone: String?,
    @SerializedName("BillingState") val billingState: String?,
    @SerializedName("BillingZipcode") val billingZipcode: String?,
    @SerializedName("ExpirationMonth") val expirationMonth: String?,
    @SerializedName("ExpirationYear") val expirationYear: String?,
    @SerializedName("ExpressResponseCode") val expressResponseCode: String?,
    @SerializedName("ExpressTransactionDate") val expressTransactionDate: String?,
    @SerializedName("ExpressTransactionTime") val expressTransactionTime: String?,
    @SerializedName("ExpressTransactionTimezone") val expressTransactionTimezone: String?,
    @SerializedName("is_default") val isDefault: String?,
    @SerializedName("PaymentAccountID") val paymentAccountID: String?,
    @SerializedName("PaymentAccountReferenceNumber") val paymentAccountReferenceNumber: String?,
    @SerializedName("PaymentAccountType") val paymentAccountType: String?,
    @SerializedName("PaymentBrand") val paymentBrand: String?,
    @SerializedName("ServicesID") val servicesID: String?,
    @SerializedName("TimeStamp") val timeStamp: String?,
    @SerializedName("TruncatedCardNumber") val truncatedCardNumber: String?
)
