/*
 * Holds one patient record that Gson fills from JSON keys via the @SerializedName annotations and
 * that Android can pass between components as a Parcelable. Sending it runs writeToParcel, which
 * flattens every property to a string in declaration order; receiving it runs
 * CREATOR.createFromParcel, which calls the secondary constructor to read those strings back in
 * the same order and hand them positionally to the primary constructor. The fullName, initials and
 * address properties are recomputed from the name and address fields on every access, so they stay
 * in step with the record without being stored or parceled.
 */
package com.cysalin.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Each JSON key is fixed by its annotation, not by the Kotlin property name, so renaming a
 * property keeps the wire format while editing an annotation changes which key is read. Parameter
 * order matters too: the parcel constructor passes its values by position, so a new field must go
 * at the matching place here, in the parcel constructor and in writeToParcel.
 */
data class Patient(
    @SerializedName("href") val href: String,
    @SerializedName("patient_id") val patientId: String,
    @SerializedName("guarantor_id") val guarantorId: String,
    @SerializedName("firstname") val firstname: String,
    @SerializedName("middlename") val middlename: String,
    @SerializedName("lastname") val lastname: String,
    @SerializedName("preferred_name") val preferredName: String,
    @SerializedName("salutation") val salutation: String,
    @SerializedName("birthdate") val birthdate: String,
    @SerializedName("status") val status: String,
    @SerializedName("patient_note") val patientNote: String,
    @SerializedName("medical_note") val medicalNote: String,
    @SerializedName("alert_note") val alertNote: String,
    @SerializedName("other_note") val otherNote: String,
    @SerializedName("gender") val gender: String,
    @SerializedName("address_line1") val addressLine1: String,
    @SerializedName("address_line2") val addressLine2: String,
    @SerializedName("city") val city: String,
    @SerializedName("state") val state: String,
    @SerializedName("zipcode") val zipcode: String,
    @SerializedName("homephone") val homephone: String,
    @SerializedName("workphone") val workphone: String,
    @SerializedName("cell") val cell: String,
    @SerializedName("email") val email: String,
    @SerializedName("employer_id") val employerId: String,
    @SerializedName("employer") val employer: Href,
    @SerializedName("billing_type") val billingType: String,
    @SerializedName("first_visit") val firstVisit: String,
    @SerializedName("last_visit") val lastVisit: String,
    @SerializedName("provider_id") val providerId: String,
    @SerializedName("provider") val provider: Href,
    @SerializedName("practice_id") val practiceId: String,
    @SerializedName("practice") val practice: Href,
    @SerializedName("appointments") val appointments: Href,
    @SerializedName("guarantor") val guarantor: Href,
    @SerializedName("primary_insurance_company_id") val primaryInsuranceCompanyId: String,
    @SerializedName("primary_insurance_company") val primaryInsuranceCompany: Href,
    @SerializedName("secondary_insurance_company_id") val secondaryInsuranceCompanyId: String,
    @SerializedName("secondary_insurance_company") val secondaryInsuranceCompany: Href,
    @SerializedName("primary_relationship") val primaryRelationship: String,
    @SerializedName("country") val country: String,
    @SerializedName("primary_medical_insurance") val primaryMedicalInsurance: String,
    @SerializedName("primary_medical_insurance_id") val primaryMedicalInsuranceId: String,
    @SerializedName("primary_medical_relationship") val primaryMedicalRelationship: String,
    @SerializedName("primary_medical_subscriber_id") val primaryMedicalSubscriberId: String,
    @SerializedName("secondary_medical_insurance") val secondaryMedicalInsurance: String,
    @SerializedName("secondary_medical_insurance_id") val secondaryMedicalInsuranceId: String,
    @SerializedName("secondary_medical_relationship") val secondaryMedicalRelationship: String,
    @SerializedName("secondary_medical_subscriber_id") val secondaryMedicalSubscriberId: String,
    @SerializedName("secondary_relationship") val secondaryRelationship: String,
    @SerializedName("subscriber_id") val subscriberId: String,
    @SerializedName("patient_account_id") val patientAccountId: String,
    @SerializedName("other_referral") val otherReferral: String,
    @SerializedName("patient_referral") val patientReferral: String,
    @SerializedName("referred_out") val referredOut: String,
    @SerializedName("referred_by_provider_id") val referredByProviderId: String,
    @SerializedName("referred_by_patient_id") val referredByPatientId: String,
    @SerializedName("image") val image: String,
    @SerializedName("thumb_image") val thumbImage: String,
    @SerializedName("fee_no") val feeNo: String,
    @SerializedName("guarantor_first_name") val guarantorFirstName: String,
    @SerializedName("guarantor_last_name") val guarantorLastName: String,
    @SerializedName("created_date") val createdDate: String,
    @SerializedName("preferred_contact") val preferredContact: String,
    @SerializedName("hygienist") val hygienist: String,
    @SerializedName("integration_ids") val integrationIds: String,
    @SerializedName("patient_codes") val patientCodes: String,
    @SerializedName("primary_insurance") val primaryInsurance: String,
    @SerializedName("secondary_insurance") val secondaryInsurance: String,
    @SerializedName("other_phone") val otherPhone: String,
    @SerializedName("preferred_communication_method") val preferredCommunicationMethod: String
) : Parcelable {

    // Each readString call consumes the next string that writeToParcel wrote, so this list must
    // mirror that method line for line; swapping two reads silently puts values into the wrong
    // properties rather than failing. A null read becomes "", so a round trip can turn a null
    // field into an empty string. Href properties are rebuilt by wrapping the single string that
    // was written from their href.
    constructor(parcel: android.os.Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        Href(parcel.readString() ?: ""),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        Href(parcel.readString() ?: ""),
        parcel.readString() ?: "",
        Href(parcel.readString() ?: ""),
        Href(parcel.readString() ?: ""),
        Href(parcel.readString() ?: ""),
        parcel.readString() ?: "",
        Href(parcel.readString() ?: ""),
        parcel.readString() ?: "",
        Href(parcel.readString() ?: ""),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    // The getter never reads the stored value, so assigning fullName has no visible effect. The
    // trim handles a missing half: firstname "Ann" with an empty lastname gives "Ann " and then
    // "Ann", and an empty firstname with lastname "Lee" gives "Lee". Both empty yields "", not
    // null.
    var fullName: String = ""
        get() = "$firstname $lastname".trim()

    // The initializer is never used here either. The getter takes the first character of each
    // name, so "Ann" and "Lee" give "AL". When lastname is empty, only the first character of
    // firstname is used, so "Ann" gives "A"; an empty firstname gives nothing for its part.
    var initials: String = ""
        get() = if (lastname.isNotEmpty()) "${firstname.take(1)}${lastname.substring(0, 1)}" else firstname.take(1)

    val address: String
        get() {
            var addr = ""
            if (addressLine1.isNotEmpty()) addr += addressLine1
            // The comma is added only when something already precedes this part, so the result
            // never starts with a separator. With addressLine1 empty, "Apt 4" and city "Reno" give
            // "Apt 4, Reno" rather than ", Apt 4, Reno".
            if (addressLine2.isNotEmpty()) addr += if (addr.isNotEmpty()) ", $addressLine2" else addressLine2
            if (city.isNotEmpty()) addr += if (addr.isNotEmpty()) ", $city" else city
            if (state.isNotEmpty()) addr += if (addr.isNotEmpty()) ", $state" else state
            if (zipcode.isNotEmpty()) addr += if (addr.isNotEmpty()) ", $zipcode" else zipcode
            // When every part is empty, callers get the literal "N/A" instead of an empty string.
            return addr.ifEmpty { "N/A" }
        }

    // Writes one string per property, in the primary constructor's parameter order, which is
    // exactly the order the parcel constructor reads them back. The flags argument is not
    // consulted, so the output is the same in every write context.
    override fun writeToParcel(parcel: android.os.Parcel, flags: Int) {
        with(parcel) {
            writeString(href)
            writeString(patientId)
            writeString(guarantorId)
            writeString(firstname)
            writeString(middlename)
            writeString(lastname)
            writeString(preferredName)
            writeString(salutation)
            writeString(birthdate)
            writeString(status)
            writeString(patientNote)
            writeString(medicalNote)
            writeString(alertNote)
            writeString(otherNote)
            writeString(gender)
            writeString(addressLine1)
            writeString(addressLine2)
            writeString(city)
            writeString(state)
            writeString(zipcode)
            writeString(homephone)
            writeString(workphone)
            writeString(cell)
            writeString(email)
            writeString(employerId)
            // For an Href property only its href string goes into the parcel; the parcel
            // constructor restores it with Href(...) built from that string alone.
            writeString(employer.href)
            writeString(billingType)
            writeString(firstVisit)
            writeString(lastVisit)
            writeString(providerId)
            writeString(provider.href)
            writeString(practiceId)
            writeString(practice.href)
            writeString(appointments.href)
            writeString(guarantor.href)
            writeString(primaryInsuranceCompanyId)
            writeString(primaryInsuranceCompany.href)
            writeString(secondaryInsuranceCompanyId)
            writeString(secondaryInsuranceCompany.href)
            writeString(primaryRelationship)
            writeString(country)
            writeString(primaryMedicalInsurance)
            writeString(primaryMedicalInsuranceId)
            writeString(primaryMedicalRelationship)
            writeString(primaryMedicalSubscriberId)
            writeString(secondaryMedicalInsurance)
            writeString(secondaryMedicalInsuranceId)
            writeString(secondaryMedicalRelationship)
            writeString(secondaryMedicalSubscriberId)
            writeString(secondaryRelationship)
            writeString(subscriberId)
            writeString(patientAccountId)
            writeString(otherReferral)
            writeString(patientReferral)
            writeString(referredOut)
            writeString(referredByProviderId)
            writeString(referredByPatientId)
            writeString(image)
            writeString(thumbImage)
            writeString(feeNo)
            writeString(guarantorFirstName)
            writeString(guarantorLastName)
            writeString(createdDate)
            writeString(preferredContact)
            writeString(hygienist)
            writeString(integrationIds)
            writeString(patientCodes)
            writeString(primaryInsurance)
            writeString(secondaryInsurance)
            writeString(otherPhone)
            writeString(preferredCommunicationMethod)
        }
    }

    // Returning 0 declares that the parceled contents contain no file descriptors, which holds
    // because writeToParcel writes only strings.
    override fun describeContents(): Int = 0

    // Naming the companion object CREATOR makes Kotlin emit a static field of that name on
    // Patient. That static field is what Android looks up when unparceling, so renaming this
    // object would break reading Patient from a Parcel.
    companion object CREATOR : Parcelable.Creator<Patient> {
        override fun createFromParcel(parcel: android.os.Parcel): Patient = Patient(parcel)
        /**
         * The array starts with every slot null; the platform fills it in afterward when
         * unparceling typed arrays.
         */
        override fun newArray(size: Int): Array<Patient?> = arrayOfNulls(size)
    }
}
