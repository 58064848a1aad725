/*
 * Keeps the signed-in session for the whole process in one singleton: the user, selected profile,
 * practice and connection, tokens, and in-memory maps of patients, providers, appointments,
 * payment cards and responses. Several properties fall back to SharedPreferenceManager when their
 * field is null, but only once initialize has set sdkInitialized, and several also write each new
 * value through to that cache. configureSikkaUser picks a profile, and selectProfile spreads its
 * ids, type and payment settings across these properties. The contact getters, getGuarantor and
 * isWorldpay then read those properties. logoutCleanup resets the in-memory state and then clears
 * the cache.
 */
package com.cysalin.manager

import android.content.Context

import com.cysalin.model.AppointmentV2
import com.cysalin.model.AwsCard
import com.cysalin.model.Connection
import com.cysalin.model.Page
import com.cysalin.model.Patient
import com.cysalin.model.PatientV2
import com.cysalin.model.PaymentCard
import com.cysalin.model.PaymentRequestItem
import com.cysalin.model.Person
import com.cysalin.model.Photo
import com.cysalin.model.Practice
import com.cysalin.model.ProviderV2
import com.cysalin.model.Response
import com.cysalin.model.Setting
import com.cysalin.model.SikkaUser
import com.cysalin.model.WpPaymentAccount
import com.cysalin.utils.DENTAL
import com.cysalin.utils.VETERINARY
import com.cysalin.utils.YES
import com.cysalin.utils.isNotNullAndNotEmpty

import java.util.Locale
import java.util.Random

object SharingManager {

    /**
     * Reset to 0 by logoutCleanup.
     */
    var loginTimeStamp: Long = 0

    // Falls back to the cached value once the SDK is initialized
    @JvmStatic
    var selectedConnection: Connection? = null
        get() = if (sdkInitialized && field == null) sharedPreferenceManager.getSelectedConnection() else field
        set(value) {
            // Assigning null, as logoutCleanup does, also passes null to the cache.
            field = value
            sharedPreferenceManager.cacheSelectedConnection(value)
        }

    /**
     * Not cached. It is set last in selectProfile and read by setPatientId and getPatientIds.
     */
    var selectedProfile: SikkaUser.Profile? = null

    /**
     * Stored by initialize. It stays null until initialize is called.
     */
    enum class ApiConfig {
        LOADTESTAPI,
        UAT,
        PRODUCTION
    }

    /**
     * The sikkaUser property already generates JVM methods named getSikkaUser and setSikkaUser, so
     * these functions need other JVM names to avoid a signature clash.
     */
    @JvmName("setSikkaUserOrCached")
    fun setSikkaUser(sikkaUser: SikkaUser?) {
        // The property has no custom setter, so this assignment does not write the cache.
        this.sikkaUser = sikkaUser
    }

    @JvmName("getSikkaUserOrCached")
    fun getSikkaUser(): SikkaUser? {
        // The property's getter already falls back to the cached user.
        return sikkaUser
    }

    // Defaults to the guarantor; adult patients use the last id of their comma-separated list
    fun setPatientId() {
        // guarantorId may itself come from the cache once the SDK is initialized.
        patientId = guarantorId

        // Example: a patientId of "12,34,56" gives "56". An empty string splits to [""] and gives
        // "". A null patientId leaves the guarantor id in place.
        if (selectedProfile?.isAdultPatient() == true) {
            val patientIdString = selectedProfile?.patientId
            val patientIdArray = patientIdString?.split(",")
            patientIdArray?.let {
                patientId = patientIdArray[patientIdArray.size - 1]
            }
        }
    }


    fun getPatientIds(): String? {
        // Returns the raw comma-separated string, not the single id chosen by setPatientId.
        return selectedProfile?.patientId
    }

    // Common
    var applicationContext: Context? = null
    var apiConfig: ApiConfig? = null
    var logging = false
    var sdkInitialized = false
    var pushToken: String? = null
    var patients = arrayListOf<Patient>()
    var profileType: String? = null
        get() = if (sdkInitialized && field == null) sharedPreferenceManager.getProfileType() else field
        set(value) {
            field = value
            sharedPreferenceManager.cacheProfileType(value)
        }
    /**
     * There is no custom setter, so assignments are not cached, unlike profileType.
     */
    var selectedPractice: Practice? = null
        get() = if (sdkInitialized && field == null) sharedPreferenceManager.getSelectedPractice() else field

