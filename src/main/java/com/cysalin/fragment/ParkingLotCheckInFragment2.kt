/*
 * Second step of the parking-lot check-in. It renders the signed-in user's COVID form as a list,
 * checks required answers when the form is submitted, and sends the form to the server. The
 * fragment is both the form's submit listener and the Retrofit callback for the upload. A
 * successful upload swaps the list for a submitted panel, and a failed one hides the spinner and
 * shows a toast. The continue button moves on to step 3 whether or not the form was sent.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drivemode.android.typeface.TypefaceHelper
import com.cysalin.R
import com.cysalin.adapter.IntakeFormAdapter
import com.cysalin.adapter.IntakeSectionAdapter
import com.cysalin.manager.MixpanelManager
import com.cysalin.manager.SharingManager
import com.cysalin.model.Question
import com.cysalin.model.UpdateIntakeFormBody
import com.cysalin.model.UpdateIntakeFormResponse
import com.cysalin.network.RetrofitFactory
import org.jetbrains.anko.alert
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class ParkingLotCheckInFragment2 : BaseFragment(), IntakeFormAdapter.SubmitIntakeFormListener,
    Callback<UpdateIntakeFormResponse> {

    /**
     * Set in onViewCreated and used only by the continue button's click listener.
     */
    lateinit var navController: NavController

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        MixpanelManager.mixpanel?.trackMap("Screen View", mapOf( "Screen Name" to "Parking-Lot Check-In 2" ))
        return inflater.inflate(R.layout.fragment_parking_lot_check_in2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        navController = Navigation.findNavController(view)

        setToolbarTitle("Parking-Lot Check-In", false)

        // Typeface
        TypefaceHelper.getInstance().setTypeface(view as RelativeLayout, "fonts/HelveticaNeue.ttf")
        TypefaceHelper.getInstance().setTypeface(requireView().findViewById<TextView>(R.id.header2_text), "fonts/HelveticaNeueLight.ttf")
        TypefaceHelper.getInstance().setTypeface(requireView().findViewById<TextView>(R.id.notified_text), "fonts/HelveticaNeueLight.ttf")

        // progress
        requireView().findViewById<View>(R.id.step1_progress_view).setBackgroundColor(resources.getColor(R.color.blue3))
        // Along with the step 1 bar, this bar turns blue3 and the step 2 circle is filled with
        // white text, marking step 2 as the current one.
        requireView().findViewById<View>(R.id.step2a_progress_view).setBackgroundColor(resources.getColor(R.color.blue3))
        requireView().findViewById<TextView>(R.id.step2_text).setBackgroundResource(R.drawable.parking_lot_step_circle)
        requireView().findViewById<TextView>(R.id.step2_text).setTextColor(resources.getColor(R.color.white))

        // header
        requireView().findViewById<TextView>(R.id.header1_text).text = "2. COVID Safety Form -"
        requireView().findViewById<TextView>(R.id.header2_text).text =
            "Please complete"

        // setup recycler view
        val layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.covid_form_recycler_view).layoutManager = layoutManager

        // If the user, form or sections are null, no adapter is attached and the list stays empty.
        SharingManager.sikkaUser?.covidForm?.form?.sections?.let { sections ->
            val covidFormData: ArrayList<Any> = ArrayList()
            // The items go in a fixed order: the step marker for step 2, the header, every
            // section, and finally the fragment itself as the submit listener. The adapter
            // receives this single mixed list.
            covidFormData.add(IntakeFormAdapter.IntakeSteps(2))
            covidFormData.add(
                IntakeFormAdapter.IntakeHeader(
                    "2. COVID Safety Form -",
                    "Please complete"
                )
            )
            covidFormData.addAll(sections)
            covidFormData.add(this)
            requireView().findViewById<RecyclerView>(R.id.covid_form_recycler_view).adapter = IntakeSectionAdapter(covidFormData)
        }

        // continue button
        requireView().findViewById<TextView>(R.id.continue_button).setOnClickListener {
            navController.navigate(R.id.actionParkingLotCheckIn3)
        }

    }

    override fun onSubmit() {

        // Questions from all sections are flattened in order; a section with null questions adds
        // nothing. With no sections at all the list is empty, so nothing is missing and the form
        // is submitted.
        val questions = SharingManager.sikkaUser?.covidForm?.form?.sections?.flatMap { it.questions ?: listOf() } ?: listOf()

        var missingField: Question? = null
        // The first failing question wins. A required question fails if its answer is not a String
        // (null included), if its answer is empty, or if it is a signature type whose signature is
        // null or empty. For example, a required signature question with answer "x" and no
        // signature fails. Questions that are not required never fail.
        for (question in questions) {
            val required = question.required == true
            val answer = question.answer
            if (answer is String) {
                if (required && answer.isEmpty()) {
                    missingField = question
                    break
                } else if (required && question.type == "signature" && question.signature.isNullOrEmpty()) {
                    missingField = question
                    break
                }
            } else if (required) {
                missingField = question
                break
            }
        }

        // No required question failed, so the upload begins.
        if (missingField == null) {

            // show loading
            requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.VISIBLE

            // Submitting form
            val service = RetrofitFactory.makeV3Service()
            val id = SharingManager.sikkaUser?.covidForm?.id
            // The body holds the form, the shared patient id and the form's patient account id,
            // and the form's own id goes into the call.
            val formUpdateBody = UpdateIntakeFormBody(
                SharingManager.sikkaUser?.covidForm?.form,
                SharingManager.patientId,
                SharingManager.sikkaUser?.covidForm?.patientAccountId
            )

            val call = service.updateIntakeForm(id, formUpdateBody)
            // Enqueued asynchronously, with this fragment receiving the result in onResponse or
            // onFailure.
            call.enqueue(this)
        } else {
            // Any failing question of signature type, including one with an empty answer, gets the
            // signature alert instead of the named-field alert.
            if (missingField.type == "signature") {
                activity?.let {
                    it.alert(
                        "Your signature is required to submit.",
                        "Missing signature"
                    ) {
                        positiveButton("OK") { }
                    }.build().show()
                }
            } else {
                activity?.let {
                    it.alert(
                        "\"${missingField.name}\" is a required field. " +
                                "Please answer all required questions before submitting.",
                        "Missing required field"
                    ) {
                        positiveButton("OK") { }
                    }.build().show()
                }
            }
        }
    }

    /**
     * An HTTP error status saved nothing, so it is handled as a failure; any other response is
     * shown as submitted.
     */
    override fun onResponse(
        call: Call<UpdateIntakeFormResponse>,
        response: Response<UpdateIntakeFormResponse>
    ) {
        // Error statuses are passed to onFailure, so the spinner and toast are handled in a single
        // place.
        if (!response.isSuccessful) {
            onFailure(call, HttpException(response))
            return
        }

        // The view is gone if the user left this screen before the response arrived.
        view?.findViewById<LinearLayout>(R.id.progress)?.visibility = View.GONE

        // show complete
        view?.findViewById<RecyclerView>(R.id.covid_form_recycler_view)?.visibility = View.GONE
        // The submitted panel replaces the form list, so the form cannot be submitted again from
        // this screen.
        view?.findViewById<RelativeLayout>(R.id.submitted_layout)?.visibility = View.VISIBLE

        // Mixpanel
        MixpanelManager.mixpanel?.track("COVID Form Submitted")
    }

    /**
     * Reached on network or conversion errors and error statuses; the spinner is hidden and the
     * form stays visible so the user can retry.
     */
    override fun onFailure(call: Call<UpdateIntakeFormResponse>, t: Throwable) {
        view?.findViewById<LinearLayout>(R.id.progress)?.visibility = View.GONE
        // The form and its answers stay as they were, so the user can submit again.
        showToast("Error submitting COVID form, please try again.")
    }

}
