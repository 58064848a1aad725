/*
 * Drives the sign-in screen: it fills the username from stored preferences, checks both fields,
 * and sends a sign-in request built from the device's Android ID, a push token and today's date.
 * Control runs from the login button or a fingerprint prompt into signIn, which uses a stored push
 * token or else asks Firebase for one, then into callSignIn, which sends the body and hands a
 * success to handleSignInResponse on the main thread. Fingerprint sign-in decrypts a stored
 * encrypted password with a cipher returned by BiometricPrompt and then takes the same signIn
 * path. The request subscription is kept in signInDisposable so onDestroyView can dispose of it.
 */
package com.cysalin.fragment

import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.drivemode.android.typeface.TypefaceHelper
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.cysalin.R
import com.cysalin.manager.MixpanelManager
import com.cysalin.manager.SharedPreferenceManager
import com.cysalin.manager.SharingManager
import com.cysalin.model.V2Error
import com.cysalin.model.body.SignInBody
import com.cysalin.network.V3Api
import com.cysalin.utils.BiometricUtils
import com.cysalin.utils.ByteArrayUtil
import com.cysalin.utils.CryptographyManager
import com.cysalin.utils.ERROR_MESSAGE_INTERNAL_ERROR
import com.cysalin.utils.ERROR_MESSAGE_INVALID_UN_PW
import com.cysalin.utils.ERROR_MESSAGE_USER_TYPE_INCORRECT
import com.cysalin.utils.HTTP_BAD_REQUEST
import com.cysalin.utils.InvalidCharacterWatcher
import com.cysalin.utils.LAST_LOGGED_IN_USERNAME
import com.cysalin.utils.isNotNullAndNotEmpty
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.jetbrains.anko.alert
import retrofit2.HttpException

class SignInFragment : BaseFragment() {

    /**
     * Set in onViewCreated; the click listeners and the success callback read it, so nothing may
     * use it before the view exists.
     */
    lateinit var navController: NavController
    /**
     * Set to true when the fingerprint option was tapped but no stored username and encrypted
     * password could be used; every later sign-in response receives it, and nothing here sets it
     * back to false.
     */
    private var bioSignInRequested: Boolean = false
    /**
     * Holds the password decrypted after a successful fingerprint scan; the login button's handler
     * uses its own local password and leaves this field alone.
     */
    private var password: String? = null
    /**
     * Replaced on each callSignIn, so only the most recent request is disposed of in
     * onDestroyView.
     */
    private var signInDisposable: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Runs on every view creation, so coming back to this screen from the back stack logs
        // another screen view.
        MixpanelManager.mixpanel?.trackMap(
            "Screen View",
            mapOf<String, Any>("Screen Name" to "Sign In")
        )
        return inflater.inflate(R.layout.fragment_sign_in, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navController = Navigation.findNavController(view)
        requireView().findViewById<EditText>(R.id.email_edit_text).setText(SharedPreferenceManager.getString(LAST_LOGGED_IN_USERNAME, ""))

        // This replaces the text set just above, so the field ends up showing the persistent
        // "username" entry.
        requireView().findViewById<EditText>(R.id.email_edit_text)
            .setText(SharedPreferenceManager.getPersistentString("username", ""))
        // Must come after the view exists, because every listener is attached through requireView.
        initListeners()

        TypefaceHelper.getInstance().setTypeface(
            requireView().findViewById<LinearLayout>(R.id.layoutSignIn),
            "fonts/HelveticaNeue.ttf"
        )
        TypefaceHelper.getInstance().setTypeface(
            requireView().findViewById<TextView>(R.id.patient_text),
            "fonts/HelveticaNeueMedium.ttf"
        )
        TypefaceHelper.getInstance().setTypeface(
            requireView().findViewById<TextView>(R.id.login_button),
            "fonts/HelveticaNeueMedium.ttf"
        )
        TypefaceHelper.getInstance().setTypeface(
            requireView().findViewById<TextView>(R.id.mobilizer_text),
            "fonts/HelveticaNeueLight.ttf"
        )
        TypefaceHelper.getInstance().setTypeface(
            requireView().findViewById<TextView>(R.id.sign_up_text),
            "fonts/HelveticaNeueLight.ttf"
        )

        // Fingerprint sign in - start.
        if (BiometricUtils.isHardwareSupported(context)) {
            // Only hardware support decides visibility; enrollment and availability are checked on
            // each tap, so a fingerprint enrolled later works without reopening the screen.
            requireView().findViewById<LinearLayout>(R.id.fingerprint_layout).visibility = View.VISIBLE

            requireView().findViewById<LinearLayout>(R.id.fingerprint_layout).setOnClickListener {
                context?.let {
                    // The result picks the branch: no enrolled fingerprint shows setup
                    // instructions, any other code except success shows a generic unavailable
                    // message, and success goes on to the stored credentials.
                    val canAuthenticate = BiometricManager.from(it).canAuthenticate()
                    if (canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                        activity?.alert("You haven't set up fingerprint log in on this device.\n\nGo to the settings on your device and add at least one fingerprint before trying to enable fingerprint log in for Practice Mobilizer.") {
                            positiveButton("OK") {

                            }
                        }?.show()
                    } else if (canAuthenticate != BiometricManager.BIOMETRIC_SUCCESS) {
                        activity?.alert("Fingerprint log in is not available for Patient Mobilizer for your device/settings right now.") {
                            positiveButton("OK") {

                            }
                        }?.show()
                    } else {
                        try {
                            // The key from R.string.pwbio names both this stored value and the
                            // cipher key used in promptToBioSignIn.
                            val encrypted = SharedPreferenceManager.getPersistentString(
                                getString(R.string.pwbio),
                                ""
                            ) ?: ""
                            val username = SharedPreferenceManager.getPersistentString("username", "") ?: ""

                            // Both values must be present; if either is empty the user is asked to
                            // sign in with a password first, and the flag goes along with that
                            // response.
                            if (username.isNotEmpty() && encrypted.isNotEmpty()) {
                                promptToBioSignIn(encrypted)
                            } else {
                                bioSignInRequested = true
                                activity?.alert("Log in using your email/username and password to enable fingerprint log in") {
                                    positiveButton("OK") {

                                    }
                                }?.show()
                            }
                        } catch (e: Exception) {
                            // Any exception while reading the stored values is treated the same as
                            // missing credentials.
                            bioSignInRequested = true
                            activity?.alert("Log in using your email/username and password to enable fingerprint log in") {
                                positiveButton("OK") {

                                }
                            }?.show()
                        }
                    }
                }
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.fingerprint_layout).visibility = View.GONE
        }
        // Fingerprint sign in - end.
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A reply that arrives after the view is gone has no screen to update.
        signInDisposable?.dispose()
    }

