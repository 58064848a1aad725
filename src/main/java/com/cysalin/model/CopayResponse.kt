/*
 * Describes a paged response of copay entries that Gson fills from JSON, with the JSON keys mapped
 * to Kotlin names by SerializedName. Every paging field is a nullable String. Every constructor
 * parameter has a default, so a key missing from the JSON keeps its default, while an explicit
 * JSON null stores null.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class CopayResponse(

	@SerializedName("offset") val offset: String? = "",
	@SerializedName("total_count") val totalCount: String? = "",
	@SerializedName("limit") val limit: String? = "",
	@SerializedName("items") val items: List<Item>? = ArrayList(),
	@SerializedName("execution_time") val executionTime: String? = ""
) {
	/**
	 * Replaces the generated data class toString so the labels use the JSON key names; a null
	 * value prints inside the quotes, as offset = 'null'.
	 */
	override fun toString(): String{
		return "CopayResponse{" +
				"offset = '" + offset + '\''+
				",total_count = '" + totalCount + '\''+
				",limit = '" + limit + '\''+
				",items = '" + items + '\''+
				",execution_time = '" + executionTime + '\''+
				"}"
	}

	/**
	 * Plain class rather than data class, so equality is by reference, and with no defaults a
	 * missing key leaves its field null.
	 */
	class Item(

		@SerializedName("guarantor_id") val guarantorId: String?,
		@SerializedName("amount") val amount: String?,
		@SerializedName("practice_id") val practiceId: String?,
		@SerializedName("provider_id") val providerId: String?,
		@SerializedName("appointment_sr_no") val appointmentSrNo: String?,
		@SerializedName("time") val time: String?,
		@SerializedName("provider_name") val providerName: String?,
		@SerializedName("cust_id") val custId: String?,
		@SerializedName("difference_in_minutes") val differenceInMinutes: String?
	) {
		/**
		 * Called once per entry when the outer toString prints the items list.
		 */
		override fun toString(): String{
			return "Item{" +
					"guarantor_id = '" + guarantorId + '\''+
					",amount = '" + amount + '\''+
					",practice_id = '" + practiceId + '\''+
					",provider_id = '" + providerId + '\''+
					",appointment_sr_no = '" + appointmentSrNo + '\''+
					",time = '" + time + '\''+
					",provider_name = '" + providerName + '\''+
					",cust_id = '" + custId + '\''+
					",difference_in_minutes = '" + differenceInMinutes + '\''+
					"}"
		}
	}
}
