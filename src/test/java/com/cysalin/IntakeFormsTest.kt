/*
 * Robolectric tests for the intake forms screen, with helpers other tests reuse. The helpers find
 * a RecyclerView row by the exact text it shows and act on a view inside it; savedQuestions reads
 * back the questions the server holds for a form, and reseedForms restores the seed forms before
 * each test so stored answers do not carry over. The tests answer each question type and submit,
 * hit each validation alert in turn, fail a submit and leave mid-request, and rebind adapter rows
 * directly to check what a recycled row shows and keeps.
 */
package com.cysalin

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cysalin.manager.SharingManager
import com.cysalin.adapter.IntakeQuestionAdapter
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Every view under this one that [match] accepts, in layout order. */
fun View.find(match: (View) -> Boolean): List<View> = (if (match(this)) listOf(this) else emptyList()) +
    if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).find(match) } else emptyList()

/** The list row showing [text]: the nearest RecyclerView child holding it. */
fun AppTestSupport.row(text: String): View {
    // Searches the whole window for an exact text match; first() throws when no laid-out view
    // shows it, which is why callers scroll before reaching later rows.
    var view = activity.window.decorView.find { it is TextView && it.text.toString() == text }.first()
    // Climbs until the direct child of a RecyclerView; text outside any list reaches the window
    // root, whose parent is not a View, so the cast throws.
    while (view.parent !is RecyclerView) view = view.parent as View
    return view
}

/**
 * Sets the text directly without idling; these answers are only read at submit.
 */
fun AppTestSupport.answer(question: String, id: Int, text: String) = row(question).findViewById<EditText>(id).setText(text)

fun AppTestSupport.tap(question: String, id: Int) { row(question).findViewById<View>(id).performClick(); idle() }

/** Expands the intake form [title]; the others collapse. */
fun AppTestSupport.openForm(title: String) = tap(title, R.id.title_layout)

/** Scrolls the list [id] to its last row, as a user would to reach it. */
fun AppTestSupport.scrollToEnd(id: Int) = activity.findViewById<RecyclerView>(id).run { scrollToPosition(adapter!!.itemCount - 1); idle() }

/**
 * The signature question's text, used to find its row.
 */
const val disclaimer = "I authorize my insurance company to pay the practice directly."

fun AppTestSupport.alertMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

/** The questions of a form as the stand-in holds them, by key. */
fun savedQuestions(id: String): Map<String, JsonObject> = AppTestSupport.server.intakeForms.getValue(id)["data"]
    .let { if (it.isJsonArray) it.asJsonArray.map { form -> form.asJsonObject } else listOf(it.asJsonObject) }
    .flatMap { it["sections"].asJsonArray }.flatMap { it.asJsonObject["questions"].asJsonArray }
    .associate { it.asJsonObject["key"].asString to it.asJsonObject }

/** Puts the seed's intake and COVID forms back, as earlier tests may have stored answers. */
fun reseedForms() = JsonParser.parseString(File("stubs/server/seed.json").readText()).asJsonObject
    .getAsJsonArray("intake_forms").forEach { AppTestSupport.server.intakeForms[it.asJsonObject["id"].asString] = it.asJsonObject }

@RunWith(RobolectricTestRunner::class)
class IntakeFormsTest : AppTestSupport() {

    @Before
    fun seed() = reseedForms()

    /**
     * Appended after the quoted question name in the required-answer alert.
     */
    private val required = " is a required field. Please answer all required questions before submitting."