    /**
     * Scans paymentCardMap values, whose HashMap order is unspecified. It returns the first
     * PaymentCard or WpPaymentAccount whose isDefault equals "true", ignoring case. Values of any
     * other type are skipped, and it returns null when no card matches.
     */
    fun getDefaultPaymentCard(): Any? {
        val cardList = paymentCardMap.values

        for (card in cardList) {
            if (card is PaymentCard) {
                if (card.isDefault.equals("true", true)) {
                    return card
                }
            } else if (card is WpPaymentAccount)
                if (card.isDefault.equals("true", true)) {
                    return card
                }
        }

        return null
    }

    /**
     * Tries each source in turn and returns the first non-empty value: the patient's cell, then
     * the user's cell, then the default PaymentCard phone, then the default WpPaymentAccount
     * billing phone, and "" if none has one.
     */
    fun getPhone(): String? {
        if (patient?.cell?.isNotEmpty() == true)
            return patient?.cell
        else if (getSikkaUser()?.cell?.isNotEmpty() == true)
            return getSikkaUser()?.cell
        else if ((getDefaultPaymentCard() as? PaymentCard)?.phone?.isNotEmpty() == true)
            return (getDefaultPaymentCard() as PaymentCard).phone
        else if ((getDefaultPaymentCard() as? WpPaymentAccount)?.billingPhone?.isNotEmpty() == true)
            return (getDefaultPaymentCard() as WpPaymentAccount).billingPhone
        else
            return ""
    }

    fun getAddress(): String? {
        if (patient?.addressLine1?.isNotEmpty() == true)
            return patient?.addressLine1
        else if (getSikkaUser()?.addressLine1?.isNotEmpty() == true)
            return getSikkaUser()?.addressLine1
        else if ((getDefaultPaymentCard() as? PaymentCard)?.address1?.isNotEmpty() == true)
            return (getDefaultPaymentCard() as PaymentCard).address1
        else if ((getDefaultPaymentCard() as? WpPaymentAccount)?.billingAddress1?.isNotEmpty() == true)
            return (getDefaultPaymentCard() as WpPaymentAccount).billingAddress1
        else
            return ""
    }

    /**
     * Uses the same source order as getPhone, with the city fields.
     */
    fun getCity(): String? {
        if (patient?.city?.isNotEmpty() == true)
            return patient?.city
        else if (getSikkaUser()?.city?.isNotEmpty() == true)
            return getSikkaUser()?.city
        else if ((getDefaultPaymentCard() as? PaymentCard)?.city?.isNotEmpty() == true)
            return (getDefaultPaymentCard() as PaymentCard).city
        else if ((getDefaultPaymentCard() as? WpPaymentAccount)?.billingCity?.isNotEmpty() == true)
            return (getDefaultPaymentCard() as WpPaymentAccount).billingCity
        else
            return ""
    }

    /**
     * Uses the same source order as getPhone, with the state fields.
     */
    fun getState(): String? {
        if (patient?.state?.isNotEmpty() == true)
            return patient?.state
        else if (getSikkaUser()?.state?.isNotEmpty() == true)
            return getSikkaUser()?.state
        else if ((getDefaultPaymentCard() as? PaymentCard)?.state?.isNotEmpty() == true)
            return (getDefaultPaymentCard() as PaymentCard).state
        else if ((getDefaultPaymentCard() as? WpPaymentAccount)?.billingState?.isNotEmpty() == true)
            return (getDefaultPaymentCard() as WpPaymentAccount).billingState
        else
            return ""
    }

    /**
     * Uses the same source order as getPhone, with the zipcode fields.
     */
    fun getZipcode(): String? {
        if (patient?.zipcode?.isNotEmpty() == true)
            return patient?.zipcode
        else if (getSikkaUser()?.zipcode?.isNotEmpty() == true)
            return getSikkaUser()?.zipcode
        else if ((getDefaultPaymentCard() as? PaymentCard)?.zipcode?.isNotEmpty() == true)
            return (getDefaultPaymentCard() as PaymentCard).zipcode
        else if ((getDefaultPaymentCard() as? WpPaymentAccount)?.billingZipcode?.isNotEmpty() == true)
            return (getDefaultPaymentCard() as WpPaymentAccount).billingZipcode
        else
            return ""
    }

