/*
 * A base Fragment that gives screens shared UI helpers (toasts, alert dialogs, toolbar titles,
 * keyboard hiding, a connectivity check) and runs the work that follows a sign-in.
 * handleSignInResponse writes the signed-in user into SharingManager and SharedPreferenceManager
 * and sends user properties to Mixpanel. It then starts a background coroutine that loads payment
 * data and connections before it hops to the UI thread to navigate. Right after starting that
 * coroutine it calls handleActionSignIn, which starts RxJava requests for patients and providers
 * in parallel; navigation does not wait for them. Their responses are parsed from either a single
 * JSON object or an array whose first element holds an "items" list, and the results replace maps
 * in SharingManager. Request failures go through handleError.
 */
package com.cysalin.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavOptions

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.cysalin.R
import com.cysalin.activity.BaseActivity
import com.cysalin.activity.MainActivity
import com.cysalin.manager.MixpanelManager
import com.cysalin.manager.SharedPreferenceManager
import com.cysalin.manager.SharingManager
import com.cysalin.model.Connection
import com.cysalin.model.PatientV2
import com.cysalin.model.ProviderV2
import com.cysalin.model.SignInResponse
import com.cysalin.model.VetPatientV2
import com.cysalin.network.RetrofitFactory
import com.cysalin.network.V2Api
import com.cysalin.network.V3Api
import com.cysalin.utils.DENTAL
import com.cysalin.utils.ERROR_MESSAGE_INTERNAL_ERROR
import com.cysalin.utils.HTTP_BAD_REQUEST
import com.cysalin.utils.VETERINARY
import com.cysalin.utils.isNotNullAndNotEmpty

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray

import retrofit2.HttpException
import retrofit2.Response

import java.io.IOException
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Open so that screens can extend it; every helper works through the hosting activity or context
 * and does nothing while the fragment is detached.
 */
open class BaseFragment : Fragment() {
    companion object {
        /**
         * The fully qualified class name, used as the log tag for the success messages of the
         * patient and provider requests.
         */
        val TAG = BaseFragment::class.java.name
    }

    /**
     * Returns false when no activity is attached. Otherwise it reports whether the active network
     * exists and is connected.
     */
    fun isNetworkAvailable(): Boolean {
        activity?.apply {
            val connManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connManager.activeNetworkInfo
            // apply is inline, so this return leaves isNetworkAvailable itself, not just the
            // lambda.
            return networkInfo != null && networkInfo.isConnected
        }
        return false
    }

    /**
     * A null toastText or a detached fragment is tolerated; in the latter case nothing is shown.
     */
    protected fun showToast(toastText: String?) {
        context?.apply { Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show() }
    }

