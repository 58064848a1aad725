/*
 * Drives the parking-lot check-in flow through the real screens under Robolectric. It signs in,
 * opens the check-in card from home, steps through the welcome, COVID form, intake form and
 * arrival-message steps, and returns home. next() taps Continue and then waits for the navigation
 * destination to reach a given step, so steps are visited strictly in order. openCovidForm()
 * always leaves a test on the second step. Assertions read both the screen and the server's
 * records: the saved form questions from savedQuestions and the message list.
 */
package com.cysalin

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ParkingLotCheckInTest : AppTestSupport() {

    /**
     * Reseeds the forms before every test, so assertions on saved answers do not depend on which
     * test ran earlier. One example is cv-fever having no answer after a refused submit.
     */
    @Before
    fun seed() = reseedForms()

    /**
     * The three COVID questions in screen order. covidFormStopsAtAMissingAnswer answers only index
     * 0, so the required-field alert must name index 1.
     */
    private val covidQuestions = listOf("Have you had a fever or chills?", "Have you had a new cough or shortness of breath?",
        "Have you been in close contact with someone who tested positive?")

    /**
     * Polls for the destination instead of idling once, because the step change may follow an
     * asynchronous save. waitUntil throws when the condition never holds, which fails the test.
     */
    private fun next(step: Int) {
        activity.findViewById<View>(R.id.continue_button).performClick()
        waitUntil { destination() == step }
    }

    private fun openCovidForm() {
        signIn()
        row("Parking-Lot Check-In").performClick()
        waitUntil { destination() == R.id.parkingLotCheckInFragment1 }
        // signIn() with no arguments signs in as Jane, so the welcome step greets her by first
        // name. The arrival messages below come from pat-jane, which bears this out.
        assertTrue(texts().contains("Welcome, Jane!"))
        next(R.id.parkingLotCheckInFragment2)
    }

    @Test
    fun checksInFromTheHomeCard() {
        openCovidForm()
        covidQuestions.forEach { tap(it, R.id.no_text) }
        answer("I confirm these answers are true.", R.id.signature_edit_text, "Jane Doe")
        scrollToEnd(R.id.covid_form_recycler_view)
        activity.findViewById<View>(R.id.submit_button).performClick()
        waitUntil { activity.findViewById<View>(R.id.submitted_layout).isShown }
        // The saved answer is compared as JSON text, so the quotes belong to the expected string:
        // the JSON string no prints as "no".
        assertEquals("\"no\"", savedQuestions("CF-501").getValue("cv-fever")["answer"].toString())
        next(R.id.parkingLotCheckInFragment3)
        scrollToEnd(R.id.intake_forms_recycler_view)
        answerRequiredIntakeQuestions()
        scrollToEnd(R.id.intake_forms_recycler_view)
        activity.findViewById<View>(R.id.submit_button).performClick()
        waitUntil { activity.findViewById<View>(R.id.submitted_layout).isShown }
        assertEquals("\"Within a year\"", savedQuestions("IF-501").getValue("dh-lastVisit")["answer"].toString())
        next(R.id.parkingLotCheckInFragment4)

        val arrived = listOf("Hello, I have arrived and am waiting in the parking-lot. Please let me know when I can head in. Thank you!",
            "I have completed my COVID Safety Form and it can be viewed under my eForms.")
        // containsAll ignores order and any other messages, so this passes once both arrival texts
        // have reached prov-ada from Jane.
        waitUntil { server.messages.filter { it["from_id"]?.asString == "pat-jane" && it["to_id"]?.asString == "prov-ada" }
            .map { it["text"].asString }.containsAll(arrived) }
        next(R.id.homeFragment)
        // After the flow, home shows the checked-in state and no longer offers the check-in card.
        assertTrue(texts().contains("Checked in"))
        assertFalse(texts().contains("Parking-Lot Check-In"))
    }

    @Test
    fun covidFormStopsAtAMissingAnswer() {
        openCovidForm()
        tap(covidQuestions[0], R.id.yes_text)
        scrollToEnd(R.id.covid_form_recycler_view)
        activity.findViewById<View>(R.id.submit_button).performClick()
        idle()
        // Only the first question has an answer, so validation stops at the second one and nothing
        // is saved to cv-fever.
        assertEquals("\"${covidQuestions[1]}\" is a required field. Please answer all required questions before submitting.", alertMessage())
        assertFalse(savedQuestions("CF-501").getValue("cv-fever").has("answer"))
    }

    @Test
    fun aRefusedSubmitIsAnErrorAndLeavingWhileItIsSentIsSafe() {
        // One PUT refused with status 500 must raise the given toast and keep the submitted layout
        // hidden, so the user stays on the form and can retry.
        fun refused(list: Int, error: String) {
            scrollToEnd(list)
            server.failNext("PUT /api/v3/intake_forms", 500, "")
            activity.findViewById<View>(R.id.submit_button).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == error }
            assertFalse(activity.findViewById<View>(R.id.submitted_layout).isShown)
        }
        openCovidForm()
        covidQuestions.forEach { tap(it, R.id.no_text) }
        answer("I confirm these answers are true.", R.id.signature_edit_text, "Jane Doe")
        refused(R.id.covid_form_recycler_view, "Error submitting COVID form, please try again.")
        // Status 0 arms a failure with no HTTP status for the next form PUT, so the first leave
        // happens while a failing send is under way.
        server.failNext("PUT /api/v3/intake_forms", 0, "")
        // The first condition is always true, so nothing waits on the server. The second waits
        // until cv-fever has an answer, meaning the retried submit reached the server even though
        // the screen was left.
        leaveWhileSending(R.id.submit_button) { true }
        next(R.id.parkingLotCheckInFragment2)
        scrollToEnd(R.id.covid_form_recycler_view)
        leaveWhileSending(R.id.submit_button) { savedQuestions("CF-501").getValue("cv-fever").has("answer") }

        next(R.id.parkingLotCheckInFragment2)
        next(R.id.parkingLotCheckInFragment3)
        scrollToEnd(R.id.intake_forms_recycler_view)
        answerRequiredIntakeQuestions()
        refused(R.id.intake_forms_recycler_view, "Error submitting intake form, please try again.")
        leaveWhileSending(R.id.submit_button) { savedQuestions("IF-501").getValue("dh-allergies")["answer"] != null }
        // Leaving the intake step while it sends lands back on the COVID form step, not on the
        // intake step.
        assertEquals(R.id.parkingLotCheckInFragment2, destination())
    }
}
