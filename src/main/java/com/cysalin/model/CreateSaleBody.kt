/*
 * Request body that Gson turns into a sale-creation JSON object, using the snake_case keys named
 * in each SerializedName.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter is a non-null String with no default, so the caller must supply all twelve
 * values, and amounts and ids go out as JSON strings.
 */
data class CreateSaleBody(

	@SerializedName("request_key")
	val requestKey: String,
	@SerializedName("transaction_media")
	val transactionMedia: String,
	@SerializedName("patient_id")
	val patientId: String,
	@SerializedName("guarantor_id")
	val guarantorId: String,
	@SerializedName("practice_id")
	val practiceId: String,
	@SerializedName("cust_id")
	val custId: String,
	@SerializedName("provider_id")
	val providerId: String,
	@SerializedName("name")
	val name: String,
	@SerializedName("zipcode")
	val zipcode: String,
	@SerializedName("transaction_amount")
	val transactionAmount: String,
	@SerializedName("billing_id")
	val billingId: String,
	@SerializedName("from_email")
	val fromEmail: String
)
