/*
 * Describes an animal patient, adding physical details and record IDs to the fields of PatientV2.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

/**
 * The keys rabies and microchip fill rabiesId and microchipId. Every parameter defaults to "", so
 * absent keys stay empty while an explicit JSON null gives null.
 */
class VetPatientV2(
    @SerializedName("breed") val breed: String? = "",
    @SerializedName("species") val species: String? = "",
    @SerializedName("color") val color: String? = "",
    @SerializedName("weight") val weight: String? = "",
    @SerializedName("weight_type") val weightType: String? = "",
    @SerializedName("height") val height: String? = "",
    @SerializedName("age") val age: String? = "",
    @SerializedName("mixed") val mixed: String? = "",
    @SerializedName("rabies") val rabiesId: String? = "",
    @SerializedName("microchip") val microchipId: String? = "",
    @SerializedName("epet_record_id") val ePetRecordId: String? = "",
) : PatientV2() {

}