    private fun initListeners() {
        // Each watcher is given the same EditText it listens to, plus the activity.
        requireView().findViewById<EditText>(R.id.email_edit_text)
            .addTextChangedListener(
                InvalidCharacterWatcher(
                    requireView().findViewById<EditText>(R.id.email_edit_text),
                    activity
                )
            )
        requireView().findViewById<EditText>(R.id.password_edit_text)
            .addTextChangedListener(
                InvalidCharacterWatcher(
                    requireView().findViewById<EditText>(R.id.password_edit_text),
                    activity
                )
            )
        // The keyboard's Go action reuses the login button's click path, so it goes through the
        // same network check and validation; returning false leaves the event unconsumed.
        requireView().findViewById<EditText>(R.id.password_edit_text)
            .setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    requireView().findViewById<TextView>(R.id.login_button).performClick()
                }
                return@setOnEditorActionListener false
            }

        requireView().findViewById<TextView>(R.id.login_button).setOnClickListener {
            // Checked first, so while offline no field is validated and no hint is changed.
            if (!isNetworkAvailable()) {
                showToast("No network connection, please connect to a network and try again…")
                return@setOnClickListener
            }
            // Both fields are checked before the request is skipped, so an empty email and an
            // empty password are marked together.
            var hasError = false
            // The predicate strips every leading and trailing character at or below the space,
            // including tabs and newlines; " \tabc\n" becomes "abc".
            val email: String = requireView().findViewById<EditText>(R.id.email_edit_text).text.toString().trim { it <= ' ' }
            val password: String = requireView().findViewById<EditText>(R.id.password_edit_text).text.toString().trim { it <= ' ' }
            if (email.isEmpty()) {
                // Clearing the text lets the red "required" hint show, because a hint only appears
                // on an empty field; a field holding only spaces would otherwise keep them.
                requireView().findViewById<EditText>(R.id.email_edit_text).setText("")
                requireView().findViewById<EditText>(R.id.email_edit_text)
                    .setHint("required")
                requireView().findViewById<EditText>(R.id.email_edit_text)
                    .setHintTextColor(Color.RED)
                hasError = true
            }

            if (password.isEmpty()) {
                requireView().findViewById<EditText>(R.id.password_edit_text).setText("")
                requireView().findViewById<EditText>(R.id.password_edit_text)
                    .setHint("required")
                requireView().findViewById<EditText>(R.id.password_edit_text)
                    .setHintTextColor(Color.RED)
                hasError = true
            }
            if (!hasError) {
                // The progress bar is hidden again by the error callback only while the fragment
                // is visible; on success it is handed to handleSignInResponse.
                requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                MixpanelManager.mixpanel?.trackMap(
                    MixpanelManager.Event.EVENT_REGISTRATION,
                    mapOf<String, Any>(MixpanelManager.Property.PROPERTY_ACTION to MixpanelManager.Value.VALUE_SIGN_IN)
                )
                // Runs before every password sign-in attempt, ahead of the token lookup.
                SharingManager.logoutCleanup()
                signIn(email, password)
            }
        }
        // Navigation happens before the event is tracked.
        requireView().findViewById<TextView>(R.id.forgot_text).setOnClickListener {
            navController.navigate(R.id.actionForgotPassword)
            MixpanelManager.mixpanel?.trackMap(
                MixpanelManager.Event.EVENT_REGISTRATION,
                mapOf<String, Any>(MixpanelManager.Property.PROPERTY_ACTION to MixpanelManager.Value.VALUE_FORGOT_PASSWORD)
            )
        }

        requireView().findViewById<TextView>(R.id.sign_up_text).setOnClickListener {
            navController.navigate(R.id.actionSignUp)
        }

        requireView().findViewById<TextView>(R.id.sign_up_text_2).setOnClickListener {
            navController.navigate(R.id.actionSignUp)
        }

        // A tap on the background closes the keyboard.
        requireView().findViewById<LinearLayout>(R.id.layoutSignIn).setOnClickListener {
            hideKeyboard()
        }
    }

    private fun signIn(username: String, password: String) {
        // Starts Mixpanel's timer for the "Sign In" event, so that event records a duration when
        // it is tracked later.
        MixpanelManager.mixpanel?.timeEvent("Sign In")
        val fcmRegistrationToken = SharedPreferenceManager.getFCMRegistrationToken()

        // A stored token skips the Firebase lookup entirely.
        if (isNotNullAndNotEmpty(fcmRegistrationToken)) {
            callSignIn(username, password, fcmRegistrationToken ?: "")
        } else {
            FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(OnCompleteListener<InstanceIdResult> { task ->
                    // A failed lookup signs in once, without a token, from the failure listener.
                    if (!task.isSuccessful) {
                        return@OnCompleteListener
                    }
                    //retrieve firebase token
                    if (isNotNullAndNotEmpty(task.result?.token)) {
                        // The token is stored, so later sign-ins take the fast path; a successful
                        // result with an empty token does not reach callSignIn.
                        task.result?.token?.let {
                            SharedPreferenceManager.putFCMRegistrationToken(it)
                            callSignIn(username, password, it)
                        }
                    }
                })
                .addOnFailureListener { e -> callSignIn(username, password, "") }
        }
    }

    private fun callSignIn(
        username: String,
        password: String,
        deviceToken: String
    ) {
        val androidId = Settings.Secure.getString(
            this.activity?.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        // The date uses the "yyyy-MM-dd" pattern with Locale.US, so the digits stay ASCII whatever
        // the device language is.
        val data = SignInBody(
            "Android",
            "cysaLin",
            username,
            password,
            androidId,
            deviceToken,
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        )

        //save push token
        if (isNotNullAndNotEmpty(deviceToken)) {
            // Only a non-empty token is saved, so a sign-in without a token leaves an earlier
            // pushToken in place.
            SharingManager.pushToken = deviceToken
        }

        // subscribeOn sends the request to an IO thread wherever it sits in the chain, and
        // observeOn delivers both callbacks on the main thread, which the view updates need.
        signInDisposable = V3Api.create().signIn(data)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { response ->
                    handleSignInResponse(response, username, password, false, requireView().findViewById<ProgressBar>(R.id.progress), bioSignInRequested, navController)
                },
                { error ->
                    if (isVisible) {
                        requireView().findViewById<ProgressBar>(R.id.progress).visibility =
                            View.INVISIBLE
                        // Re-enables the button that the fingerprint path disabled before signing
                        // in.
                        requireView().findViewById<TextView>(R.id.login_button).isEnabled = true

                        // The error body is parsed into V2Error to look for a message the server
                        // meant for the user; an empty or non-JSON body has none.
                        if (error is HttpException) {
                            val serverError = try {
                                Gson().fromJson(
                                    error.response()?.errorBody()?.string(),
                                    V2Error::class.java
                                )
                            } catch (e: JsonSyntaxException) {
                                null
                            }

                            // Order of choice: the server's long message first, then 400 or 401 as
                            // bad credentials, then the generic message; a 401 whose body has no
                            // longMessage shows ERROR_MESSAGE_INVALID_UN_PW, while a 500 carrying
                            // a longMessage shows that text.
                            if (serverError?.response?.longMessage?.isNotEmpty() == true) {
                                showToast(serverError?.response?.longMessage)
                            } else if (error.code() == HTTP_BAD_REQUEST || error.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                showToast(ERROR_MESSAGE_INVALID_UN_PW)
                            } else {
                                showToast(ERROR_MESSAGE_INTERNAL_ERROR)
                            }
                        } else if (error is IOException) {
                            // Connection failures and timeouts arrive as IOException and show
                            // their own localized text.
                            showToast(error.localizedMessage)
                        } else {
                            if (isNotNullAndNotEmpty(error.message)) {
                                // Other errors are matched against
                                // ERROR_MESSAGE_USER_TYPE_INCORRECT, ignoring case, to catch a
                                // provider account signing into the patient app.
                                if (error.message?.equals(
                                        ERROR_MESSAGE_USER_TYPE_INCORRECT,
                                        ignoreCase = true
                                    ) == true
                                ) {
                                    showToast("You can’t login to the Patient app as a Provider! Please download Practice Mobilizer")
                                } else {
                                    showToast(error.message.toString())
                                }
                            } else {
                                showToast(ERROR_MESSAGE_INTERNAL_ERROR)
                            }
                        }
                    }
                })
    }

    /* Fingerprint Auth - start */
    private fun promptToBioSignIn(encryptedPassword: String) {
        // A new CryptographyManager is made for each prompt, and the success callback uses this
        // same instance to decrypt.
        val cryptoManager = CryptographyManager()

        // The cipher is set up for decryption with the key named by R.string.pwbio and the IV
        // bytes stored under R.string.ivbio, read back through ByteArrayUtil.
        val cipher = cryptoManager.getInitializedCipherForDecryption(
            getString(R.string.pwbio),
            ByteArrayUtil.decodeBytes(SharedPreferenceManager.getPersistentString(getString(R.string.ivbio), "") ?: "")
        )

        val biometricPrompt =
            BiometricPrompt(this, ContextCompat.getMainExecutor(context), object : BiometricPrompt.AuthenticationCallback() {
                // Errors, including a cancel through the negative button, are only logged, and the
                // screen stays as it was.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    Log.d(SignInFragment::class.simpleName, "$errorCode :: $errString")
                }

                // Called for a scan that was read but not matched; the prompt stays open so the
                // user can try again.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Log.d(SignInFragment::class.simpleName, "Authentication failed for an unknown reason")
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    Log.d(SignInFragment::class.simpleName, "Authentication was successful")

                    // Decrypts with the cipher returned in the result rather than the local one;
                    // the !! throws if the result carries no cipher.
                    password = cryptoManager.decryptData(
                        ByteArrayUtil.decodeBytes(encryptedPassword),
                        result.cryptoObject?.cipher!!
                    )

                    // No field validation happens on this path, so the button is disabled and
                    // progress is shown here before signIn.
                    requireView().findViewById<TextView>(R.id.login_button).setEnabled(false)
                    requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                    // The username is read again from persistent storage rather than from the
                    // email field.
                    signIn(SharedPreferenceManager.getPersistentString("username", "") ?: "", password ?: "")
                }
            })
        biometricPrompt.authenticate(createPromptInfo(), BiometricPrompt.CryptoObject(cipher))
    }

    /**
     * Confirmation is turned off so a recognised fingerprint signs in without an extra tap; the
     * builder requires negative button text unless device-credential fallback is allowed.
     */
    private fun createPromptInfo(): BiometricPrompt.PromptInfo =
        BiometricPrompt.PromptInfo.Builder()
            .setTitle("Fingerprint sign in")
            .setDescription("Sign in using your fingerprint scan to access Patient Mobilizer")
            .setConfirmationRequired(false)
            .setNegativeButtonText("CANCEL")
            .build()
    /* Fingerprint Auth - end */
}
