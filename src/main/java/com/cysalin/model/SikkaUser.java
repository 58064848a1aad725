package com.cysalin.model;

import com.cysalin.adapter.HomeAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The signed-in user, the "response" of a sign-in or sign-up. Written in Java so that the two call
 * forms in the Kotlin code both compile: the consent flag is written as virtualConsentGiven and
 * read as isVirtualConsentGiven, and Profile.isAdultPatient is used as a property and as a call.
 * Gson fills and caches it through the fields.
 */
public class SikkaUser {

    /**
     * Only fullName, cell, the address fields and the consent pair have setters. The other fields
     * are set only through the fields themselves, as Gson does.
     */
    @SerializedName("account_id")
    private String accountId;
    @SerializedName("firstname")
    private String firstname;
    @SerializedName("lastname")
    private String lastname;
    @SerializedName("full_name")
    private String fullName;
    @SerializedName("email")
    private String email;
    @SerializedName("cell")
    private String cell;
    @SerializedName("address_line1")
    private String addressLine1;
    @SerializedName("city")
    private String city;
    @SerializedName("state")
    private String state;
    @SerializedName("zipcode")
    private String zipcode;
    @SerializedName("registration_date")
    private String registrationDate;
    /**
     * The list getters hand out the stored lists, not copies. They return null when the response
     * had no such key.
     */
    @SerializedName("practices")
    private List<Practice> practices;
    @SerializedName("profiles")
    private List<Profile> profiles;
    @SerializedName("settings")
    private List<Setting> settings;
    @SerializedName("home_cards")
    private List<HomeAdapter.HomeCard> homeCards;
    @SerializedName("intake_form")
    private IntakeForms intakeForm;
    @SerializedName("covid_form")
    private COVIDForm covidForm;
    // HTML of the telehealth consent form; the signer's name is appended once consent is given.
    @SerializedName("virtual_consent_form")
    private String virtualConsentForm;
    /**
     * Boxed, so a response without the key leaves it null rather than false.
     */
    @SerializedName("virtual_consent_given")
    private Boolean virtualConsentGiven;

    public String getAccountId() {
        return accountId;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public String getCell() {
        return cell;
    }

    public void setCell(String cell) {
        this.cell = cell;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }

    public List<Practice> getPractices() {
        return practices;
    }

    public List<Profile> getProfiles() {
        return profiles;
    }

    public List<Setting> getSettings() {
        return settings;
    }

    public List<HomeAdapter.HomeCard> getHomeCards() {
        return homeCards;
    }

    public IntakeForms getIntakeForm() {
        return intakeForm;
    }

    public COVIDForm getCovidForm() {
        return covidForm;
    }

    public String getVirtualConsentForm() {
        return virtualConsentForm;
    }

    public void setVirtualConsentForm(String virtualConsentForm) {
        this.virtualConsentForm = virtualConsentForm;
    }

    public Boolean getVirtualConsentGiven() {
        return virtualConsentGiven;
    }

    public void setVirtualConsentGiven(Boolean virtualConsentGiven) {
        this.virtualConsentGiven = virtualConsentGiven;
    }

    // The same field as getVirtualConsentGiven; a missing value reads as not given.
    public boolean isVirtualConsentGiven() {
        // Comparing with Boolean.TRUE, rather than unboxing, keeps a null field from throwing:
        // null gives false.
        return Boolean.TRUE.equals(virtualConsentGiven);
    }

    /**
     * One practice profile of the user; its request key is the auth token for that practice.
     */
    public static class Profile {

        @SerializedName("request_key")
        private String requestKey;
        @SerializedName("office_id")
        private String officeId;
        @SerializedName("practice_id")
        private String practiceId;
        @SerializedName("profile_type")
        private String profileType;
        @SerializedName("guarantor_id")
        private String guarantorId;
        @SerializedName("payment_provider")
        private String paymentProvider;
        /**
         * Boxed and without an is-accessor, so getWorldpayEnabled gives null when the key is
         * missing.
         */
        @SerializedName("worldpay_enabled")
        private Boolean worldpayEnabled;
        // Comma-separated patient ids; an adult patient uses the last one.
        @SerializedName("patient_id")
        private String patientId;
        /**
         * This is a String, so Kotlin makes no isGuarantor property from the getter. Kotlin code
         * can only call isGuarantor().
         */
        @SerializedName("is_guarantor")
        private String isGuarantor;
        @SerializedName("is_adult_patient")
        private Boolean isAdultPatient;

        public String getRequestKey() {
            return requestKey;
        }

        public String getOfficeId() {
            return officeId;
        }

        public String getPracticeId() {
            return practiceId;
        }

        public String getProfileType() {
            return profileType;
        }

        public String getGuarantorId() {
            return guarantorId;
        }

        public String getPaymentProvider() {
            return paymentProvider;
        }

        public Boolean getWorldpayEnabled() {
            return worldpayEnabled;
        }

        public String getPatientId() {
            return patientId;
        }

        // The server's flag as text, compared with YES.
        public String isGuarantor() {
            return isGuarantor;
        }

        public boolean isAdultPatient() {
            // Same null-to-false rule as isVirtualConsentGiven, so a profile without the key is
            // not an adult patient.
            return Boolean.TRUE.equals(isAdultPatient);
        }
    }
}