    /**
     * The dialog always gets a positive button. A name with an action uses both. A name alone gets
     * a listener that does nothing. With no name the label is "Ok" and any given action is
     * ignored. A negative button is added only when dual is true, with the same fallbacks and
     * "Cancel" as its default label.
     */
    protected fun showAlert(title: String, alertMsg: String, positiveActionName: String?, positiveAction: DialogInterface.OnClickListener?, negativeActionName: String?, negativeAction: DialogInterface.OnClickListener?, dual: Boolean, cancelable: Boolean) {
        activity?.apply {
            AlertDialog.Builder(this).apply {
                setTitle(title)
                setMessage(alertMsg)
                setCancelable(cancelable)

                if (positiveActionName != null && positiveAction != null) {
                    setPositiveButton(positiveActionName,positiveAction)
                } else if (positiveActionName != null) {
                    setPositiveButton(positiveActionName, DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int -> })
                } else {
                    setPositiveButton("Ok", DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int -> })
                }
                if (dual) {
                    if (negativeActionName != null && negativeAction != null) {
                        setNegativeButton(negativeActionName, negativeAction)
                    } else if (negativeActionName != null) {
                        setNegativeButton(negativeActionName, DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int -> })
                    } else {
                        setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int -> })
                    }
                }
            }.create().show()
        }
    }

    /**
     * A single "OK" button with a null listener, which only dismisses the dialog; nothing is shown
     * when the fragment is detached.
     */
    protected fun showSimpleAlert(title: String?, message: String){
        activity?.apply {
            AlertDialog.Builder(activity!!)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show()
        }
    }

    /**
     * The host must be a BaseActivity; unlike the toolbar helpers, this cast is not checked.
     */
    fun hideKeyboard() {
        (activity as BaseActivity).hideKeyboard()
    }

    /**
     * HTTP errors reach the user only when the code equals HTTP_BAD_REQUEST; other HTTP codes are
     * neither shown nor logged. IO errors show their own message. Anything else, including a null
     * error, shows the generic internal-error text.
     */
    fun handleError(error: Throwable?, logTag: String) {
        when (error) {
            is HttpException -> {
                if (error.code() == HTTP_BAD_REQUEST) {
                    showToast(error.localizedMessage)
                    Log.d(logTag, error.localizedMessage)
                }
            }
            is IOException -> {
                showToast(error.localizedMessage)
                Log.d(logTag, error.localizedMessage)
            }
            else -> {
                showToast(ERROR_MESSAGE_INTERNAL_ERROR)
                Log.d(logTag, error?.localizedMessage.toString())
            }
        }
    }

    /**
     * Does nothing when the host is not a BaseActivity; end is passed through unchanged.
     */
    fun setToolbarTitle(title: String, end : Boolean = false) {
        (activity as? BaseActivity)?.apply {
            setToolbarTitle(title, end)
        }
    }

    fun setToolbarTitles(title: String, subtitle: String, end : Boolean) {
        (activity as? BaseActivity)?.apply {
            setToolbarTitles(title, subtitle, end)
        }
    }

    /**
     * On a "success" status this stores the session, picks a practice, syncs the persistent
     * account and analytics, then loads data and navigates. On any other status it restores the
     * progress view and the login button and shows a toast. signUp selects the analytics event and
     * adds a registration date. bioSignInRequested matters only when the user goes to the home
     * screen.
     */
    fun handleSignInResponse(result: SignInResponse, username: String, password: String, signUp: Boolean?, progress: View, bioSignInRequested: Boolean, navController: NavController) {
        if (result.status == "success") {
            // logoutCleanup runs before the new user, password and username are stored.
            SharingManager.logoutCleanup()
            SharingManager.configureSikkaUser(result.sikkaUser)
            SharingManager.password = password
            SharingManager.username = username
            SharedPreferenceManager.putPersistentString("username", username)
            SharedPreferenceManager.remove("inactive_timestamp")
            // Read before any persistent write below so it holds the previously stored account; ""
            // is the fallback.
            val currentAccountId = SharedPreferenceManager.getPersistentUserId("")
            val selectedAccountId = SharingManager.sikkaUser?.accountId
            val selectedPracticeId = SharingManager.selectedProfile?.practiceId

            // Picks the practice whose id matches the selected profile's practiceId; if several
            // match, the last one wins.
            if (SharingManager.sikkaUser != null && SharingManager.sikkaUser?.practices != null) {
                for (practice in SharingManager.sikkaUser?.practices!!) {
                    if (practice.practiceId == selectedPracticeId) {
                        SharingManager.selectedPractice = practice
                    }
                }
            }
            // Falls back to the first practice when none matched and the list is not empty.
            if (SharingManager.selectedPractice == null && SharingManager.sikkaUser != null && SharingManager.sikkaUser?.practices != null && SharingManager.sikkaUser?.practices?.isNotEmpty() == true) {
                SharingManager.selectedPractice = SharingManager.sikkaUser?.practices!![0]
            }
            // Follows the chosen practice, so it is null when the user has no practices.
            SharingManager.custId = SharingManager.selectedPractice?.custId

            // The same map is used for identify and the super properties here, and later for the
            // "Sign In" or "Sign Up" event inside the coroutine.
            val map = HashMap<String, Any?>()
            try {
                map["First Name"] = SharingManager.sikkaUser?.firstname
                map["Last Name"] = SharingManager.sikkaUser?.lastname
                map["Email"] = SharingManager.sikkaUser?.email
                map["AccountID"] = selectedAccountId
                map["Username"] = username
                map["Payment Provider"] = SharingManager.paymentProvider
                // OfficeID and MasterId both carry the master id and are added only when it is
                // non-empty.
                if (SharingManager.masterId.isNotNullAndNotEmpty()) {
                    map["OfficeID"] = SharingManager.masterId
                    map["MasterId"] = SharingManager.masterId
                }
                if (SharingManager.practiceId.isNotNullAndNotEmpty()) {
                    map["PracticeID"] = SharingManager.practiceId
                }
                // The patient id comes from the second profile (index 1) only, and only when at
                // least two profiles exist and that id is non-empty.
                if ((SharingManager.sikkaUser?.profiles?.size ?: 0) > 1 && SharingManager.sikkaUser?.profiles?.get(1)?.patientId?.isNotEmpty() == true) {
                    map["PatientID"] = SharingManager.sikkaUser?.profiles?.get(1)?.patientId
                }
                if (signUp == true) {
                    // Locale.US keeps the yyyy-MM-dd output in ASCII digits whatever the device
                    // locale is.
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    map["Registration Date"] = dateFormat.format(Date())
                }
                MixpanelManager.mixpanel?.identify(map["AccountID"] as String?)
                MixpanelManager.mixpanel?.registerSuperPropertiesMap(map)
                MixpanelManager.mixpanel?.people?.setMap(map)
            }catch (e : Exception){
                Log.e(BaseFragment::class.simpleName, "signUp: trackUser"+e.message)
            }
            // Stored "" means first use, so the account is just stored. Stored "A1" against
            // selected "a1" matches case-insensitively, so nothing changes. Stored "A1" against
            // "B2" clears all persistent preferences before storing "B2".
            if (currentAccountId != null && currentAccountId.isEmpty()) {
                SharedPreferenceManager.storePersistentUser(selectedAccountId)
            } else if (!currentAccountId.equals(selectedAccountId, true)) {
                SharedPreferenceManager.persistentClear()
                SharedPreferenceManager.storePersistentUser(selectedAccountId)
            }
            // Set on every successful sign-in, not only on sign-up.
            SharedPreferenceManager.putBoolean("signed_up", true)
            // The scope has its own Job and is not tied to the fragment's lifecycle. Later UI
            // steps go through activity?.runOnUiThread, so they are skipped if the fragment is
            // detached by then.
            CoroutineScope(Dispatchers.IO + Job()).launch {
                // Payment data is loaded only when a payment provider is set, and it finishes
                // before connections are requested.
                if (SharingManager.paymentProvider.isNotEmpty()) {
                    withContext(Dispatchers.IO) {
                        RetrofitFactory.getPaymentCards()
                        RetrofitFactory.getPaymentRequests()
                    }
                }
                // A network failure leaves response null, so sign-in still goes on to the next
                // screen.
                val response = withContext(Dispatchers.IO) {
                    try {
                        // execute() is a blocking call, which is acceptable here because this runs
                        // on the IO dispatcher.
                        V3Api.create().getConnections(SharingManager.unencryptedAuthToken, SharingManager.sikkaUser?.accountId).execute()
                    } catch (e: IOException) {
                        Log.d(BaseFragment::class.simpleName, "callGetConnectionsRequestV3: ${e.message}")
                        null
                    }
                }
                // An unsuccessful HTTP response is dropped silently; only a successful response
                // whose status is not "success" shows a toast.
                if (response != null) {
                    if (response.isSuccessful) {
                        val resp = response.body()
                        if ("success" == resp?.status) {
                            val connections = resp?.response
                            // Connections are keyed by accountId; if two share an id, the later
                            // one overwrites the earlier.
                            val connectionsById : Map<String?, Connection?> = connections?.map { it?.accountId to it }?.toMap() ?: HashMap()
                            SharingManager.connectionMap = connectionsById.toMutableMap() as MutableMap<String, Connection>
                            if (SharingManager.connectionMap.isNotEmpty()) {
                                // The connection maps are insertion-ordered, so the selected
                                // connection is the first account in response order.
                                SharingManager.selectedConnection = ArrayList(SharingManager.connectionMap.values)[0]
                                // Missing unread counts become 0.
                                SharingManager.unreadMessageCount = SharingManager.selectedConnection?.unreadCount ?: 0
                            }
                        } else {
                            activity?.runOnUiThread { showToast(ERROR_MESSAGE_INTERNAL_ERROR) }
                            Log.d(BaseFragment::class.simpleName, "callGetConnectionsRequestV3: ${response.code()}")
                        }
                    }
                }
                // The event is sent after the connection step, whatever that step's outcome was.
                if(signUp == true){
                    MixpanelManager.mixpanel?.trackMap("Sign Up", map)
                }else{
                    MixpanelManager.mixpanel?.trackMap("Sign In", map)
                }
                // All view, navigation and activity calls are made on the main thread.
                activity?.runOnUiThread {
                    (activity as? MainActivity)?.togglePayments()
                    (activity as? MainActivity)?.setupNavBar()
                    progress.visibility = View.GONE
                    // Pops up to and including the current destination so Back does not return to
                    // the sign-in screen; id 0 is used when there is no current destination.
                    val navOptions = NavOptions.Builder()
                            .setPopUpTo(navController.currentDestination?.id ?: 0, true)
                    // With virtual consent given, the session-expired flag is cleared and home is
                    // shown, then the biometric prompt appears if requested. Otherwise the consent
                    // screen is shown and no biometric prompt is offered.
                    if (SharingManager.sikkaUser?.isVirtualConsentGiven == true) {
                        SharingManager.sessionExpired = false
                        navController.navigate(R.id.homeFragment, null, navOptions.build())
                        if (bioSignInRequested) {
                            (activity as? MainActivity)?.promptToEnableBioSignIn(password)
                        }
                    } else {
                        navController.navigate(R.id.virtualServicesConsentFragment, null, navOptions.build())
                    }
                }
            }
            // Runs right after the launch, on the caller's thread, so the patient and provider
            // requests overlap the coroutine.
            handleActionSignIn()
        } else {
            // A refused sign-in also enables Log in again, as its error branch does (no such view
            // on sign-up).
            activity?.runOnUiThread {
                progress.visibility = View.GONE
                view?.findViewById<View>(R.id.login_button)?.isEnabled = true
            }
            // A 409 conflict means the credentials are already in use. Otherwise the server's
            // short message is shown, or the generic text when it is empty.
            if (result.statusCode != null && result.statusCode == HttpURLConnection.HTTP_CONFLICT) {
                showToast("This email/phone number is already being used. Please sign in or create a new account using different credentials.")
            } else if (result.message?.message?.shortMessage?.isNotEmpty() == true) {
                showToast(result.message?.message?.shortMessage!!)
            } else {
                showToast(ERROR_MESSAGE_INTERNAL_ERROR)
            }
        }
    }

    /**
     * loginTimeStamp is set once the requests are started, not when they finish, because both
     * calls return before their responses arrive.
     */
    private fun handleActionSignIn() {
        try {
            getPatients()
            getProviders()
            SharingManager.loginTimeStamp = System.currentTimeMillis()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The request runs on a new thread and its result is handled on the main thread. A null body
     * does nothing. A failed request goes to handleError.
     */
    private fun getProviders() {
        var provider: ProviderV2?
        val cysaLinProviders = ArrayList<ProviderV2>()
        val provMap: MutableMap<String?, ProviderV2?> = mutableMapOf()
        V2Api.create().getProvidersV2(SharingManager.unencryptedAuthToken)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe({ response: Response<JsonElement> ->
                if (response.body() != null) {
                    // A single object yields a provider map with one entry.
                    if (response.body()!!.isJsonObject) {
                        provider = Gson().fromJson(response.body()!!.asJsonObject, ProviderV2::class.java)
                        cysaLinProviders.add(Gson().fromJson(response.body()!!.asJsonObject, ProviderV2::class.java))
                        provMap[provider?.providerId] = provider
                        SharingManager.providerMap = provMap
                        Log.d(TAG, "Call Success: callGetProvidersRequestV2")
                    } else {
                        try {
                            // The expected shape is [ { "items": [ ... ] } ]. An empty array or a
                            // missing "items" field throws into the catch below.
                            val array = response.body()!!.asJsonArray
                            val items = array.get(0).asJsonObject.get("items").asJsonArray
                            for (i in 0 until items.size()) {
                                val providerJson = items[i].asJsonObject
                                provider = Gson().fromJson<ProviderV2>(providerJson.toString(), ProviderV2::class.java)
                                cysaLinProviders.add(Gson().fromJson<ProviderV2>(providerJson.toString(), ProviderV2::class.java))
                                provMap[provider?.providerId] = provider
                            }
                            // The shared map is replaced only after every item has parsed; a
                            // failure midway keeps the previous map.
                            SharingManager.providerMap = provMap
                            Log.d(TAG, "Call Success 2: callGetProvidersRequestV2")
                        } catch (e: Exception) {
                            e.printStackTrace()
                            showToast(ERROR_MESSAGE_INTERNAL_ERROR)
                            Log.d("Call Error: ", "callGetProvidersRequestV2: ${response.code()}")
                        }
                    }
                }
            }, { error: Throwable? -> handleError(error, "callGetProvidersRequestV2") })
    }

    /**
     * The veterinary path is chosen by a case-insensitive match of profileType; every other type
     * uses the V2 patient request.
     */
    private fun getPatients() {
        try {
            if (VETERINARY.equals(SharingManager.profileType, true)) {
                getVetPatients()
            } else {
                callGetPatientsRequestV2()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The filtering rule depends on the profile. For a dental profile marked adult, a patient is
     * kept only if their cell or email matches the signed-in user's, ignoring case, and the
     * deceased check is not applied. For all other profiles, deceased patients are dropped.
     */
    private fun callGetPatientsRequestV2() {
        var patient: PatientV2? = null
        val patMap: MutableMap<String?, PatientV2?> = mutableMapOf()
        V2Api.create().getPatientsV2(SharingManager.unencryptedAuthToken)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe({ response: Response<JsonElement> ->
                if (response.body() != null) {
                    if (response.body()!!.isJsonObject) {
                        patient = Gson().fromJson(response.body()!!.asJsonObject, PatientV2::class.java)
                        if (DENTAL.equals(SharingManager.profileType, true) && SharingManager.selectedProfile?.isAdultPatient == true) {
                            // String?.equals treats two nulls as equal, so a patient and a user
                            // who both lack a cell number match here.
                            if (patient?.cell.equals(SharingManager.sikkaUser?.cell, true)
                                    || patient?.email.equals(SharingManager.sikkaUser?.email, true)
                            ) {
                                patMap[patient?.patientId] = patient
                            }
                        } else if (PatientV2.STATUS_DECEASED.equals(patient?.status, true)) {
                            //Do nothing.
                        } else {
                            patMap[patient?.patientId] = patient
                        }
                        // setPatientId runs only after patientMap has been replaced.
                        SharingManager.patientMap = patMap
                        SharingManager.setPatientId()
                    } else {
                        try {
                            val array = response.body()!!.asJsonArray
                            // This is the same [ { "items": [ ... ] } ] shape as for providers;
                            // each item is filtered with the rule above.
                            val items = array.get(0).asJsonObject.get("items").asJsonArray
                            for (i in 0 until items.size()) {
                                val patientJson = items[i].asJsonObject
                                patient = Gson().fromJson<PatientV2>(patientJson, PatientV2::class.java)
                                if (DENTAL.equals(SharingManager.profileType, true) && SharingManager.selectedProfile?.isAdultPatient == true) {
                                    if (patient?.cell.equals(SharingManager.sikkaUser?.cell, true)
                                            || patient?.email.equals(SharingManager.sikkaUser?.email, true)
                                    ) {
                                        patMap[patient?.patientId] = patient
                                    }
                                } else if (PatientV2.STATUS_DECEASED.equals(patient?.status, true)) {
                                    //Do nothing.
                                } else {
                                    patMap[patient?.patientId] = patient
                                }
                            }
                            SharingManager.patientMap = patMap
                            SharingManager.setPatientId()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            showToast(ERROR_MESSAGE_INTERNAL_ERROR)
                            Log.d("Call Error: ", "callGetPatientsRequestV2: ${response.code()}")
                        }
                    }
                    // This runs after either branch, even after a parse failure, and looks up the
                    // patient in whatever map SharingManager then holds.
                    SharingManager.patient = SharingManager.patientMap[SharingManager.patientId]
                }
            }, { error: Throwable? -> handleError(error, "callGetPatientsRequestV2") })
    }

    /**
     * The request also sends the guarantor id. Deceased patients are skipped in both response
     * shapes. Unlike the V2 path, no patient id or current patient is set here. Because
     * VetPatientV2 values are stored in a PatientV2 map, VetPatientV2 must be a PatientV2 subtype.
     */
    private fun getVetPatients() {
        val patMap: MutableMap<String?, PatientV2?> = mutableMapOf()

        V2Api.create().getVetPatientsV2(SharingManager.unencryptedAuthToken, SharingManager.guarantorId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe({ response: Response<JsonObject?> ->
                if (response.body() != null) {
                    try {
                        // The body is first read as one patient; if that throws, the catch tries
                        // the "items" array shape.
                        val patient = Gson().fromJson(response.body(), VetPatientV2::class.java)
                        if (PatientV2.STATUS_DECEASED.equals(patient?.status, true)) {
                            // The patient is deceased.
                        } else {
                            patMap[patient?.patientId] = patient
                        }
                        SharingManager.patientMap = patMap
                        Log.d(TAG, "Call Success: callGetVetPatientsRequestV2")
                    } catch (e: Exception) {
                        try {
                            // The fallback reads the same body with org.json instead of Gson.
                            val array = JSONArray(response.body())
                            val items = array.getJSONObject(0).getJSONArray("items")
                            for (i in 0 until items.length()) {
                                val patientJson = items.getJSONObject(i)
                                val patient = Gson().fromJson(patientJson.toString(), VetPatientV2::class.java)
                                if (PatientV2.STATUS_DECEASED.equals(patient?.status, true)) {
                                    // The patient is deceased.
                                } else {
                                    patMap[patient?.patientId] = patient
                                }
                            }
                            // As with providers, the map is replaced only after every item has
                            // parsed.
                            SharingManager.patientMap = patMap
                            Log.d(TAG, "Call Success 2: callGetVetPatientsRequestV2")
                        } catch (e: Exception) {
                            e.printStackTrace()
                            showToast(ERROR_MESSAGE_INTERNAL_ERROR)
                            Log.d("Call Error: ", "callGetVetPatientsRequestV2: ${response.code()}")
                        }
                    }
                }
            }, { error: Throwable? -> handleError(error, "callGetVetPatientsRequestV2") })
    }
}
