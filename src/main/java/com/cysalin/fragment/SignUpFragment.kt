/*
 * Runs the sign-up screen, where a user enters a verification code, a birthday picked from a date
 * dialog, a password typed twice and a terms checkbox, then registers with the server. Tapping
 * Sign Up checks the network, then checks every field; only when all pass does it pick a push
 * token and call callSignUp. The token is taken from SharedPreferenceManager if present, otherwise
 * fetched from FirebaseInstanceId and stored first. callSignUp sends the request and hands the
 * reply to handleSignInResponse, or turns the error into a message. The birthday string and the
 * request's Disposable are the fields shared across these steps.
 */
package com.cysalin.fragment

import android.app.DatePickerDialog
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.drivemode.android.typeface.TypefaceHelper
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.cysalin.R
import com.cysalin.manager.MixpanelManager
import com.cysalin.manager.SharedPreferenceManager
import com.cysalin.model.SignInResponse
import com.cysalin.model.body.BirthdateSignUpBody
import com.cysalin.network.V3Api
import com.cysalin.utils.VALID_PASSWORD_CASE_REGEX
import com.cysalin.utils.isNotNullAndNotEmpty
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SignUpFragment : BaseFragment() {

    private var birthdate: String? = null
    private var signUpDisposable: Disposable? = null
    lateinit var navController: NavController

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Logs a Screen View event each time the view is built, so returning to this screen counts
        // again.
        MixpanelManager.mixpanel?.trackMap("Screen View", mapOf<String, String>(Pair("Screen Name", "Sign Up")))
        return inflater.inflate(R.layout.fragment_sign_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be set before initListeners, because the log-in and terms handlers navigate through
        // navController.
        navController = Navigation.findNavController(view)
        // The picked birthday outlives a recreated screen, as the field's text does.
        birthdate = savedInstanceState?.getString("birthdate") ?: birthdate

        initListeners()

        // Set the custom typefaces
        TypefaceHelper.getInstance().setTypeface(view as RelativeLayout, "fonts/HelveticaNeue.ttf")
        // These per-view fonts override the base font just applied to the whole layout, so they
        // have to come after it.
        TypefaceHelper.getInstance().setTypeface(requireView().findViewById(R.id.patient_text) as TextView, "fonts/HelveticaNeueMedium.ttf")
        TypefaceHelper.getInstance().setTypeface(requireView().findViewById(R.id.sign_up_button) as TextView, "fonts/HelveticaNeueMedium.ttf")
        TypefaceHelper.getInstance().setTypeface(requireView().findViewById(R.id.mobilizer_text) as TextView, "fonts/HelveticaNeueLight.ttf")
        TypefaceHelper.getInstance().setTypeface(requireView().findViewById(R.id.log_in_text) as TextView, "fonts/HelveticaNeueLight.ttf")
        TypefaceHelper.getInstance().setTypeface(requireView().findViewById(R.id.welcome_text) as TextView, "fonts/HelveticaNeueLight.ttf")

        requireView().findViewById<EditText>(R.id.birthday_edit_text).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The picker opens on today's date, read from a fresh Calendar at each tap.
                val c = Calendar.getInstance()
                val year = c.get(Calendar.YEAR)
                val month = c.get(Calendar.MONTH)
                val day = c.get(Calendar.DAY_OF_MONTH)

                // With no attached activity the let yields null and the tap shows nothing.
                val datePickerDialog = activity?.let {
                    DatePickerDialog(it,
                            object : DatePickerDialog.OnDateSetListener {

                                override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int,
                                                       dayOfMonth: Int) {
                                    // The Calendar starts at the current moment and only year,
                                    // month and day are replaced, so the time of day is kept but
                                    // never shown in either format.
                                    val birthdateCal = Calendar.getInstance()
                                    birthdateCal.set(Calendar.YEAR, year)
                                    birthdateCal.set(Calendar.MONTH, monthOfYear)
                                    birthdateCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                                    // The server copy uses ISO order; picking 5 March 1990 gives
                                    // monthOfYear 2, because months count from zero, so birthdate
                                    // becomes "1990-03-05".
                                    birthdate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthdateCal.time)

                                    // The same pick shows as "03/05/1990" in the field; the field
                                    // text is only checked for emptiness, and birthdate is what
                                    // callSignUp sends.
                                    requireView().findViewById<EditText>(R.id.birthday_edit_text).setText(SimpleDateFormat("MM/dd/yyyy", Locale.US).format(birthdateCal.time))
                                }
                            }, year, month, day)
                }
                datePickerDialog?.show()
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with the restore in onViewCreated; if nothing was picked, null is saved and the
        // restore leaves birthdate as it was.
        outState.putString("birthdate", birthdate)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A reply that arrives after the view is gone has no screen to update.
        signUpDisposable?.dispose()
    }

    override fun onPause() {
        super.onPause()

        // Logged on every pause, whatever the cause, including leaving the screen after a
        // successful sign-up.
        MixpanelManager.mixpanel?.trackMap(MixpanelManager.Event.EVENT_REGISTRATION, mapOf(MixpanelManager.Property.PROPERTY_ACTION to MixpanelManager.Value.VALUE_DROP_OFF))
    }

    /**
     * Wires all the screen's click and check handlers; it reads views through requireView, so it
     * is only valid once the view exists.
     */
    private fun initListeners() {
        // Listener for the Log in button
        requireView()
            .findViewById<TextView>(R.id.log_in_text)
            .setOnClickListener {
                // Both log-in texts lead to the same sign-in action.
                navController.navigate(R.id.actionSignIn)
            }

        // Listener for the Log in button
        requireView()
            .findViewById<TextView>(R.id.log_in_text_2)
            .setOnClickListener {
                navController.navigate(R.id.actionSignIn)
            }

        // Listener for the Sign Up button
        requireView()
            .findViewById<TextView>(R.id.sign_up_button)
            .setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Runs before any field check, so with no network the user sees only the
                        // toast and no field errors.
                        if (!isNetworkAvailable()) {
                            showToast("No network connection, please connect to a network and try again…")
                            return
                        }

                        // Every check below runs even after one fails, so each bad field gets its
                        // own error at once instead of one per tap.
                        var hasError = false

                        // If no verification code, prompt the user
                        if (requireView().findViewById<EditText>(R.id.code_edit_text).text.length == 0) {
                            requireView().findViewById<EditText>(R.id.code_edit_text).error = "Verification code is a mandatory field."
                            // Each failing check takes focus in turn, so focus ends on the last
                            // failing field in check order, for example the password rather than
                            // the code.
                            requireView().findViewById<EditText>(R.id.code_edit_text).requestFocus()
                            hasError = true
                        }

                        // If no birthday, prompt the user
                        if (requireView().findViewById<EditText>(R.id.birthday_edit_text).text.length == 0) {
                            requireView().findViewById<EditText>(R.id.birthday_edit_text).error = "Your birthday is a mandatory field."
                            requireView().findViewById<EditText>(R.id.birthday_edit_text).requestFocus()
                            hasError = true
                        }

                        // If password has spaces, prompt the user
                        val password = requireView().findViewById<EditText>(R.id.password_edit_text).text.toString()

                        // The password is read once here and reused by the checks that follow;
                        // only the literal space character is rejected, not tabs or other
                        // whitespace.
                        if (password.contains(" ")) {
                            requireView().findViewById<EditText>(R.id.password_edit_text).error = "Invalid password: password cannot contain spaces"
                            requireView().findViewById<EditText>(R.id.password_edit_text).requestFocus()
                            hasError = true
                        }

                        // If password < 8, prompt the user
                        if (password.length < 8) {
                            // For example "abc" (length 3) fails here; because later checks write
                            // to the same field, the message that stays is from the last password
                            // check that fails.
                            requireView().findViewById<EditText>(R.id.password_edit_text).error = "Password must be at least 8 characters"
                            requireView().findViewById<EditText>(R.id.password_edit_text).requestFocus()
                            hasError = true
                        }

                        // If password > 64, prompt the user
                        if (password.length > 64) {
                            requireView().findViewById<EditText>(R.id.password_edit_text).error = "Password cannot exceed 64 characters"
                            requireView().findViewById<EditText>(R.id.password_edit_text).requestFocus()
                            hasError = true
                        }

                        // Check password strength: needs both upper and lower case letters
                        if (!Regex(VALID_PASSWORD_CASE_REGEX).matches(password)) {
                            // If the case pattern also rejects the password, this message replaces
                            // the length or space message set above.
                            requireView().findViewById<EditText>(R.id.password_edit_text).error = "Password must contain a combination of upper and lower case letters"
                            requireView().findViewById<EditText>(R.id.password_edit_text).requestFocus()
                            hasError = true
                        }

                        // If passwords don't match, prompt the user
                        if (requireView().findViewById<EditText>(R.id.password_edit_text).text.toString() != requireView().findViewById<EditText>(R.id.confirm_password_edit_text).text.toString()) {
                            // Compares the two raw texts exactly; a mismatch marks the confirm
                            // field, which then takes focus over the password field.
                            requireView().findViewById<EditText>(R.id.confirm_password_edit_text).error = "Passwords do not match."
                            requireView().findViewById<EditText>(R.id.confirm_password_edit_text).requestFocus()
                            hasError = true
                        }

                        // If user doesn't agree to Terms, prompt the user
                        if (!requireView().findViewById<CheckBox>(R.id.agree_check_box).isChecked && !hasError) {
                            // Only checked when nothing else failed, so the alert never appears on
                            // top of field errors.
                            showSimpleAlert(null, "You must accept our Terms of Service before you register")
                            hasError = true
                        }

                        // If no errors, call the server
                        if (!hasError) {
                            // Show the progress bar
                            requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE

                            // The sign-up event is logged once the form passes, before the token
                            // is known or the request sent.
                            MixpanelManager.mixpanel?.trackMap(MixpanelManager.Event.EVENT_REGISTRATION, mapOf(MixpanelManager.Property.PROPERTY_ACTION to MixpanelManager.Value.VALUE_SIGN_UP))

                            // Read the stored FCM reg token and the android id
                            val fcmToken = SharedPreferenceManager.getFCMRegistrationToken()
                            // Settings.Secure.ANDROID_ID is passed as the device id; activity may
                            // be null here, and it goes to the lookup as is.
                            val androidID = Settings.Secure.getString(activity?.contentResolver, Settings.Secure.ANDROID_ID)

                            if (fcmToken.isNotNullAndNotEmpty()) {
                                // The check above means the stored token is used directly; the
                                // elvis only satisfies the String parameter.
                                callSignUp(androidID, fcmToken ?: "", password)
                            } else {
                                // Register for FCM
                                FirebaseInstanceId.getInstance().instanceId
                                    .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                                        // Both listeners get the same failure, but only onFailure
                                        // calls callSignUp, so sign-up runs once for it.
                                        override fun onComplete(task: Task<InstanceIdResult>) {
                                            // A failed token fetch still signs up with an empty
                                            // token, once, from the failure listener below, so
                                            // registration does not depend on push setup.
                                            if (!task.isSuccessful) {
                                                Log.e(
                                                    SignUpFragment::class.java.simpleName,
                                                    "getInstanceId failed: ${task.exception!!.localizedMessage}"
                                                )
                                                return
                                            }

                                            // A fresh token is saved before sign-up, so the next
                                            // attempt takes the stored-token branch and skips this
                                            // fetch.
                                            if (task.result?.token.isNotNullAndNotEmpty()) {
                                                task.result?.token?.let {
                                                    // Store the FCM token in the SharedPreferenceManager to use later
                                                    SharedPreferenceManager.putFCMRegistrationToken(it)
                                                    callSignUp(androidID, it, password)
                                                }
                                            }
                                        }
                                    })
                                    .addOnFailureListener(object : OnFailureListener {
                                        // Signs up with an empty token so a push setup failure
                                        // never blocks registration.
                                        override fun onFailure(e: Exception) {
                                            Log.e(
                                                SignUpFragment::class.java.simpleName,
                                                "getInstanceId failed: ${e.localizedMessage}"
                                            )

                                            // If we can't get the reg token, still let them sign up
                                            callSignUp(androidID, "", password)
                                        }
                                    })
                            }
                        }
                    }
                })

        // Listener for the Terms text
        requireView().findViewById<TextView>(R.id.terms_text).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Opens the terms screen; the checkbox state is untouched by it.
                navController.navigate(R.id.termsFragment)
            }
        })

        requireView().findViewById<CheckBox>(R.id.agree_check_box).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            // The warning shows on every switch to checked, including re-checking after an
            // uncheck; unchecking shows nothing.
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    // Show an alert urging the user not to use in emergency situations
                    showAlert("Not to be used in emergency situations!", "Important: Patient Mobilizer should not be used in emergency situations. In case of an emergency, please head to the nearest hospital or call the local emergency services.", "OK", null, null, null, false, false)
                }
            }
        })
    }

    /**
     * Builds the request from the current code field, birthdate and today's date, sends it, and
     * keeps the subscription in signUpDisposable for onDestroyView to cancel; a second call
     * replaces the held Disposable.
     */
    fun callSignUp(androidId: String, fcmToken: String, password: String) {
        // Start the timer in mixpanel
        MixpanelManager.mixpanel?.timeEvent("Sign Up")

        // Now make the call
        val verificationCode = requireView().findViewById<EditText>(R.id.code_edit_text).text.toString()
        // Copied from the picker result, kept across a recreated screen; it stays null if the field
        // was filled without the picker, and is sent as is.
        val birthday = birthdate
        // Today's date in the device's time zone, in the same yyyy-MM-dd form as the birthday.
        val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time)

        // Arguments are positional, so their order must match the BirthdateSignUpBody constructor.
        val birthdateSignUpBody = BirthdateSignUpBody("android", "cysaLin", androidId, fcmToken, password, verificationCode, birthday, currentDate)

        // subscribeOn puts the network call on the io scheduler, and observeOn delivers both the
        // reply and the error on the main thread, where views can be touched.
        signUpDisposable = V3Api.create().signUp(birthdateSignUpBody)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(object : Consumer<SignInResponse> {
                override fun accept(signInResponse: SignInResponse) {
                    // The email is the sign-in name when it is non-empty; otherwise the cell
                    // number, or "" when the user or cell is missing, and this name goes to
                    // handleSignInResponse.
                    val username = if (signInResponse.sikkaUser?.email?.isNotEmpty() == true) {
                        signInResponse.sikkaUser?.email
                    } else {
                        signInResponse.sikkaUser?.cell ?: ""
                    }

                    // Use the email to sign in or the cell phone
                    handleSignInResponse(
                        signInResponse,
                        username ?: "",
                        password,
                        true,
                        requireView().findViewById(R.id.progress),
                        false, navController
                    )
                }
            }, object : Consumer<Throwable> {
                override fun accept(error: Throwable) {
                    // Hides the spinner first so every error branch leaves the screen usable.
                    requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.INVISIBLE

                    Log.e(SignUpFragment::class.java.simpleName, "signIn error: ${error.localizedMessage}")

                    // Status codes are found by searching the error message, checked in order, so
                    // a message that contains both "409" and "401" gets the already-signed-up
                    // toast.
                    when {
                        // A throwable without a message matches neither status.
                        error.localizedMessage?.contains("409") == true -> {
                            Toast.makeText(context, "You have already signed up. Your account exists. Please log in.", Toast.LENGTH_LONG).show()
                        }
                        error.localizedMessage?.contains("401") == true -> {
                            Toast.makeText(context, "Incorrect verification code or birthday. Please check the code we emailed to you and try again.", Toast.LENGTH_LONG).show()
                        }
                        else -> {
                            // Any other failure shows the raw message, so the user sees the error
                            // text unchanged.
                            showToast("Error signing up: ${error.localizedMessage}")
                        }
                    }
                }
            })
    }
}
