/*
 * Keeps app state in three private SharedPreferences files: a session store (ME), a persistent
 * store (PERSISTENT_ME) and a store holding only the push registration token (GCM_REGISTRATION).
 * init must run before anything else. Until then every write silently does nothing and plain
 * getters return their defaults, but anything that goes through contains throws
 * NullPointerException. Model objects are saved as JSON strings, written with Gson or the model's
 * own toJson and read back with Gson or a model constructor. clear wipes only the session store,
 * persistentClear wipes the other two, and clearAll does both; every write uses apply, so it is
 * visible in memory at once and saved to disk later.
 */
package com.cysalin.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.cysalin.model.Connection
import com.cysalin.model.PatientV2
import com.cysalin.model.Person
import com.cysalin.model.Practice
import com.cysalin.model.SikkaUser
import com.cysalin.model.TimeZoneOutput
import com.cysalin.model.WpPaymentNotification
import com.cysalin.utils.Constants
import com.cysalin.utils.FORMAT_DATE_UTC
import com.cysalin.utils.GCM_REGISTRATION
import com.cysalin.utils.GUARANTOR_ACCOUNT
import com.cysalin.utils.GUARANTOR_ID
import com.cysalin.utils.IS_WORLDPAY
import com.cysalin.utils.ME
import com.cysalin.utils.OFFICE_ID
import com.cysalin.utils.PATIENT_ARRIVED
import com.cysalin.utils.PAYMENT_NOTIFICATION
import com.cysalin.utils.PERSISTENT_ME
import com.cysalin.utils.PRACTICE_ADDRESS
import com.cysalin.utils.PRACTICE_ID
import com.cysalin.utils.PROFILE_TYPE
import com.cysalin.utils.SELECTED_CONNECTION
import com.cysalin.utils.SELECTED_PATIENT
import com.cysalin.utils.SELECTED_PERSON
import com.cysalin.utils.SELECTED_PRACTICE
import com.cysalin.utils.SIKKA_USER
import com.cysalin.utils.UNENCRYPTED_AUTH_TOKEN
import com.cysalin.utils.USER_ID
import com.cysalin.utils.WORLDPAY_ENABLED
import com.cysalin.utils.getFormattedDate
import com.cysalin.utils.isNotNullAndNotEmpty
import org.json.JSONException
import org.json.JSONObject
import java.util.TimeZone

object SharedPreferenceManager {
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Survives clear; only persistentClear or clearAll wipe it.
     */
    private var persistentSharedPreferences: SharedPreferences? = null
    /**
     * Holds just the FCM token under Constants.REG_ID and is wiped together with the persistent
     * store.
     */
    private var gcmRegistrationSharedPreferences: SharedPreferences? = null

    @JvmStatic
    fun init(context: Context) {
        // Calling init again replaces all three handles; the files themselves keep their contents.
        sharedPreferences = context.getSharedPreferences(ME, Context.MODE_PRIVATE)
        persistentSharedPreferences =
            context.getSharedPreferences(PERSISTENT_ME, Context.MODE_PRIVATE)
        gcmRegistrationSharedPreferences =
            context.getSharedPreferences(GCM_REGISTRATION, Context.MODE_PRIVATE)
    }

    fun remove(key: String) {
        sharedPreferences?.edit()?.remove(key)?.apply()
    }

    @JvmStatic
    fun putString(key: String, value: String) {
        sharedPreferences?.edit()?.putString(key, value)?.apply()
    }

    /**
     * A null value removes the key, because SharedPreferences treats putString(key, null) as
     * remove, so putPersistentUserId(null) erases the stored id.
     */
    fun putPersistentString(key: String, value: String?) {
        persistentSharedPreferences?.edit()?.putString(key, value)?.apply()
    }

    fun putPersistentUserId(value: String?) {
        putPersistentString(USER_ID, value)
    }

    fun putPersistentOfficeId(value: String?) {
        putPersistentString(OFFICE_ID, value)
    }

    fun putPersistentPracticeId(value: String?) {
        putPersistentString(PRACTICE_ID, value)
    }

    fun putPersistentWorldpayEnabled(value: Boolean?) {
        putPersistentBoolean(WORLDPAY_ENABLED, value)
    }

    fun putPersistentGuarantorAccount(value: Boolean?) {
        putPersistentBoolean(GUARANTOR_ACCOUNT, value)
    }

    fun putPersistentGuarantorId(value: String?) {
        putPersistentString(GUARANTOR_ID, value)
    }

    @JvmStatic
    fun getString(key: String?, defaultVal: String?): String? {
        // The elvis fallback only matters before init; once initialised, a stored value wins and
        // the default is returned only for an absent key.
        return sharedPreferences?.getString(key, defaultVal) ?: defaultVal
    }

