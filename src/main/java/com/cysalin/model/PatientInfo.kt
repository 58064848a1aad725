/*
 * Holds one patient record in the shape of a JSON object, with the patient's own details, a
 * guarantor, appointments, primary insurance, balances and contact address. Each property is tied
 * to its JSON key by a Gson @SerializedName annotation, so the Kotlin names can differ from the
 * snake_case keys. Every value, including age, dates and money amounts, is kept as a String, so
 * any arithmetic or date comparison must parse it first.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

/**
 * Being a data class, equality, hashCode and copy cover all 29 properties, so two records that
 * differ in any single field, even the note, are not equal.
 */
data class PatientInfo(
    @SerializedName("patient_id")
    val patientId: String,
    @SerializedName("firstname")
    val firstname: String,
    @SerializedName("lastname")
    val lastname: String,
    @SerializedName("email")
    val email: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("birthdate")
    val birthdate: String,
    @SerializedName("age")
    val age: String,
    @SerializedName("zipcode")
    val zipcode: String,
    @SerializedName("gender")
    val gender: String,
    @SerializedName("last_visit")
    val lastVisit: String,
    @SerializedName("guarantor_id")
    val guarantorId: String,
    @SerializedName("guarantor_firstname")
    val guarantorFirstname: String,
    @SerializedName("guarantor_lastname")
    val guarantorLastname: String,
    @SerializedName("guarantor_birthdate")
    val guarantorBirthdate: String,
    @SerializedName("guarantor_zipcode")
    val guarantorZipcode: String,
    @SerializedName("guarantor_gender")
    val guarantorGender: String,
    @SerializedName("patient_note")
    val patientNote: String,
    @SerializedName("last_appointment")
    val lastAppointment: String,
    @SerializedName("next_appointment")
    val nextAppointment: String,
    @SerializedName("treatment_plan")
    val treatmentPlan: String,
    @SerializedName("primary_insurance_company_id")
    val primaryInsuranceCompanyId: String,
    @SerializedName("primary_insurance_company_name")
    val primaryInsuranceCompanyName: String,
    @SerializedName("primary_insurance_group_plan")
    val primaryInsuranceGroupPlan: String,
    @SerializedName("accounts_receivables_balance")
    val accountsReceivablesBalance: String,
    @SerializedName("remaining_benefit")
    val remainingBenefit: String,
    @SerializedName("address_line1")
    val addressLine1: String,
    @SerializedName("city")
    val city: String,
    @SerializedName("phone")
    val phone: String,
    @SerializedName("state")
    val state: String
)