    fun initialize(
        applicationContext: Context, apiConfig: ApiConfig, logging: Boolean, pushToken: String
    ) {
        this.applicationContext = applicationContext
        this.apiConfig = apiConfig
        this.logging = logging
        this.pushToken = pushToken
        // Seeds the generator with the current time, so randomNumberGenerator is null before this
        // call.
        randomNumberGenerator = Random(System.currentTimeMillis())
        // SharedPreferenceManager must be initialized before sdkInitialized turns true, because
        // the property getters start reading the cache as soon as that flag is set.
        SharedPreferenceManager.init(applicationContext)
        sdkInitialized = true
    }

    fun isInitialized(): Boolean {
        return sdkInitialized
    }

    fun configureSikkaUser(user: SikkaUser?) {
        // A null user is ignored, so the current user and profile stay as they are.
        if (user == null) return

        sikkaUser = user

        // select profile
        val profiles: List<SikkaUser.Profile>? = getSikkaUser()?.profiles
        // The explicit null check is what lets profiles be indexed as a non-null list below.
        if (profiles.isNotNullAndNotEmpty() && profiles != null) {
            // select the first profile when there is only one, else select the second
            if (profiles.size < 2)
                selectProfile(profiles[0])
            else {
                selectProfile(profiles[1])
            }
        }
        // Caching happens after profile selection. It uses the SharedPreferenceManager object
        // directly rather than the sharedPreferenceManager var.
        SharedPreferenceManager.cacheSikkaUser(getSikkaUser())
    }

    /**
     * The order matters here: profileType, guarantorId and paymentProvider must all be set before
     * setWorldpay, because it reads them. selectedProfile still holds the previous profile until
     * the last line.
     */
    fun selectProfile(profile: SikkaUser.Profile?) {
        if (profile == null) return

        setAndCacheUnencryptedAuthToken(profile.requestKey)
        setAndCacheOfficeId(profile.officeId)
        setAndCachePracticeId(profile.practiceId)
        setAndCacheProfileType(profile.profileType)
        setAndCacheGuarantor(profile.guarantorId)
        // Lowercased with the default locale; a null provider becomes "".
        paymentProvider = profile.paymentProvider?.lowercase(Locale.getDefault()).orEmpty()
        setWorldpay(profile.worldpayEnabled)


        // This repeats the guarantorId already set by setAndCacheGuarantor above, so the stored
        // value is the same.
        if (YES.equals(profile.isGuarantor(),true))
            guarantorId = profile.guarantorId
        if (VETERINARY.equals(profile.profileType,true))
            guarantorId = profile.guarantorId

        selectedProfile = profile
    }

    /**
     * Each setAndCache helper assigns a property and writes the same value to the cache.
     */
    private fun setAndCacheUnencryptedAuthToken(unencryptedAuthToken: String?) {
        this.unencryptedAuthToken = unencryptedAuthToken
        sharedPreferenceManager.cacheUnencryptedAuthToken(unencryptedAuthToken)
    }

    private fun setAndCacheOfficeId(officeId: String?) {
        // The office id is held in masterId.
        masterId = officeId
        sharedPreferenceManager.cacheOfficeId(officeId)
    }

    private fun setAndCachePracticeId(practiceId: String?) {
        this.practiceId = practiceId
        sharedPreferenceManager.cachePracticeId(practiceId)
    }

    private fun setAndCacheProfileType(type: String?) {
        profileType = type
        sharedPreferenceManager.cacheProfileType(type)
    }

    fun getAccountId(): String? {
        // Returns "" when there is no user, in memory or cached, and null when the user has no
        // accountId.
        return if (getSikkaUser() != null) getSikkaUser()?.accountId else ""
    }


    private fun setAndCacheGuarantor(guarantorId: String?) {
        this.guarantorId = guarantorId
        sharedPreferenceManager.cacheGuarantorId(guarantorId)
    }

    /**
     * Scans patient values for the one whose patientId equals guarantorId. It returns null before
     * initialize, when there is no guarantor id, or when no patient matches.
     */
    fun getGuarantor(): PatientV2? {
        if (sdkInitialized) {
            val patients = getPatientsV2()
            if (guarantorId != null && patients.isNotNullAndNotEmpty()) {
                for (patient in patients) {
                    if (patient?.patientId == guarantorId)
                        return patient
                }
            }
        }

        return null
    }

    fun isGuarantor(): Boolean {
        // After logoutCleanup guarantorId is "", so this returns false.
        return guarantorId.isNotNullAndNotEmpty()
    }