    fun getPersistentString(key: String, defaultVal: String?): String? {
        return persistentSharedPreferences?.getString(key, defaultVal) ?: defaultVal
    }


    @JvmStatic
    fun getPersistentUserId(defaultVal: String): String? {
        return getPersistentString(USER_ID, defaultVal)
    }

    /**
     * Returns an empty string, not null, when no address is stored.
     */
    fun getPersistentPracticeAddress(): String? {
        return getPersistentString(PRACTICE_ADDRESS, "")
    }


    fun putBoolean(key: String, value: Boolean) {
        sharedPreferences?.edit()?.putBoolean(key, value)?.apply()
    }

    /**
     * Unlike putPersistentString, a null value skips the write entirely, so the previously stored
     * flag stays in place.
     */
    fun putPersistentBoolean(key: String, value: Boolean?) {
        value?.let {
            persistentSharedPreferences?.edit()?.putBoolean(key, it)?.apply()
        }
    }


    fun getBoolean(key: String, defaultVal: Boolean): Boolean {
        return sharedPreferences?.getBoolean(key, defaultVal) ?: defaultVal
    }

    @JvmStatic
    fun getPersistentBoolean(key: String, defaultVal: Boolean): Boolean {
        return persistentSharedPreferences?.getBoolean(key, defaultVal) ?: defaultVal

    }

    fun putLong(key: String, value: Long) {
        sharedPreferences?.edit()?.putLong(key, value)?.apply()

    }

    fun getLong(key: String, defaultVal: Long): Long {
        return sharedPreferences?.getLong(key, defaultVal) ?: defaultVal
    }

    /**
     * Lives in the session store, so it reads false again after clear or clearAll.
     */
    fun isPatientArrived(): Boolean = getBoolean(PATIENT_ARRIVED, false)

    @JvmStatic
    fun setPatientArrived() {
        putBoolean(PATIENT_ARRIVED, true)
    }

    @JvmStatic
    fun setPaymentNotification(req: String) {
        putString(PAYMENT_NOTIFICATION, req)
    }

