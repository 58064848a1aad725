/*
 * Shows the signed-in user's intake forms from SharingManager in a list headed by a disclaimer
 * row, checks every answer when the save button is tapped, and sends the forms with a Retrofit
 * call. The list and the request body use the same form objects, so their open flags and answers
 * are shared state. onViewCreated builds the list and the button listener. A tap walks forms, then
 * sections, then questions, and stops at the first problem. With no problem the request is
 * enqueued with this fragment as its callback, and onResponse or onFailure hides the progress view
 * and shows a toast.
 */
package com.cysalin.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drivemode.android.typeface.TypefaceHelper
import com.google.gson.internal.LinkedTreeMap
import com.cysalin.R
import com.cysalin.adapter.IntakeFormAdapter
import com.cysalin.manager.MixpanelManager
import com.cysalin.manager.SharingManager
import com.cysalin.model.Form
import com.cysalin.model.Question
import com.cysalin.model.Section
import com.cysalin.model.UpdateIntakeFormsBody
import com.cysalin.model.UpdateIntakeFormsResponse
import com.cysalin.network.RetrofitFactory
import com.cysalin.utils.VALID_EMAIL_REGEX
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_intake_forms.view.*
import org.jetbrains.anko.alert
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class IntakeFormsFragment : BaseFragment(), Callback<UpdateIntakeFormsResponse> {

    /**
     * Used for the toolbar subtitle: 12-hour clock with a leading zero (hh) and an AM/PM marker.
     * Locale.US fixes the month names and marker whatever the device language is.
     */
    private val formatter = SimpleDateFormat("MMM d, yyyy 'at' hh:mma", Locale.US)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Logged each time the view is inflated, so coming back to this screen logs another screen
        // view.
        MixpanelManager.mixpanel?.trackMap("Screen View", mapOf("Screen Name" to "Patient Intake Form"))
        return inflater.inflate(R.layout.fragment_intake_forms, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The open flags live on the shared model objects, so forms expanded on an earlier visit
        // would otherwise still show expanded.
        SharingManager.sikkaUser?.intakeForm?.forms?.forEach { it.open = false }

        // A subtitle is added only when updatedAt is set; otherwise the toolbar shows the title
        // alone.
        SharingManager.sikkaUser?.intakeForm?.updatedAt?.let { setToolbarTitles("Patient Intake Form", "Last updated: ${formatter.format(Date(it))}", true) } ?: setToolbarTitle("Patient Intake Form", true)

        // The cast needs the layout's root view to be a RelativeLayout; any other root throws
        // ClassCastException here.
        TypefaceHelper.getInstance().setTypeface(view as RelativeLayout, "fonts/HelveticaNeue.ttf")

        val layoutManager = LinearLayoutManager(context)
        // The divider reads the orientation before it is set explicitly below; LinearLayoutManager
        // is vertical by default, so both agree.
        val dividerItemDecoration = DividerItemDecoration(
            context,
            layoutManager.orientation
        )
        layoutManager.orientation = RecyclerView.VERTICAL
        requireView().intake_forms_recycler_view.layoutManager = layoutManager
        requireView().intake_forms_recycler_view.addItemDecoration(dividerItemDecoration)

        SharingManager.sikkaUser?.intakeForm?.forms?.let { forms ->
            val formsAndDisclaimer: MutableList<Any> = ArrayList()
            formsAndDisclaimer.add(IntakeFormAdapter.IntakeDisclaimer())
            formsAndDisclaimer.addAll(forms)
            // The callback keeps the tapped form's own flag and clears every other one, so at most
            // one other form stays open. For example, pos 3 keeps forms[2] and closes the rest;
            // pos 0 would close them all.
            requireView().intake_forms_recycler_view.adapter = IntakeFormAdapter(formsAndDisclaimer) { pos ->
                // Position 0 is the disclaimer, so form indexes are shifted by one
                forms.forEachIndexed { index, form ->
                    if (index != pos - 1) { form.open = false }
                }
                // Several rows can change at once, so the whole list is rebound instead of a
                // single item.
                requireView().intake_forms_recycler_view.adapter?.notifyDataSetChanged()
                requireView().intake_forms_recycler_view.scrollToPosition(pos)
            }
        }

        requireView().save_and_submit_button.setOnClickListener {
            var errorMessage: String? = null

            // Read at tap time, so the answers checked are the ones on the model objects now. If
            // any link in the chain is null the list is empty, no error is found and the submit
            // still goes ahead.
            val forms: List<Form> = SharingManager.sikkaUser?.intakeForm?.forms ?: emptyList()

            // Validation stops at the first error found
            run loop@{
                // return@loop leaves the labelled run block, which ends all three nested forEach
                // loops at once; a plain return would only skip to the next question.
                forms.forEach { form ->
                    val sections: List<Section> = form.sections ?: emptyList()
                    sections.forEach { section ->
                        val questions: List<Question> = section.questions ?: emptyList()
                        questions.forEach { question ->
                            when {
                                (question.answer is String) -> {
                                    // The disclaimer signature must come with the insurance company re-entered
                                    if(question.key == "di-si-disclaimerSignature") {
                                        // This runs only when the same form has an "Insurance
                                        // Information" section whose insuranceCo answer is
                                        // non-empty. The checks go in order: answer2 empty, then
                                        // signature null or empty, then answer2 differing from the
                                        // company with case ignored. It only sets errorMessage;
                                        // the when below leaves the loop.
                                        form.sections?.forEach { section ->
                                            if(section.title == "Insurance Information") {
                                                section.questions?.forEach { insuranceQuestion ->
                                                    if(insuranceQuestion.key == "di-ii-insuranceCo" && (insuranceQuestion.answer as? String)?.isNotEmpty() == true) {
                                                        when {
                                                            question.answer2.isNullOrEmpty() -> errorMessage = "Insurance Information - Assignment & Release, Please re-enter your insurance company along with your signature to submit."
                                                            question.signature?.isEmpty() != false -> errorMessage = "Insurance Information - Your signature is required to submit."
                                                            !question.answer2.equals(insuranceQuestion.answer as? String, true) -> errorMessage = "Insurance Information - Assignment & Release, you must re-enter your insurance company exactly as provided above."
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    when {
                                        // Tested first so that an insurance error wins over the
                                        // generic checks for the same question.
                                        errorMessage != null -> return@loop
                                        // "?.isEmpty() != false" is true for an empty string and
                                        // for a failed cast. A signature question gets a message
                                        // without the form title.
                                        question.required == true && (question.answer as? String)?.isEmpty() != false -> {
                                            if (question.type == "signature") {
                                                errorMessage = "Your signature is required to submit."
                                                return@loop
                                            } else {
                                                errorMessage = "${form.title} - \"${question.name}\" is a required field. Please answer all required questions before submitting."
                                                return@loop
                                            }
                                        }
                                        // Reached when the string answer is non-empty but no
                                        // signature data was stored.
                                        question.required == true && question.type == "signature" && question.signature.isNullOrEmpty() -> {
                                            errorMessage = "Your signature is required to submit."
                                            return@loop
                                        }
                                        // This check is not limited to required questions, so an
                                        // optional email left as an empty string is still matched
                                        // against the regex. Only String answers reach it.
                                        question.type == "email" && !VALID_EMAIL_REGEX.toRegex().matches(question.answer as? String ?: "") -> {
                                            errorMessage = "${form.title} - \"${question.name}\" is not a valid email."
                                            return@loop
                                        }
                                    }
                                }
                                (question.answer is LinkedTreeMap<*, *>) -> {
                                    when {
                                        // A required phone answer needs both its "phone" and its
                                        // "type"; an optional one is not checked.
                                        question.required == true && ((question.answer as? LinkedTreeMap<String, String>)?.get("phone")?.isEmpty() != false || (question.answer as? LinkedTreeMap<String, String>)?.get("type")?.isEmpty() != false) -> {
                                            // The cast is unchecked. A missing "phone" or "type"
                                            // key gives null, which counts as empty.
                                            errorMessage = "${form.title} - \"${question.name}\" is a required field. Please answer all required questions before submitting."
                                            return@loop
                                        }
                                    }
                                }
                                (question.answer == null) -> {
                                    // The same insurance check as the String branch, for a
                                    // disclaimer signature whose answer is still null.
                                    if(question.key == "di-si-disclaimerSignature") {
                                        form.sections?.forEach { section ->
                                            if(section.title == "Insurance Information") {
                                                section.questions?.forEach { insuranceQuestion ->
                                                    if(insuranceQuestion.key == "di-ii-insuranceCo" && (insuranceQuestion.answer as? String)?.isNotEmpty() == true) {
                                                        when {
                                                            question.answer2.isNullOrEmpty() -> errorMessage = "Insurance Information - Assignment & Release, Please re-enter your insurance company along with your signature to submit."
                                                            question.signature?.isEmpty() != false -> errorMessage = "Insurance Information - Your signature is required to submit."
                                                            !question.answer2.equals(insuranceQuestion.answer as? String, true) -> errorMessage = "Insurance Information - Assignment & Release, you must re-enter your insurance company exactly as provided above."
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    when {
                                        errorMessage != null -> return@loop
                                        // A null answer fails any required question; only the
                                        // message depends on whether it is a signature.
                                        question.required == true && question.type != "signature" -> {
                                            errorMessage = "${form.title} - \"${question.name}\" is a required field. Please answer all required questions before submitting."
                                            return@loop
                                        }
                                        question.required == true && question.type == "signature" -> {
                                            errorMessage = "Your signature is required to submit."
                                            return@loop
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // errorMessage is null only when the loop finished without a return@loop.
            if (errorMessage == null) {
                // The progress view is hidden again in both onResponse and onFailure.
                requireView().progress.visibility = View.VISIBLE
                // The intake form id, patient id and COVID form account id are passed even when
                // null. The body carries the whole forms list with its current open flags and
                // answers.
                RetrofitFactory.makeV3Service().updateIntakeForms(SharingManager.sikkaUser?.intakeForm?.id, UpdateIntakeFormsBody(SharingManager.sikkaUser?.intakeForm?.forms, SharingManager.patientId, SharingManager.sikkaUser?.covidForm?.patientAccountId)).enqueue(this)
            } else {
                // The alert's OK button only closes the dialog; the answers are left as they are.
                activity?.alert( message = errorMessage ?: "Required field missing. Please answer all required questions before submitting.", title = "Missing required field") {
                    positiveButton("OK") {}
                }?.build()?.show()
            }
        }
    }

    override fun onResponse(
        call: Call<UpdateIntakeFormsResponse>,
        response: Response<UpdateIntakeFormsResponse>
    ) {
        // A non-2xx reply saved nothing, so it is reported as a failure and the user can retry.
        if (!response.isSuccessful) {
            // onFailure hides the progress view and shows the retry toast, so both kinds of
            // failure look the same to the user.
            onFailure(call, HttpException(response))
            return
        }
        // Retrofit delivers callbacks on the main thread; the view is gone if the user left this
        // screen while the request was running.
        view?.progress?.visibility = View.GONE

        // Taken from the response body.
        SharingManager.sikkaUser?.intakeForm?.updatedAt = response.body()?.forms?.updatedAt
        // If the response has no updatedAt, the stored value becomes null and the toolbar keeps
        // the subtitle it already showed.
        SharingManager.sikkaUser?.intakeForm?.updatedAt?.let { setToolbarTitles("Patient Intake Form", "Last updated: ${formatter.format(Date(it))}", true) }

        // All forms are collapsed after a successful save; the adapter is notified only if the
        // view still exists.
        SharingManager.sikkaUser?.intakeForm?.forms?.forEach { it.open = false }
        view?.intake_forms_recycler_view?.adapter?.notifyDataSetChanged()

        showToast("Intake forms updated successfully, thank you!")

        // "Menu" tags submissions made from this screen in the analytics event.
        MixpanelManager.mixpanel?.trackMap("Intake Form Submitted", mapOf("Method" to "Menu"))
    }

    /**
     * Called for network errors and, through onResponse, for non-2xx replies. view is checked for
     * null for the same reason as in onResponse.
     */
    override fun onFailure(call: Call<UpdateIntakeFormsResponse>, t: Throwable) {
        view?.progress?.visibility = View.GONE
        showToast("Error submitting intake form, please try again.")
    }
}