    private fun setWorldpay(isEnabled: Boolean?) {
        // Worldpay is only enabled for dental guarantors with a payment provider
        if (profileType.equals(DENTAL, true) && isGuarantor() && paymentProvider.isNotEmpty()) {
            // A null flag in the allowed case leaves the previous value and the cache unchanged.
            isEnabled?.let {
                worldpayEnabled = it
                sharedPreferenceManager.cacheIsWorldpayEnabled(it)
            }
        } else {
            worldpayEnabled = false
            sharedPreferenceManager.cacheIsWorldpayEnabled(false)
        }
    }

    fun isWorldpay(): Boolean {
        if (sdkInitialized)
            // Once initialized, the cached flag overwrites the in-memory one on every call, so the
            // cache decides the result.
            worldpayEnabled = sharedPreferenceManager.isWorldpayEnabled()

        return worldpayEnabled
    }

    fun getPatientsV2(): List<PatientV2?> {
        // Returns a copy in unspecified order, and it may contain null entries.
        return patientMap.values.toMutableList()
    }

    fun getPatientName(patientId: String?): String {
        if (patientId.isNotNullAndNotEmpty()) {
            val patient: PatientV2? = patientMap[patientId]
            patient?.let {
                // The trim removes every character up to and including a space from both ends.
                // Example: "Ann" with an empty last name gives "Ann".
                return "${patient.firstName} ${patient.lastName}".trim { it <= ' ' }
            }
        }

        return ""
    }

    fun getProviderById(providerId: String?): ProviderV2? {
        // A null or empty id returns null without a map lookup.
        return providerId?.let { if (it.isNotNullAndNotEmpty()) providerMap[it] else null }
    }

    fun getPatientById(patientId: String?): PatientV2? {
        return patientId?.let { if (it.isNotNullAndNotEmpty()) patientMap[it] else null }
    }

    fun getAppointmentList(): List<AppointmentV2> {
        return appointmentMap.values.toMutableList()
    }

    /**
     * The local cards variable shadows the property, so this only reads responseMap. A missing
     * stamp makes the cast fail, and that is caught and turns into an empty list. A null response
     * also gives an empty list.
     */
    fun getCards(requestStamp: String?): List<AwsCard> {
        var cards: List<AwsCard>? = null

        try {
            val response: Response<Page<AwsCard>> =
                responseMap.get(requestStamp) as Response<Page<AwsCard>>
            response.response?.let { cards = it.items }
        } catch (e: Exception) {
            e.printStackTrace()
            cards = mutableListOf()
        }

        return cards ?: mutableListOf()
    }

    /**
     * Removes only the first card whose cardId equals id, where a null id matches a null cardId.
     * Returning right after removeAt stops the iteration, so the list is not walked again after it
     * changes.
     */
    fun removeCard(id: String?) {
        cards?.let {
            it.forEachIndexed { index, awsCard ->
                if (id == awsCard.cardId) {
                    it.removeAt(index)
                    return
                }
            }
        }
    }

    fun getConnectionList(): List<Connection> {
        return connectionMap.values.toMutableList()
    }


    /**
     * Builds an insertion-ordered map keyed by setting name; a repeated name keeps its first
     * position but takes the later value. It returns null when there is no user or no settings
     * list.
     */
    fun getSettingMap(): Map<String, Setting>? {
        val settings: List<Setting>? = getSikkaUser()?.settings

        settings?.let {
            val map = linkedMapOf<String, Setting>()

            for (setting in settings) {
                map[setting.name] = setting
            }

            return map
        }

        return null
    }

    fun logoutCleanup() {
        // In-memory fields are reset before the cache is cleared. apiConfig, pushToken and
        // sdkInitialized are left as they are.
        loginTimeStamp = 0

        cards?.clear()

        sikkaUser = null
        selectedPractice = null
        selectedConnection = null
        selectedProfile = null

        accountBalance = null
        practiceId = ""
        profileType = ""
        masterId = ""
        worldpayEnabled = false
        selectedPaymentCard = null
        guarantorId = ""
        password = null
        authToken = null
        unencryptedAuthToken = null
        forgotPasswordToken = null
        selectedPerson = null
        patient = null

        // This runs after the null and "" assignments above, which the setters have already
        // written through to the cache.
        sharedPreferenceManager.clear()

        patientMap.clear()
        providerMap.clear()
        paymentCardMap.clear()
        // Replaced rather than cleared, as a refresh replaces them, so a list an adapter still
        // shows is left as it is.
        pendingPaymentRequests = arrayListOf()
        historicalPaymentRequests = arrayListOf()

        responseMap.clear()
        appointmentMap.clear()
        // Replaced with a new map, like the payment request lists above.
        connectionMap = hashMapOf()
    }

