/*
 * Drives a two-phase password reset screen. Phase one sends the username to request a verification
 * code, and phase two sends the username, code and new password. One next button serves both
 * phases: `step` picks the branch in onClick, and it moves from 1 to 2 only after a successful
 * code request has swapped the visible layout through showVerificationCode. TextWatchers set up in
 * onViewCreated enable or grey out the button as fields are filled, while onClick validates again,
 * shows a progress overlay and sends the V3Api request through RxJava. Each reply hides the
 * progress, shows a toast, and then either advances, leaves the screen with navigateUp, or
 * re-enables the button; onDestroyView disposes the pending request.
 */
package com.cysalin.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.drivemode.android.typeface.TypefaceHelper
import com.cysalin.R
import com.cysalin.manager.MixpanelManager
import com.cysalin.network.V3Api
import com.cysalin.utils.VALID_PASSWORD_CASE_REGEX
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ForgotFragment : BaseFragment(), View.OnClickListener {
    /**
     * Set in onViewCreated and read only after a successful reset, so a click cannot reach it
     * before it is initialised.
     */
    lateinit var navController: NavController
    var step: Int? = 1
    /**
     * Holds only the latest request subscription; each new request overwrites it, so onDestroyView
     * disposes just the most recent one.
     */
    private var requestDisposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The safe call means no screen-view event is recorded while the Mixpanel instance is
        // null, and the screen still opens.
        MixpanelManager.mixpanel?.trackMap(
            "Screen View", mapOf("Screen Name" to "Forgot Password")
        )

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_forgot, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        navController = Navigation.findNavController(view)

        // The cast requires the layout's root to be a LinearLayout; any other root type would
        // throw ClassCastException here.
        TypefaceHelper.getInstance().setTypeface(view as LinearLayout, "fonts/HelveticaNeue.ttf")
        // The three explanatory texts get the italic face in separate calls after the root
        // layout's call.
        TypefaceHelper.getInstance().setTypeface(
            requireView().findViewById<TextView>(R.id.code_sent_text), "fonts/HelveticaNeueItalic.ttf"
        )
        TypefaceHelper.getInstance().setTypeface(
            requireView().findViewById<TextView>(R.id.code_info_text), "fonts/HelveticaNeueItalic.ttf"
        )
        TypefaceHelper.getInstance().setTypeface(
            requireView().findViewById<TextView>(R.id.reset_password_text), "fonts/HelveticaNeueItalic.ttf"
        )

        // The fragment itself is the click listener, and onClick filters on the next_button id.
        requireView().findViewById<TextView>(R.id.next_button).setOnClickListener(this)

        // During the username phase only this field gates the button: any non-empty text enables
        // it, and clearing the field greys it out and disables it again.
        requireView().findViewById<EditText>(R.id.email_edit_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().isNotEmpty()) {
                    requireView().findViewById<TextView>(R.id.next_button).setTextColor(resources.getColor(R.color.white))
                    requireView().findViewById<TextView>(R.id.next_button)
                        .setBackgroundResource(R.drawable.primary_button_background)
                    requireView().findViewById<TextView>(R.id.next_button).isEnabled = true
                } else {
                    requireView().findViewById<TextView>(R.id.next_button).setTextColor(resources.getColor(R.color.grey))
                    requireView().findViewById<TextView>(R.id.next_button)
                        .setBackgroundResource(R.drawable.login_button_background_unselected)
                    requireView().findViewById<TextView>(R.id.next_button).isEnabled = false
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // The code, password and confirm watchers share one rule: the button is enabled only when
        // all three fields are non-empty. Each watcher reads the other two fields live and uses
        // its own new text `s`, because the changed field's Editable may not yet be read as final.
        requireView().findViewById<EditText>(R.id.code_edit_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (requireView().findViewById<EditText>(R.id.password_edit_text).text.isNotEmpty()
                    && requireView().findViewById<EditText>(R.id.confirm_password_edit_text).text.isNotEmpty()
                    && s.toString().isNotEmpty()
                ) {
                    requireView().findViewById<TextView>(R.id.next_button).setTextColor(resources.getColor(R.color.white))
                    requireView().findViewById<TextView>(R.id.next_button)
                        .setBackgroundResource(R.drawable.primary_button_background)
                    requireView().findViewById<TextView>(R.id.next_button).isEnabled = true
                } else {
                    requireView().findViewById<TextView>(R.id.next_button).setTextColor(resources.getColor(R.color.grey))
                    requireView().findViewById<TextView>(R.id.next_button)
                        .setBackgroundResource(R.drawable.login_button_background_unselected)
                    requireView().findViewById<TextView>(R.id.next_button).isEnabled = false
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        requireView().findViewById<EditText>(R.id.password_edit_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Same three-field rule as the code watcher, here triggered by edits to the new
            // password.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                if (requireView().findViewById<EditText>(R.id.confirm_password_edit_text).text.isNotEmpty()
                    && requireView().findViewById<EditText>(R.id.code_edit_text).text.isNotEmpty()
                    && s.toString().isNotEmpty()
                ) {
                    requireView().findViewById<TextView>(R.id.next_button).setTextColor(resources.getColor(R.color.white))
                    requireView().findViewById<TextView>(R.id.next_button)
                        .setBackgroundResource(R.drawable.primary_button_background)
                    requireView().findViewById<TextView>(R.id.next_button).isEnabled = true
                } else {
                    requireView().findViewById<TextView>(R.id.next_button).setTextColor(resources.getColor(R.color.grey))
                    requireView().findViewById<TextView>(R.id.next_button)
                        .setBackgroundResource(R.drawable.login_button_background_unselected)
                    requireView().findViewById<TextView>(R.id.next_button).isEnabled = false
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        requireView().findViewById<EditText>(R.id.confirm_password_edit_text)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // Same three-field rule again, triggered by edits to the confirmation field. For
                // example, code "123", password "Abcdefgh" and an empty confirmation keep the
                // button disabled until one character is typed.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (requireView().findViewById<EditText>(R.id.code_edit_text).text.isNotEmpty()
                        && requireView().findViewById<EditText>(R.id.password_edit_text).text.isNotEmpty()
                        && s.toString().isNotEmpty()
                    ) {
                        requireView().findViewById<TextView>(R.id.next_button)
                            .setTextColor(resources.getColor(R.color.white))
                        requireView().findViewById<TextView>(R.id.next_button)
                            .setBackgroundResource(R.drawable.primary_button_background)
                        requireView().findViewById<TextView>(R.id.next_button).isEnabled = true
                    } else {
                        requireView().findViewById<TextView>(R.id.next_button)
                            .setTextColor(resources.getColor(R.color.grey))
                        requireView().findViewById<TextView>(R.id.next_button)
                            .setBackgroundResource(R.drawable.login_button_background_unselected)
                        requireView().findViewById<TextView>(R.id.next_button).isEnabled = false
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A reply that arrives after the view is gone has no screen to update.
        requestDisposable?.dispose()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.next_button -> {
                // hasError collects every failed check so all field errors are shown together,
                // instead of stopping at the first one.
                var hasError = false
                // Errors from the previous tap are cleared first so only the checks that fail on
                // this tap show a message.
                requireView().findViewById<EditText>(R.id.email_edit_text).error = null
                requireView().findViewById<EditText>(R.id.code_edit_text).error = null
                requireView().findViewById<EditText>(R.id.password_edit_text).error = null
                requireView().findViewById<EditText>(R.id.confirm_password_edit_text).error = null
                // step selects which phase the single next button drives: 1 requests a code for
                // the username, 2 submits code plus new password. No other value is ever assigned,
                // so any other value would make the click do nothing.
                if (step == 1) { // request a verification code for the username
                    // Only emptiness is checked here; the username is not trimmed, so a value made
                    // only of spaces passes and is sent as is.
                    if (requireView().findViewById<EditText>(R.id.email_edit_text).text.toString().isEmpty()) {
                        requireView().findViewById<EditText>(R.id.email_edit_text).error =
                            "Username is a mandatory field."
                        hasError = true
                    }

                    if (!hasError) {
                        // The button is disabled before the request so repeated taps cannot send
                        // duplicate code requests; a failure or an error status re-enables it,
                        // while success leaves it off until the step 2 fields are filled.
                        requireView().findViewById<TextView>(R.id.next_button).isEnabled = false
                        // The progress overlay is hidden again in every callback branch, both
                        // success and failure.
                        requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.VISIBLE
                        // The server receives the fixed account type "patient" and the username
                        // under the key "un".
                        val requestMap = mapOf(
                            "account_type" to "patient",
                            "un" to requireView().findViewById<EditText>(R.id.email_edit_text).text.toString()
                        )
                        // Network work runs on the io scheduler and results are delivered on the
                        // main thread.
                        requestDisposable = V3Api.create()
                            .verificationCode(requestMap).observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io()).subscribe(Consumer {
                                // The activity?. guard skips the UI update when the fragment is no
                                // longer attached to an activity.
                                activity?.runOnUiThread {
                                    requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.GONE
                                    // Only a status equal to exactly "error" counts as a failure;
                                    // any other status value takes the success path.
                                    if (!it.status.equals("error")) {
                                        showVerificationCode()
                                        // step switches to 2 only after the layout swap, and only
                                        // in the success branch, so a failed request keeps the
                                        // user on the username step with the same handler path.
                                        step = 2
                                    } else {
                                        // The server's message is shown when present, otherwise a
                                        // generic fallback is shown.
                                        showToast(it.message ?: "Error sending code.")
                                        requireView().findViewById<TextView>(R.id.next_button).isEnabled = true
                                    }
                                }
                            }, Consumer {
                                // A transport or parsing failure lands here rather than in the
                                // status check, is logged under the class's simple name, and shows
                                // a separate message.
                                Log.e(ForgotFragment::class.simpleName, it.message.toString())
                                activity?.runOnUiThread {
                                    requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.GONE
                                    showToast("Error sending verification code. Please check email address.")
                                    requireView().findViewById<TextView>(R.id.next_button).isEnabled = true
                                }
                            })
                    }
                } else if (step == 2) {
                    // Every check below runs even after an earlier one fails, so several fields
                    // can show errors at once.
                    if (requireView().findViewById<EditText>(R.id.code_edit_text).text.toString().isEmpty()) {
                        requireView().findViewById<EditText>(R.id.code_edit_text).error =
                            "Verification Code is a mandatory field."
                        hasError = true
                    }
                    // The password checks each assign the same field's error, so when several
                    // fail, the last one assigned is the message shown. For example, "abc def" (7
                    // chars) first gets the spaces message, which the length message then
                    // replaces.
                    if (requireView().findViewById<EditText>(R.id.password_edit_text).text.toString().contains(" ")) {
                        hasError = true
                        requireView().findViewById<EditText>(R.id.password_edit_text).error =
                            "Invalid password: password cannot contain spaces"
                        requireView().findViewById<EditText>(R.id.password_edit_text).requestFocus()
                    }
                    // The 8 and 64 bounds are inclusive limits: a length of exactly 8 or exactly
                    // 64 passes both checks.
                    if (requireView().findViewById<EditText>(R.id.password_edit_text).text.toString().length < 8) {
                        requireView().findViewById<EditText>(R.id.password_edit_text).error =
                            "Password must be at least 8 characters"
                        requireView().findViewById<EditText>(R.id.password_edit_text).requestFocus()
                        hasError = true
                    }
                    if (requireView().findViewById<EditText>(R.id.password_edit_text).text.toString().length > 64) {
                        requireView().findViewById<EditText>(R.id.password_edit_text).error =
                            "Password cannot exceed 64 characters"
                        requireView().findViewById<EditText>(R.id.password_edit_text).requestFocus()
                        hasError = true
                    }

                    // matches() needs the whole password to fit VALID_PASSWORD_CASE_REGEX, not
                    // just a part of it.
                    if (!requireView().findViewById<EditText>(R.id.password_edit_text).text.toString()
                            .matches(Regex(VALID_PASSWORD_CASE_REGEX))
                    ) {
                        requireView().findViewById<EditText>(R.id.password_edit_text).error =
                            "Password must contain a combination of upper and lower case letters"
                        requireView().findViewById<EditText>(R.id.password_edit_text).requestFocus()
                        hasError = true
                    }

                    // This comparison is exact and case-sensitive. Because this check runs last,
                    // its requestFocus call wins, so the confirmation field takes focus whenever
                    // the passwords differ.
                    if (requireView().findViewById<EditText>(R.id.password_edit_text).text.toString() != requireView().findViewById<EditText>(
                            R.id.confirm_password_edit_text
                        ).text.toString()
                    ) {
                        requireView().findViewById<EditText>(R.id.confirm_password_edit_text).error =
                            "Passwords do not match."

                        requireView().findViewById<EditText>(R.id.confirm_password_edit_text).requestFocus()
                        hasError = true
                    }

                    if (!hasError) {
                        // The button is disabled for the length of the request, for the same
                        // duplicate-tap reason as in step 1.
                        requireView().findViewById<TextView>(R.id.next_button).isEnabled = false
                        requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.VISIBLE

                        // The request map is built inside a main-thread coroutine, so the EditText
                        // reads stay on the main thread; the RxJava chain below does its own
                        // scheduling for the network call itself.
                        CoroutineScope(Dispatchers.Main).launch {

                            // The username comes from the step 1 field, which is hidden but still
                            // holds the text the code was requested for.
                            val requestMap = mapOf(
                                "account_type" to "patient",
                                "un" to requireView().findViewById<EditText>(R.id.email_edit_text).text.toString(),
                                "pw" to requireView().findViewById<EditText>(R.id.password_edit_text).text.toString(),
                                "vcode" to requireView().findViewById<EditText>(R.id.code_edit_text).text.toString()
                            )

                            // This reassignment replaces the step 1 subscription, so onDestroyView
                            // now disposes the reset request instead.
                            requestDisposable = V3Api.create()
                                .resetPassword(requestMap).observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io()).subscribe(Consumer {
                                    activity?.runOnUiThread {
                                        requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.GONE
                                        // Only this exact sikkaStatusCode value is treated as
                                        // success; any other code, including a missing one, takes
                                        // the incorrect-code branch.
                                        if (it.sikkaStatusCode.equals("API4001")) {
                                            showToast("Password reset successfully.")
                                            // navigateUp leaves this screen and returns to the
                                            // previous destination in the navigation graph.
                                            navController.navigateUp()
                                        } else {
                                            showToast("Incorrect verification code, please check your code and try again.")
                                            // Re-enabling lets the user correct the code and
                                            // resubmit without waiting for a watcher event.
                                            requireView().findViewById<TextView>(R.id.next_button).isEnabled = true

                                        }
                                    }
                                }, Consumer {
                                    // A network or parsing failure shows the same incorrect-code
                                    // message as a rejected reply, and nothing is logged here.
                                    activity?.runOnUiThread {
                                        requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.GONE
                                        showToast("Incorrect verification code, please check your code and try again.")
                                        requireView().findViewById<TextView>(R.id.next_button).isEnabled = true

                                    }
                                })
                        }
                    }
                }
            }
        }
    }

    /**
     * Swaps the step 1 layout for the step 2 layout and relabels the shared button. The button is
     * disabled at the end because the code and password fields start empty; the step 2 watchers
     * re-enable it once all three are filled.
     */
    private fun showVerificationCode() {
        requireView().findViewById<TextView>(R.id.next_button).text = "Reset Password"
        // The code_sent_text view gets its wording from the forgot_password_description string
        // resource.
        requireView().findViewById<TextView>(R.id.code_sent_text).text = getString(R.string.forgot_password_description)
        requireView().findViewById<LinearLayout>(R.id.layoutStep1).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.layoutStep2).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.next_button).setBackgroundResource(R.drawable.login_button_background_unselected)
        requireView().findViewById<TextView>(R.id.next_button).isEnabled = false
    }
}
