/*
 * Gson target for one JSON record whose "data" array fills forms; every field is nullable since
 * Gson leaves absent keys null.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class IntakeForms (
	@SerializedName("patient_account_id") val patientAccountId : String?,
	@SerializedName("guarantor_id") val guarantorId : String?,
	@SerializedName("created_at") val createdAt : Long?,
	@SerializedName("updated_at") var updatedAt : Long?,
	@SerializedName("master_id") val masterId : String?,
	@SerializedName("data") val forms : List<Form>?,
	@SerializedName("practice_id") val practiceId : String?,
	@SerializedName("provider_account_id") val providerAccountId : String?,
	@SerializedName("id") val id : String?,
	@SerializedName("data_type") val dataType : String?
)
