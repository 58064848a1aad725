/*
 * Shows the virtual services consent form stored on the shared user record and lets the user sign
 * it by typing a name, unless the navigation argument says consent was already given. The form
 * HTML is wrapped in a styled page and loaded into a WebView; if no form is on record, the screen
 * navigates back instead. In signing mode, a text watcher styles the consent button, the keyboard
 * Go action clicks it, and a click sends the name through a Retrofit call. That call is kept in a
 * field so onDestroyView can cancel it. On success the shared user record is marked as consented,
 * the name is appended to the stored form, and navigation moves on.
 */
package com.cysalin.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.drivemode.android.typeface.TypefaceHelper
import com.google.gson.JsonObject
import com.cysalin.R
import com.cysalin.activity.MainActivity
import com.cysalin.manager.MixpanelManager
import com.cysalin.manager.SharingManager
import com.cysalin.model.body.SendConsentEmailBody
import com.cysalin.network.RetrofitFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VirtualServicesConsentFragment : BaseFragment() {

    /**
     * Assigned in onViewCreated and used there to navigate up when no form exists; reading it
     * before assignment throws, as with any unset lateinit.
     */
    lateinit var navController: NavController
    private val args: VirtualServicesConsentFragmentArgs by navArgs()
    /**
     * Holds the most recently enqueued consent request so that onDestroyView can cancel a reply
     * that is still pending.
     */
    private var consentCall: Call<JsonObject>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as? MainActivity)?.showToolbar()
        MixpanelManager.mixpanel?.trackMap("Screen View", mapOf("Screen Name" to "Virtual Services Consent"))
        return inflater.inflate(R.layout.fragment_virtual_services_consent, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A reply that arrives after the view is gone has no screen to update.
        consentCall?.cancel()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        navController = Navigation.findNavController(view)
        // INVISIBLE hides the progress indicator but keeps its space in the layout; it becomes
        // visible only while a consent request is running.
        requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.INVISIBLE
        // The cast requires the layout's root view to be a NestedScrollView, otherwise it throws
        // ClassCastException.
        TypefaceHelper.getInstance().setTypeface(view as NestedScrollView, "fonts/HelveticaNeue.ttf")

        setToolbarTitle("Virtual Services Consent")

        // This string is built before the null checks below, so a missing form would appear in it
        // as the text "null". That case never reaches the WebView, because both branches navigate
        // up instead of loading.
        val html = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n" +
                "<html>\n" +
                "<head>\n" +
                "  <style type=\"text/css\">\n" +
                "    @font-face {\n" +
                "        font-family: MyFont;\n" +
                "        src: url(\"file:///android_asset/fonts/HelveticaNeueLight.ttf\")\n" +
                "    }\n" +
                "    body {\n" +
                "        font-family: MyFont;\n" +
                "        font-size: medium;\n" +
                "        padding: 0 5pt 5pt 5pt;\n" +
                "        background: #F5F5F5;\n" +
                "    }\n" +
                "  </style>\n" +
                "</head>\n" +
                "<body>\n\n" + SharingManager.sikkaUser?.virtualConsentForm

        // A true "given" means view-only mode: the name input, progress indicator and button are
        // removed with GONE, and only the form text remains.
        if (args.given) {
            requireView().findViewById<LinearLayout>(R.id.input_layout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.layout_button).visibility = View.GONE

            if (SharingManager.sikkaUser != null && !SharingManager.sikkaUser!!.virtualConsentForm.isNullOrEmpty()) {
                // The page is passed in as a string with UTF-8 encoding rather than fetched from a
                // URL.
                requireView().findViewById<WebView>(R.id.consent_text).loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            } else navController.navigateUp()
        } else {
            if (SharingManager.sikkaUser != null && !SharingManager.sikkaUser!!.virtualConsentForm.isNullOrEmpty()) {
                requireView().findViewById<WebView>(R.id.consent_text).loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            } else navController.navigateUp()

            // Only afterTextChanged and beforeTextChanged are empty; onTextChanged does all the
            // work on each edit.
            requireView().findViewById<EditText>(R.id.name_edit_text).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Enables the button for any non-empty text; the stricter length rule is
                    // applied only in the click listener.
                    if (requireView().findViewById<EditText>(R.id.name_edit_text).text.toString().isNotEmpty() && s.toString().isNotEmpty()) {
                        requireView().findViewById<TextView>(R.id.consent_button).setTextColor(resources.getColor(R.color.white))
                        requireView().findViewById<TextView>(R.id.consent_button).setBackgroundResource(R.drawable.primary_button_background)
                        requireView().findViewById<TextView>(R.id.consent_button).isClickable = true
                    } else {
                        requireView().findViewById<TextView>(R.id.consent_button).setTextColor(resources.getColor(R.color.grey))
                        requireView().findViewById<TextView>(R.id.consent_button).setBackgroundResource(R.drawable.login_button_background_unselected)
                        requireView().findViewById<TextView>(R.id.consent_button).isClickable = false
                    }
                }
            })

            // Returning false leaves the editor action unconsumed, so the keyboard's default
            // handling still runs after the click.
            requireView().findViewById<EditText>(R.id.name_edit_text).setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    requireView().findViewById<TextView>(R.id.consent_button).performClick()
                }
                false
            }

            requireView().findViewById<TextView>(R.id.consent_button).setOnClickListener {
                val name = requireView().findViewById<EditText>(R.id.name_edit_text).text.toString()
                // Needs more than four characters: "Jane" (4) gets the toast, while "Jane D" (6)
                // proceeds.
                if (name.length > 4) {
                    requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.VISIBLE
                    // The name is read on the main thread; Retrofit delivers callbacks on the main
                    // thread on Android, so the view updates in them stay on the UI thread.
                    CoroutineScope(Dispatchers.Main + Job()).launch {
                        // The name sent is reread from the field at this point, not taken from the
                        // captured name. An empty string is sent when the account id or the
                        // selected practice is null.
                        RetrofitFactory.makeV3Service().sendConsentEmail(SendConsentEmailBody(
                                SharingManager.getAccountId() ?: "",
                                requireView().findViewById<EditText>(R.id.name_edit_text).text.toString(),
                                SharingManager.selectedPractice?.name ?: ""
                        )).also { consentCall = it }.enqueue(object : Callback<JsonObject> {
                            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                                // A call canceled with the view reports here, with no view left.
                                if (call.isCanceled) return
                                requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.INVISIBLE
                                Toast.makeText(context, "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show()
                            }

                            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                                // Runs for every HTTP reply, so the spinner is hidden for error
                                // statuses as well as successes.
                                requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.INVISIBLE

                                // isSuccessful covers 2xx status codes; any other status shows the
                                // generic failure toast.
                                if (response.isSuccessful) {
                                    SharingManager.sikkaUser?.virtualConsentGiven = true
                                    // Appends the signed name after a space, e.g. a form ending
                                    // "...agree." becomes "...agree. Jane Doe". A later view-only
                                    // visit then shows the name. When sikkaUser is null, both
                                    // safe-call assignments are skipped.
                                    SharingManager.sikkaUser?.virtualConsentForm = "${SharingManager.sikkaUser?.virtualConsentForm} $name"
                                    SharingManager.sessionExpired = false
                                    // Uses the view passed to onViewCreated to find the controller
                                    // and move to the after-consent destination.
                                    Navigation.findNavController(view).navigate(R.id.actionHomeAfterConsent)
                                } else Toast.makeText(context, "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show()
                            }
                        })
                    }
                } else Toast.makeText(context, "Please provide your full name before providing consent.", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
