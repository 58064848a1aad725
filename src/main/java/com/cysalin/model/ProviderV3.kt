package com.cysalin.model

import com.google.gson.annotations.SerializedName
import com.cysalin.utils.PROVIDER

/**
 * A provider profile built on Person. Its constructor passes the first sixteen parameters through
 * to Person unchanged and adds the PROVIDER constant just before isUser. Only the seven annotated
 * properties are declared here, and as a plain class it gets no generated equals or copy.
 */
class ProviderV3(
    firstName:String?, lastName:String?, displayName:String?, phone:String?, email:String?, id:String?, profileBlobId:String, gender:String?,
    address:String?, city:String?, state:String?, zipCode:String?, country:String?, userId:String?, sikkaId:String?, isUser:Boolean,

    @SerializedName("is_sikka_doctor") var isSikkaDoctor: Boolean,
    @SerializedName("practice_name") var practiceName: String?,
    @SerializedName("medical_licence") var medicalLicense: String?,
    @SerializedName("languages") var languages: List<String>,
    @SerializedName("specialities") var specialties: List<String>,
    @SerializedName("sub_specialities") var subSpecialties: List<String>,
    @SerializedName("location") var location: Location
    ):Person(firstName, lastName, displayName, phone, email, id, profileBlobId, gender, address, city, state, zipCode, country, userId, sikkaId, PROVIDER, isUser)