    @Test
    fun answersEveryQuestionTypeAndSubmitsFromTheHomeCard() {
        signIn()
        row("Intake forms").performClick()
        waitUntil { destination() == R.id.intakeFormsFragment }
        openForm("Patient Information")
        answer("People in your household", R.id.answer_edit_text, "3")
        answer("Emergency contact phone", R.id.answer_edit_text, "(217) 555-0199")
        // The saved answer pairs the number with the second choice's type.
        tap("Emergency contact phone", R.id.choice2_text)
        // Scrolling lays out the later form headers, so row() can find Dental History.
        scrollToEnd(R.id.intake_forms_recycler_view)
        openForm("Dental History")
        tap("Do you have any allergies?", R.id.yes_text)
        // The free-text allergy field is looked up activity-wide after choosing yes.
        activity.findViewById<EditText>(R.id.answer_free_text).setText("Penicillin")
        tap("When was your last dental visit?", R.id.choice3_text)
        tap("Whitening", R.id.choice_text)
        answer(disclaimer, R.id.answer2_edit_text, "Delta Mutual")
        answer(disclaimer, R.id.signature_edit_text, "Jane Doe")
        activity.findViewById<View>(R.id.save_and_submit_button).performClick()

        waitUntil { ShadowToast.getTextOfLatestToast() == "Intake forms updated successfully, thank you!" }
        // Answers are kept as JSON text, so string answers keep their quotes and an unanswered
        // question maps to null.
        val saved = savedQuestions("IF-501").mapValues { it.value["answer"]?.toString() }
        assertEquals("\"3\"", saved["pi-household"])
        assertEquals("{\"phone\":\"(217) 555-0199\",\"type\":\"Home\"}", saved["pi-emergencyPhone"])
        assertEquals(listOf("\"yes\"", "\"Penicillin\"", "\"Over 3 years\"", "\"Whitening\"", "\"Jane Doe\""),
            listOf("dh-allergies", "dh-allergyList", "dh-lastVisit", "dh-concerns", "di-si-disclaimerSignature").map { saved[it] })
        // The insurer is stored apart from the signature, under answer2.
        assertEquals("Delta Mutual", savedQuestions("IF-501").getValue("di-si-disclaimerSignature")["answer2"].asString)
        assertEquals("501", server.intakeForms.getValue("IF-501")["patient_id"].asString)
    }

    @Test
    fun submitStopsAtAMissingAnswerABadEmailAnUntypedPhoneAndAMismatchedInsurer() {
        signIn()
        activity.findViewById<View>(R.id.intake_form_layout).performClick()
        waitUntil { destination() == R.id.intakeFormsFragment }
        openForm("Patient Information")
        // Each problem is fixed before the next submit, so the alerts show the order in which
        // validation checks them.
        fun submitSays(message: String) {
            activity.findViewById<View>(R.id.save_and_submit_button).performClick()
            idle()
            assertEquals(message, alertMessage())
        }
        answer("First name", R.id.answer_edit_text, "")
        submitSays("Patient Information - \"First name\"$required")
        answer("First name", R.id.answer_edit_text, "Jane")
        answer("Email", R.id.answer_edit_text, "jane.doe@example")
        submitSays("Patient Information - \"Email\" is not a valid email.")
        answer("Email", R.id.answer_edit_text, "jane.doe@example.com")
        answer("Emergency contact phone", R.id.answer_edit_text, "(217) 555-0199")
        submitSays("Patient Information - \"Emergency contact phone\"$required")
        tap("Emergency contact phone", R.id.choice1_text)
        scrollToEnd(R.id.intake_forms_recycler_view)
        openForm("Dental History")
        tap("Do you have any allergies?", R.id.no_text)
        tap("When was your last dental visit?", R.id.choice1_text)
        // The misspelt insurer makes the submit stop at the insurer-match check.
        answer(disclaimer, R.id.answer2_edit_text, "Delta Mutal")
        answer(disclaimer, R.id.signature_edit_text, "Jane Doe")
        submitSays("Insurance Information - Assignment & Release, you must re-enter your insurance company exactly as provided above.")

        // Every submit was refused, so the server still has no answer.
        assertEquals(null, savedQuestions("IF-501").getValue("dh-allergies")["answer"])
    }

    @Test
    fun aRefusedSubmitIsAnErrorAndLeavingWhileItIsSentIsSafe() {
        openIntakeForms()
        // Captured so the test can show a failed submit leaves the local form's update time as it
        // was.
        val updatedAt = SharingManager.sikkaUser?.intakeForm?.updatedAt
        answerRequiredIntakeQuestions()
        server.failNext("PUT /api/v3/intake_forms", 500, "")
        activity.findViewById<View>(R.id.save_and_submit_button).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Error submitting intake form, please try again." }
        assertEquals(updatedAt, SharingManager.sikkaUser?.intakeForm?.updatedAt)

        // The sent condition holds once the server has stored an answer, which happens only when
        // the resent submit arrives.
        leaveWhileSending(R.id.save_and_submit_button) { savedQuestions("IF-501").getValue("dh-allergies")["answer"] != null }
        assertEquals(R.id.homeFragment, destination())
    }

    /**
     * Signs in and opens the forms list from its home-screen row.
     */
    private fun openIntakeForms() {
        signIn()
        row("Intake forms").performClick()
        waitUntil { destination() == R.id.intakeFormsFragment }
    }