    /**
     * Gson returns null for an empty string, so this yields null both before any notification is
     * set and after clearPaymentNotification; malformed JSON throws, is printed and also yields
     * null.
     */
    fun getPaymentNotification(): WpPaymentNotification? {
        return try {
            val jsonField = getString(PAYMENT_NOTIFICATION, "")
            Gson().fromJson(jsonField, WpPaymentNotification::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

    }

    /**
     * Writes an empty string instead of removing the key, so contains(PAYMENT_NOTIFICATION) stays
     * true while getPaymentNotification returns null.
     */
    fun clearPaymentNotification() {
        sharedPreferences?.edit()?.putString(PAYMENT_NOTIFICATION, "")?.apply()
    }

    @JvmStatic
    fun getPersistentLatitude(): Float {
        // 200.0f comes back when nothing is stored or init has not run; it lies outside the range
        // of valid coordinates.
        return persistentSharedPreferences?.getFloat(Constants.LATITUDE, 200.0f) ?: 200.0f
    }

    @JvmStatic
    fun getPersistentLongitude(): Float {
        return persistentSharedPreferences?.getFloat(Constants.LONGITUDE, 200.0f) ?: 200.0f
    }

    fun isWorldpayDismissed(): Boolean {
        // Dismissal counts only for the day it was recorded: the stored string must equal today's
        // FORMAT_DATE_UTC string, ignoring case, so on the next day the strings differ and this
        // returns false. A missing or empty value also gives false.
        val today = getFormattedDate(FORMAT_DATE_UTC, null)
        val dismissedDate = persistentSharedPreferences?.getString(Constants.WP_PAYMENT_DISMISSED_DATE, "")
        if (dismissedDate.isNotNullAndNotEmpty() && dismissedDate.equals(today, true)
        ) return true
        return false
    }

    fun setWorldpayDismissedDate() {
        val today = getFormattedDate(FORMAT_DATE_UTC, null)
        // Stores today's formatted date, which isWorldpayDismissed compares against on later
        // calls.
        persistentSharedPreferences?.edit()?.putString(Constants.WP_PAYMENT_DISMISSED_DATE, today)?.apply()
    }

    @JvmStatic
    fun clearWorldpayDismissedDate() {
        // Clears by writing an empty string, which isWorldpayDismissed treats as not dismissed.
        persistentSharedPreferences?.edit()?.putString(Constants.WP_PAYMENT_DISMISSED_DATE, "")?.apply()
    }

    @JvmStatic
    fun putPersistentLatitude(value: Float?) {
        // A null coordinate leaves the previous stored value untouched.
        value?.let {
            persistentSharedPreferences?.edit()?.putFloat(Constants.LATITUDE, it)?.apply()
        }
    }

    @JvmStatic
    fun putPersistentLongitude(value: Float?) {
        value?.let {
            persistentSharedPreferences?.edit()?.putFloat(Constants.LONGITUDE, it)?.apply()
        }
    }

    fun putPersistentPracticeLatitude(value: Float) {
        persistentSharedPreferences?.edit()?.putFloat(Constants.PRACTICE_LATITUDE, value)?.apply()
    }

    fun putPersistentPracticeLongitude(value: Float) {
        persistentSharedPreferences?.edit()?.putFloat(Constants.PRACTICE_LONGITUDE, value)?.apply()
    }

    fun putPersistentSet(key: String, set: Set<String>) {
        persistentSharedPreferences?.edit()?.putStringSet(key, set)?.apply()
    }

    fun getPersistentSet(key: String, set: LinkedHashSet<String>): Set<String>? {
        // The passed set doubles as the default for a missing key or an uninitialised store. By
        // the SharedPreferences contract, a stored set returned here must not be modified by
        // callers.
        return persistentSharedPreferences?.getStringSet(key, set) ?: set
    }

    @JvmStatic
    fun putPersistentAppointmentReminders(list: List<String>) {
        // Converting to a set drops duplicate reminders, so a list of "a", "a", "b" is stored as
        // two entries.
        val set = LinkedHashSet(list)
        putPersistentSet(
            Constants.APPOINTMENT_REMINDER, set
        )
    }

    @JvmStatic
    fun getPersistentAppointmentReminders(): ArrayList<String>? {
        val stringSet = getPersistentSet(
            Constants.APPOINTMENT_REMINDER,
            LinkedHashSet()
        )
        // With a non-null default the set is never null in practice, so callers get an empty list
        // rather than null when nothing is stored.
        if (stringSet != null) {
            return ArrayList(stringSet)
        }
        return null
    }

    fun putPersistentPracticeTimeZone(timezone: String?) {
        // A null timezone is ignored and the previously stored one is kept.
        timezone ?: return
        putPersistentString(Constants.PRACTICE_TIMEZONE, timezone)
    }

    fun getPersistentPracticeTimeZone(): TimeZoneOutput? {
        val stringTimezone = getPersistentString(Constants.PRACTICE_TIMEZONE, null)
        // A null or empty stored string yields null without calling TimeZoneOutput.fromJson.
        return if (stringTimezone.isNotNullAndNotEmpty()) TimeZoneOutput.fromJson(stringTimezone)
        else null
    }


    fun getPracticeTimeZone(): TimeZone {
        // Falls back to the device default when nothing is stored or timeZoneId is null; an
        // unrecognised id makes TimeZone.getTimeZone return GMT.
        return getPersistentPracticeTimeZone()?.let { timeZone ->
            timeZone.timeZoneId?.let { TimeZone.getTimeZone(it) }
        } ?: TimeZone.getDefault()
    }

    fun contains(key: String): Boolean {
        // Throws instead of returning false when init has not run, so every getter that checks
        // contains first fails loudly in that case.
        return sharedPreferences?.contains(key) ?: throw NullPointerException()
    }

    fun clear() {
        sharedPreferences?.edit()?.clear()?.apply()
    }

    fun persistentClear() {
        persistentSharedPreferences?.edit()?.clear()?.apply()
        // Also wipes the FCM token, so getFCMRegistrationToken returns an empty string afterwards.
        gcmRegistrationSharedPreferences?.edit()?.clear()?.apply()

    }

    fun storePersistentUser(userId: String?) {

        // Copies the current SharingManager session values into the persistent store. Null ids
        // remove their keys, while null booleans leave the old flags in place.
        SharedPreferenceManager.apply {
            putPersistentUserId(userId)
            putPersistentOfficeId(SharingManager.masterId)
            putPersistentPracticeId(SharingManager.practiceId)
            putPersistentGuarantorId(SharingManager.guarantorId)
            putPersistentWorldpayEnabled(SharingManager.isWorldpay())
            putPersistentGuarantorAccount(SharingManager.isGuarantor())
        }
    }

    fun clearAll() {
        clear()
        persistentClear()
    }

    fun getFCMRegistrationToken(): String {
        // Returns an empty string when no token is stored or init has not run.
        return gcmRegistrationSharedPreferences?.getString(Constants.REG_ID, "") ?: ""
    }

    @JvmStatic
    fun putFCMRegistrationToken(regToken: String) {
        gcmRegistrationSharedPreferences?.edit()?.putString(Constants.REG_ID, regToken)?.apply()
    }


    fun cachePracticeId(practiceId: String?) {
        // A null id is ignored, so the earlier cached value stays.
        practiceId?.let { putString(PRACTICE_ID, it) }
    }

    fun getPracticeId(): String {
        // Checks contains first, so this throws before init. The default and the elvis together
        // make the result non-null, with an empty string when absent.
        return if (this.contains(PRACTICE_ID)) this.getString(PRACTICE_ID, "") ?: "" else ""
    }

    fun cacheGuarantorId(guarantorId: String?) {
        guarantorId?.let { putString(GUARANTOR_ID, it) }
    }

    fun getGuarantorId(): String {
        return if (this.contains(GUARANTOR_ID)) this.getString(GUARANTOR_ID, "") ?: "" else ""
    }

    fun cacheIsWorldpayEnabled(isEnabled: Boolean) {
        putBoolean(IS_WORLDPAY, isEnabled)
    }

    fun isWorldpayEnabled(): Boolean {
        // Absent key gives false, the same as the stored default.
        return if (this.contains(IS_WORLDPAY)) this.getBoolean(IS_WORLDPAY, false) else false
    }

    fun cacheProfileType(profileType: String?) {
        profileType?.let { putString(PROFILE_TYPE, it) }
    }

    fun getProfileType(): String {
        return if (this.contains(PROFILE_TYPE)) this.getString(PROFILE_TYPE, "") ?: "" else ""
    }

    fun cacheOfficeId(officeId: String?) {
        officeId?.let { putString(OFFICE_ID, it) }
    }

    fun getOfficeId(): String {
        return if (this.contains(OFFICE_ID)) this.getString(OFFICE_ID, "") ?: "" else ""
    }

    fun cacheUnencryptedAuthToken(unencryptedAuthToken: String?) {
        unencryptedAuthToken?.let { putString(UNENCRYPTED_AUTH_TOKEN, it) }
    }

    fun getUnencryptedAuthToken(): String {
        return if (this.contains(UNENCRYPTED_AUTH_TOKEN)) this.getString(UNENCRYPTED_AUTH_TOKEN, "")
            ?: "" else ""
    }

    fun cacheSikkaUser(sikkaUser: SikkaUser?) {
        sikkaUser?.let {
            // The user is serialised with Gson and passed through JSONObject before being stored
            // as a string.
            val userJson = Gson().toJson(it, SikkaUser::class.java)
            var jsonObject: JSONObject? = null
            try {
                jsonObject = JSONObject(userJson)
            } catch (ex: JSONException) {
                Log.e(
                    SharedPreferenceManager::class.java.simpleName,
                    "Error converting to JSON: " + ex.message
                )
            }
            putString(SIKKA_USER, jsonObject.toString())
        }
    }

    fun getSikkaUser(): SikkaUser? {
        var sikkaUser: SikkaUser? = null
        if (this.contains(SIKKA_USER)) {
            val storedUser = this.getString(SIKKA_USER, "")
            // The stored string is parsed with Gson and, unlike getPaymentNotification, parse
            // errors are not caught here and reach the caller.
            sikkaUser = Gson().fromJson(storedUser, SikkaUser::class.java)
        }
        return sikkaUser
    }

    fun cacheSelectedPerson(person: Person?) {
        // Stored with the model's own toJson, while getSelectedConnection and getSelectedPatient
        // read with Gson, so changing the toJson format can break those reads.
        person?.run { putString(SELECTED_PERSON, person.toJson().toString()) }
    }

    fun cacheSelectedConnection(connection: Connection?) {
        connection?.run { putString(SELECTED_CONNECTION, connection.toJson().toString()) }
    }

    fun cacheSelectedPatient(patient: PatientV2?) {
        patient?.run { putString(SELECTED_PATIENT, patient.toJson().toString()) }
    }

    fun getSelectedPerson(): Person? {
        // Person is rebuilt through its String constructor from the stored JSON text, not through
        // Gson.
        return if (this.contains(SELECTED_PERSON)) Person(
            this.getString(
                SELECTED_PERSON,
                ""
            ) ?: ""
        ) else null
    }

    fun getSelectedPatient(): PatientV2? {
        return if (this.contains(SELECTED_PATIENT)) {
            val storedPatient = this.getString(SELECTED_PATIENT, "")
            Gson().fromJson(storedPatient, PatientV2::class.java)
        } else null
    }

    fun getSelectedPractice(): Practice? {
        // Reads SELECTED_PRACTICE with Gson; no method in this object writes that key.
        return if (this.contains(SELECTED_PRACTICE)) {
            val storedPractice = this.getString(SELECTED_PRACTICE, "")
            Gson().fromJson(storedPractice, Practice::class.java)
        } else null
    }

    fun getSelectedConnection(): Connection? {
        return if (this.contains(SELECTED_CONNECTION)) {
            val storedConnection = this.getString(SELECTED_CONNECTION, "")
            Gson().fromJson(storedConnection, Connection::class.java)
        } else null
    }

}
