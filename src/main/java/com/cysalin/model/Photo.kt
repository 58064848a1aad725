/*
 * Holds a photo's image URL with its account and patient IDs, all three mapped from snake_case
 * JSON keys.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

data class Photo(
	@SerializedName("image_url")
	val imageUrl: String,
	@SerializedName("account_id")
	val accountId: String,
	@SerializedName("patient_id")
	val patientId: String
)
