/*
 * Runs the third step of a parking-lot check-in, where the user reviews and submits the intake
 * forms held on the shared user from SharingManager. onViewCreated colours the step indicator,
 * closes every form and fills a RecyclerView with steps, header and disclaimer rows, then the
 * forms, then the fragment itself. When the adapter calls onSubmit, the answers are walked form by
 * form, and the first failing check opens an alert. With no failure, the forms go to the update
 * service with this fragment as the Retrofit callback. onResponse then swaps the list for the
 * submitted layout, while onFailure only hides the progress and shows a toast.
 */
package com.cysalin.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drivemode.android.typeface.TypefaceHelper
import com.google.gson.internal.LinkedTreeMap
import com.cysalin.R
import com.cysalin.adapter.IntakeFormAdapter
import com.cysalin.manager.MixpanelManager
import com.cysalin.manager.SharingManager
import com.cysalin.model.UpdateIntakeFormsBody
import com.cysalin.model.UpdateIntakeFormsResponse
import com.cysalin.network.RetrofitFactory
import com.cysalin.utils.VALID_EMAIL_REGEX
import org.jetbrains.anko.alert
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class ParkingLotCheckInFragment3: BaseFragment(), IntakeFormAdapter.SubmitIntakeFormListener, Callback<UpdateIntakeFormsResponse> {

    lateinit var navController: NavController

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Logs a screen-view event each time the view is inflated, so returning to this step logs
        // it again.
        MixpanelManager.mixpanel?.trackMap("Screen View", mapOf("Screen Name" to "Parking-Lot Check-In 3"))
        return inflater.inflate(R.layout.fragment_parking_lot_check_in3, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navController = Navigation.findNavController(view)
        // Every form starts closed each time the view is built, whatever state an earlier visit
        // left on the shared forms.
        SharingManager.getSikkaUser()?.intakeForm?.forms?.forEach { it.open = false }
        setToolbarTitle("Parking-Lot Check-In", false)
        // The layout's root must be a RelativeLayout, or this cast throws a ClassCastException.
        TypefaceHelper.getInstance().setTypeface(view as RelativeLayout, "fonts/HelveticaNeue.ttf")
        TypefaceHelper.getInstance().setTypeface(requireView().findViewById<TextView>(R.id.header2_text), "fonts/HelveticaNeueLight.ttf")
        TypefaceHelper.getInstance().setTypeface(requireView().findViewById<TextView>(R.id.notified_text), "fonts/HelveticaNeueLight.ttf")

        // Paints the progress bars up to the first half of step 3, and the two calls after the
        // next block turn the step 2 and 3 circles white on the step drawable.
        requireView().findViewById<View>(R.id.step1_progress_view).setBackgroundColor(resources.getColor(R.color.blue3))
        requireView().findViewById<View>(R.id.step2a_progress_view).setBackgroundColor(resources.getColor(R.color.blue3))
        requireView().findViewById<View>(R.id.step2b_progress_view).setBackgroundColor(resources.getColor(R.color.blue3))
        requireView().findViewById<View>(R.id.step3a_progress_view).setBackgroundColor(resources.getColor(R.color.blue3))

        requireView().findViewById<TextView>(R.id.step2_text).setBackgroundResource(R.drawable.parking_lot_step_circle)
        requireView().findViewById<TextView>(R.id.step2_text).setTextColor(resources.getColor(R.color.white))
        requireView().findViewById<TextView>(R.id.step3_text).setBackgroundResource(R.drawable.parking_lot_step_circle)
        requireView().findViewById<TextView>(R.id.step3_text).setTextColor(resources.getColor(R.color.white))

        requireView().findViewById<TextView>(R.id.header1_text).apply {
            text = "3. Patient Intake Form -"
        }
        requireView().findViewById<TextView>(R.id.header2_text).apply {
            text = "Please update"
        }
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        requireView().findViewById<RecyclerView>(R.id.intake_forms_recycler_view).apply {
            setLayoutManager(layoutManager)
        }
        requireView().findViewById<RecyclerView>(R.id.intake_forms_recycler_view).addItemDecoration(DividerItemDecoration(context, layoutManager.orientation))
        // With no user, intake form or form list, no adapter is set and the list stays empty,
        // though the continue button still works.
        SharingManager.getSikkaUser()?.intakeForm?.forms?.let { forms ->
            val items = mutableListOf<Any>()
            items.add(IntakeFormAdapter.IntakeSteps(3))
            items.add(IntakeFormAdapter.IntakeHeader("3. Patient Intake Form -", "Please update"))
            items.add(IntakeFormAdapter.IntakeDisclaimer())
            items.addAll(forms)
            // The fragment goes last in the item list; it implements SubmitIntakeFormListener, so
            // its onSubmit is what runs the checks below.
            items.add(this)
            requireView().findViewById<RecyclerView>(R.id.intake_forms_recycler_view).apply {
                adapter = IntakeFormAdapter(items) { position ->
                    // The first three adapter items are the steps, header and disclaimer rows
                    forms.forEachIndexed { index, form ->
                        if (index != position - 3) form.open = false
                    }
                    // Every form but the tapped one is closed; the tapped form's own flag is not
                    // changed here. For a tap at adapter position 5, only forms index 2 keeps its
                    // state, and the list scrolls to position 4, the row above it.
                    requireView().findViewById<RecyclerView>(R.id.intake_forms_recycler_view).adapter?.notifyDataSetChanged()
                    requireView().findViewById<RecyclerView>(R.id.intake_forms_recycler_view).scrollToPosition(position-1)
                }
            }
        }
        // Moves on to step 4 whether or not the forms were submitted.
        requireView().findViewById<TextView>(R.id.continue_button).setOnClickListener {
            navController.navigate(R.id.actionParkingLotCheckIn4)
        }
    }

    override fun onSubmit() {
        var errorMessage: String? = null
        val forms = SharingManager.getSikkaUser()?.intakeForm?.forms ?: listOf()
        // The labels let any failed check leave all three loops at once with break@forms, so only
        // the first error found, in form, section and question order, is shown.
        forms@for (form in forms) {
            val sections = form.sections ?: listOf()
            sections@for (section in sections) {
                val questions = section.questions ?: listOf()
                questions@for (question in questions) {
                    when (question.answer) {
                        is String -> {
                            // On the disclaimer signature question, a non-empty insurance company
                            // answer in the same form's "Insurance Information" section demands a
                            // re-entered company in answer2, a signature, and answer2 matching the
                            // company ignoring case, so "Blue Plan" against "blue plan" passes but
                            // "Blue" fails. With several matching insurance questions, the last
                            // one checked sets the message.
                            if (question.key == "di-si-disclaimerSignature") {
                                form.sections?.filter { it.title == "Insurance Information" }?.forEach { insuranceSection ->
                                    insuranceSection.questions?.filter { it.key == "di-ii-insuranceCo" }?.forEach { insuranceQuestion ->
                                        val insuranceAnswer = insuranceQuestion.answer as? String
                                        if (!insuranceAnswer.isNullOrEmpty() && insuranceAnswer.length > 0) {
                                            if (question.answer2.isNullOrEmpty()) {
                                                errorMessage = "Insurance Information - Assignment & Release, Please re-enter your insurance company along with your signature to submit."
                                            } else if (question.signature.isNullOrEmpty()) {
                                                errorMessage = "Insurance Information - Your signature is required to submit."
                                            } else if (!question.answer2.equals(insuranceQuestion.answer as? String, true)) {
                                                errorMessage = "Insurance Information - Assignment & Release, you must re-enter your insurance company exactly as provided above."
                                            }
                                        }
                                    }
                                }
                            }
                            // The forEach lambdas above cannot break the labelled loop, so an
                            // insurance error is acted on here, before the required-field checks.
                            if (errorMessage != null) break@forms
                            // A required empty text answer fails; signature questions get the
                            // short signature message instead of the field-named one.
                            if (question.required == true && (question.answer as? String)?.isNullOrEmpty() == true) {
                                if (question.type == "signature") {
                                    errorMessage = "Your signature is required to submit."
                                    break@forms
                                }
                                errorMessage = form.title + " - \"" + question.name + "\" is a required field. Please answer all required questions before submitting."
                                break@forms
                            }
                            // A required signature question with a filled answer can still fail
                            // when its separate signature value is empty.
                            if (question.required == true && question.type == "signature" && question.signature.isNullOrEmpty()) {
                                errorMessage = "Your signature is required to submit."
                                break@forms
                            }
                            // Email answers are matched against VALID_EMAIL_REGEX whether the
                            // question is required or not, and matches needs the whole string to
                            // fit.
                            if (question.type == "email" && !(question.answer as? String)?.matches(Regex(VALID_EMAIL_REGEX))!!){
                                errorMessage = form.title + " - \"" + question.name + "\" is not a valid email."
                                break@forms
                            }
                        }
                        is LinkedTreeMap<*,*> -> {
                            // A phone answer arrives as a Gson map; a required one needs both
                            // its "phone" and its "type", an optional one is not checked.
                            if (question.required == true && ((question.answer as? LinkedTreeMap<String,String>)?.get("phone").isNullOrEmpty() ||
                                (question.answer as? LinkedTreeMap<String,String>)?.get("type").isNullOrEmpty())) {
                                errorMessage = form.title + " - \"" + question.name + "\" is a required field. Please answer all required questions before submitting."
                                break@forms
                            }
                        }
                        // A missing answer runs the same insurance check, then fails for any
                        // required question whatever its type. Answers of any type other than
                        // text, map or null are not checked at all, since the when has no else
                        // branch.
                        null -> {
                            if (question.key == "di-si-disclaimerSignature") {
                                form.sections?.filter { it.title == "Insurance Information" }?.forEach { insuranceSection ->
                                    insuranceSection.questions?.filter { it.key == "di-ii-insuranceCo" }?.forEach { insuranceQuestion ->
                                        val insuranceAnswer = insuranceQuestion.answer as? String
                                        if (!insuranceAnswer.isNullOrEmpty() && insuranceAnswer.length > 0) {
                                            if (question.answer2.isNullOrEmpty()) {
                                                errorMessage = "Insurance Information - Assignment & Release, Please re-enter your insurance company along with your signature to submit."
                                            } else if (question.signature.isNullOrEmpty()) {
                                                errorMessage = "Insurance Information - Your signature is required to submit."
                                            } else if (!question.answer2.equals(insuranceQuestion.answer as? String, true)) {
                                                errorMessage = "Insurance Information - Assignment & Release, you must re-enter your insurance company exactly as provided above."
                                            }
                                        }
                                    }
                                }
                            }
                            if (errorMessage != null) break@forms
                            if (question.required == true) {
                                if (question.type == "signature") {
                                    errorMessage = "Your signature is required to submit."
                                    break@forms
                                }
                                errorMessage = form.title + " - \"" + question.name + "\" is a required field. Please answer all required questions before submitting."
                                break@forms
                            }
                        }
                    }
                }
            }
        }
        // Submits only when every check passed; the progress layout stays up until onResponse or
        // onFailure hides it.
        if (errorMessage == null) {
            requireView().findViewById<LinearLayout>(R.id.progress).setVisibility(View.VISIBLE)

            // The body carries the full form list with the user's answers, the shared patient id
            // and the COVID form's patient account id; any of these is null when the shared user
            // is missing.
            val service = RetrofitFactory.makeV3Service()
            service.updateIntakeForms(
                SharingManager.getSikkaUser()?.intakeForm?.id, UpdateIntakeFormsBody(
                    SharingManager.getSikkaUser()?.intakeForm?.forms,
                    SharingManager.patientId,
                    SharingManager.getSikkaUser()?.covidForm?.patientAccountId
                )
            ).enqueue(this)
        } else {
            activity?.let {
                // errorMessage is never null in this branch, so the fallback text is not shown in
                // practice.
                val dialog = it.alert(errorMessage ?: "Required field missing. Please answer all required questions before submitting.", "Missing required field") {
                    // The OK button has an empty handler, so it only closes the alert and the user
                    // stays on the list to fix the answer.
                    positiveButton("OK") { }
                }.build()
                dialog.show()
            }
        }
    }

    /**
     * An HTTP error status saved nothing, so it is handled as a failure; any other response is a
     * successful submit. The view is gone if the user left this screen before it arrived.
     */
    override fun onResponse(
        call: Call<UpdateIntakeFormsResponse>,
        response: Response<UpdateIntakeFormsResponse>
    ) {
        if (!response.isSuccessful) {
            onFailure(call, HttpException(response))
            return
        }
        // Every view lookup goes through the nullable view, since the call can finish after this
        // fragment's view is destroyed.
        view?.findViewById<LinearLayout>(R.id.progress)?.setVisibility(View.GONE)
        // Stores the server's update time on the shared intake form; a response without a body or
        // forms leaves it null.
        SharingManager.getSikkaUser()?.intakeForm?.updatedAt = response.body()?.forms?.updatedAt
        SharingManager.getSikkaUser()?.intakeForm?.forms?.forEach { it.open = false }
        // Hides the list and shows the submitted layout, so the forms cannot be submitted again
        // from this view.
        view?.findViewById<RecyclerView>(R.id.intake_forms_recycler_view)?.visibility = View.GONE
        view?.findViewById<RelativeLayout>(R.id.submitted_layout)?.visibility = View.VISIBLE
        MixpanelManager.mixpanel?.trackMap("Intake Form Submitted", mapOf("Method" to "Check-In"))
    }

    /**
     * Network or conversion failures and error statuses land here; the list stays visible so the
     * user can retry.
     */
    override fun onFailure(call: Call<UpdateIntakeFormsResponse>, t: Throwable) {
        // The list and the answers are left as they were, so a retry resubmits the same forms.
        view?.findViewById<LinearLayout>(R.id.progress)?.setVisibility(View.GONE)
        showToast("Error submitting intake form, please try again.")
    }
}