    var password: String? = null
        get() = field ?: ""
    var authToken: String? = null
    var unencryptedAuthToken: String? = null
        get() = if (sdkInitialized && field == null) sharedPreferenceManager.getUnencryptedAuthToken() else field
        set(value) {
            field = value
            sharedPreferenceManager.cacheUnencryptedAuthToken(value)
        }
    var sessionExpired = false
    var forgotPasswordToken: String? = null
    var unreadMessageCount = 0
    var paymentRequestCount = 0

    var practiceId: String? = null
        get() = if (sdkInitialized && field == null) sharedPreferenceManager.getPracticeId() else field
        set(value) {
            field = value
            sharedPreferenceManager.cachePracticeId(value)
        }

    /**
     * Set by initialize.
     */
    var randomNumberGenerator: Random? = null

    var username: String? = null
        get() = field ?: ""

    var accountBalance: String? = null
    var custId: String? = null

    var patient: PatientV2? = null
    /**
     * Holds the office id from the selected profile.
     */
    var masterId: String? = null
        get() = if (sdkInitialized && field == null) sharedPreferenceManager.getOfficeId() else field
        set(officeId) {
            field = officeId
            sharedPreferenceManager.cacheOfficeId(officeId)
        }
    /**
     * isWorldpay overwrites this from the cache once the SDK is initialized.
     */
    var worldpayEnabled = false
    var worldpayCardSet: Boolean? = false
    var selectedPaymentCard: Any? = null
    /**
     * The field starts as "" and logout sets it to "", so the cache is read only after null is
     * assigned.
     */
    var guarantorId: String? = ""
        get() = if (sdkInitialized && field == null) sharedPreferenceManager.getGuarantorId() else field
        set(value) {
            field = value
            sharedPreferenceManager.cacheGuarantorId(value)
        }
    var patientId: String? = ""
    var patientName: String = ""

    /**
     * When the field is null, the getter returns a new empty list each time, so anything added to
     * that list is lost.
     */
    var cards: MutableList<AwsCard>? = mutableListOf()
        get() = field ?: mutableListOf()

    var connectionMap: MutableMap<String, Connection> = hashMapOf()

    var selectedPerson: Person? = null
        get() = if (sdkInitialized && field == null) sharedPreferenceManager.getSelectedPerson() else field
        set(value) {
            field = value
            sharedPreferenceManager.cacheSelectedPerson(value)
        }

    // contacts
    var contacts = ArrayList<Person>()

    /**
     * There is no custom setter, so configureSikkaUser caches the user explicitly.
     */
    var sikkaUser: SikkaUser? = null
        get() = if (sdkInitialized && field == null) sharedPreferenceManager.getSikkaUser() else field

    var copayBalance: String? = null
    var billingInfoEdited: Boolean = false

    var insuranceCompanyName: String = "               "

    /**
     * Replacing this var redirects most cache calls. initialize and configureSikkaUser still call
     * the SharedPreferenceManager object directly.
     */
    var sharedPreferenceManager: SharedPreferenceManager = SharedPreferenceManager

    var paymentProvider: String = ""
    /**
     * getDefaultPaymentCard only recognizes PaymentCard and WpPaymentAccount values in this map.
     */
    var paymentCardMap = hashMapOf<String, Any>()
    var photoMap = hashMapOf<String, Photo>()

    var patientMap: MutableMap<String?, PatientV2?> = hashMapOf()
    var providerMap: MutableMap<String?, ProviderV2?> = hashMapOf()
    /**
     * Read only through getAppointmentList, which returns a copy.
     */
    private var appointmentMap: MutableMap<String?, AppointmentV2> = hashMapOf()
    /**
     * Keyed by request stamp. getCards casts the entry found here to a page of cards.
     */
    var responseMap: MutableMap<String?, Response<*>> = hashMapOf()

    var pendingPaymentRequests: MutableList<PaymentRequestItem> = arrayListOf()
    var historicalPaymentRequests: MutableList<PaymentRequestItem> = arrayListOf()

}