    /** Binds [row] to the question at [position] of its section, as a recycled row is. */
    private fun rebind(row: View, position: Int) =
        (row.parent as RecyclerView).let { (it.adapter as IntakeQuestionAdapter).onBindViewHolder(it.getChildViewHolder(row), position) }

    /**
     * Returns the server's own question object, so changes made before openIntakeForms appear in
     * what the app loads.
     */
    private fun disclaimerQuestion() = savedQuestions("IF-501").getValue("di-si-disclaimerSignature")

    @Test
    fun aRecycledTextRowShowsAndKeepsOnlyItsOwnAnswer() {
        openIntakeForms()
        openForm("Patient Information")
        val row = row("Last name")
        val field = row.findViewById<EditText>(R.id.answer_edit_text)
        // Position 6 has no answer, so the field must be empty; the "4" typed next must not
        // overwrite position 1's answer.
        rebind(row, 6)
        assertEquals("", field.text.toString())
        field.setText("4")
        rebind(row, 1)
        assertEquals("Doe", field.text.toString())
    }

    @Test
    fun aDateRowRecycledForAPlainQuestionTakesTheTextWhole() {
        openIntakeForms()
        openForm("Patient Information")
        // Once rebound to a plain question, the date row must take hyphenated text whole.
        val field = row("Date of birth").also { rebind(it, 1) }.findViewById<EditText>(R.id.answer_edit_text)
        field.setText("Doe-Whitfield")
        assertEquals("Doe-Whitfield", field.text.toString())
    }

    @Test
    fun aRecycledPhoneRowKeepsTheNumberOfTheQuestionItShowedBefore() {
        openIntakeForms()
        openForm("Patient Information")
        val row = row("Best phone to reach you")
        // Binding position 9 and then back to 7 must show position 7's number, not one left from
        // the other binding.
        rebind(row, 9)
        rebind(row, 7)
        assertEquals("(217) 555-0142", row.findViewById<EditText>(R.id.answer_edit_text).text.toString())
    }

    @Test
    fun aSignatureRowShowsItsStoredAnswers() {
        // The stored answers are set before the forms load, so the row shows them on first bind.
        disclaimerQuestion().apply { addProperty("answer", "Jane Doe"); addProperty("answer2", "Delta Mutual") }
        openIntakeForms()
        scrollToEnd(R.id.intake_forms_recycler_view)
        openForm("Dental History")
        assertEquals("Jane Doe", row(disclaimer).findViewById<EditText>(R.id.signature_edit_text).text.toString())
        assertEquals("Delta Mutual", row(disclaimer).findViewById<EditText>(R.id.answer2_edit_text).text.toString())
    }

    @Test
    fun aSignatureWhoseBoldedTextIsInNeitherNameShowsItPlain() {
        // Bolded text that neither name contains must still leave the full disclaimer shown.
        disclaimerQuestion().addProperty("bolded", "guarantor")
        openIntakeForms()
        scrollToEnd(R.id.intake_forms_recycler_view)
        openForm("Dental History")
        assertTrue(texts().contains(disclaimer))
    }
}

/** Gives the seed's intake forms every required answer they lack; the forms list is on screen. */
fun AppTestSupport.answerRequiredIntakeQuestions() {
    openForm("Patient Information")
    answer("Emergency contact phone", R.id.answer_edit_text, "(217) 555-0199")
    tap("Emergency contact phone", R.id.choice1_text)
    scrollToEnd(R.id.intake_forms_recycler_view)
    openForm("Dental History")
    tap("Do you have any allergies?", R.id.no_text)
    tap("When was your last dental visit?", R.id.choice1_text)
    answer(disclaimer, R.id.answer2_edit_text, "Delta Mutual")
    answer(disclaimer, R.id.signature_edit_text, "Jane Doe")
}

/**
 * Taps [button] and, before the request it sends is answered, goes Back, as a user may while the
 * spinner shows; then lets the answer arrive once [sent] holds.
 */
fun AppTestSupport.leaveWhileSending(button: Int, sent: () -> Boolean) {
    activity.findViewById<View>(button).performClick()
    activity.onBackPressedDispatcher.onBackPressed()
    waitUntil(condition = sent)
    // After the server has stored the submit, one more second of wall-clock time passes so the
    // response handling runs against the left screen.
    val settled = System.currentTimeMillis() + 1000
    waitUntil { System.currentTimeMillis() > settled }
}
