/*
 * Drives the sign-up, sign-in, forgot-password, telehealth consent and home screens. It checks
 * validation messages, toasts, navigation destinations and the account records the server keeps.
 * mary() puts Mary's account into a known state at the start of each test that uses her. Tests
 * that change Jane's account restore it in a finally block. Tests that start on the sign-in screen
 * first set the signed_up preference, while the sign-up tests launch without it. Several tests
 * leave a screen before its reply arrives, then check that the app stays on the screen the user
 * went to.
 */
package com.cysalin

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.EditText
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.cysalin.adapter.HomeAdapter
import com.cysalin.manager.SharedPreferenceManager
import com.cysalin.manager.SharingManager
import com.google.gson.JsonNull
import io.reactivex.plugins.RxJavaPlugins
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Sign up, sign in, forgot password, telehealth consent and home with its drawer. */
@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTestSupport() {
    private val maryEmail = "mary.major@example.com"

    /** Mary in the stand-in: not signed up (password null) or signed up, consent not given. */
    private fun mary(password: String?) = server.accounts["pat-mary"]!!.apply {
        // A null password is stored as JSON null, which marks Mary as not signed up. Her consent
        // is reset to false in both cases.
        if (password == null) add("password", JsonNull.INSTANCE) else addProperty("password", password)
        addProperty("virtual_consent_given", false)
    }

    private fun edit(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    /**
     * Null when the field shows no error.
     */
    private fun error(id: Int) = activity.findViewById<EditText>(id).error?.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Fills the sign-up form, picking the birthday in the date picker as a user would. */
    private fun fillSignUp(code: String, year: Int, month: Int, day: Int, password: String, confirm: String = password) {
        edit(R.id.code_edit_text, code)
        click(R.id.birthday_edit_text)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months are zero-based, so the one-based month is shifted down: 4 becomes
            // 3, which is April.
            updateDate(year, month - 1, day)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        edit(R.id.password_edit_text, password)
        edit(R.id.confirm_password_edit_text, confirm)
        idle()
    }

    /** Runs the pending move off the screen, then lets the reply it waited for arrive and be delivered. */
    private fun deliverALateReply() {
        // The first idle runs the pending navigation, the sleep lets the background reply arrive,
        // and the second idle delivers that reply on the main looper.
        idle()
        Thread.sleep(1_000)
        idle()
    }

    private fun openForgotAndSendCode(username: String) {
        // With signed_up set, launch opens the sign-in screen, where the forgot link lives.
        SharedPreferenceManager.putBoolean("signed_up", true)
        launch()
        click(R.id.forgot_text)
        idle()
        assertEquals(R.id.forgotFragment, destination())
        edit(R.id.email_edit_text, username)
        click(R.id.next_button)
        // Step 2 becoming visible means the code request succeeded.
        waitUntil { activity.findViewById<View>(R.id.layoutStep2).visibility == View.VISIBLE }
    }

    @Test
    fun signUpWithCodeAndBirthdayLandsOnConsent() {
        mary(null)
        launch()
        click(R.id.terms_text)
        idle()
        assertEquals(R.id.termsFragment, destination())
        // Back from Terms returns to sign-up, where the form is then filled.
        activity.onBackPressed()
        idle()
        fillSignUp("482913", 1985, 4, 12, "Spring-Rain5")
        click(R.id.agree_check_box)
        click(R.id.sign_up_button)
        waitUntil { destination() == R.id.virtualServicesConsentFragment }
        // Sign-up stores the chosen password on Mary's account.
        assertEquals("Spring-Rain5", server.accounts["pat-mary"]!!.get("password").asString)
    }

    @Test
    fun signUpShowsEachValidationMessageAndRefusesASecondSignUp() {
        launch()
        click(R.id.sign_up_button)
        // An empty form marks both mandatory fields at once.
        assertEquals("Verification code is a mandatory field.", error(R.id.code_edit_text))
        assertEquals("Your birthday is a mandatory field.", error(R.id.birthday_edit_text))
        // Each password breaks one rule. Sp-Rain has 7 characters; "Sp" plus 63 r's has 65, one
        // over the limit; spring-rain5 has no upper-case letter.
        mapOf(
            "Spring Rain5" to "Invalid password: password cannot contain spaces",
            "Sp-Rain" to "Password must be at least 8 characters",
            "Sp" + "r".repeat(63) to "Password cannot exceed 64 characters",
            "spring-rain5" to "Password must contain a combination of upper and lower case letters"
        ).forEach { (password, message) ->
            edit(R.id.password_edit_text, password)
            edit(R.id.confirm_password_edit_text, password)
            click(R.id.sign_up_button)
            assertEquals(message, error(R.id.password_edit_text))
        }
        // Every field is valid except the confirmation, which differs by its last digit.
        fillSignUp("115522", 1980, 3, 14, "Sunny-Day7", "Sunny-Day8")
        click(R.id.sign_up_button)
        assertEquals("Passwords do not match.", error(R.id.confirm_password_edit_text))

        edit(R.id.confirm_password_edit_text, "Sunny-Day7")
        click(R.id.sign_up_button)
        assertEquals("You must accept our Terms of Service before you register",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        click(R.id.agree_check_box)
        click(R.id.sign_up_button)
        // With every check passed, the server refuses an account that already exists, and the
        // screen stays on sign-up.
        waitUntil { toast() == "You have already signed up. Your account exists. Please log in." }
        assertEquals(R.id.signUpFragment, destination())
    }

    @Test
    fun signInLandsOnHome() {
        signIn()
        assertEquals(R.id.homeFragment, destination())
        assertTrue(texts().contains("Jane Doe"))
    }

    @Test
    fun signInRefusesAWrongPasswordAndMarksAnEmptyField() {
        SharedPreferenceManager.putBoolean("signed_up", true)
        launch()
        edit(R.id.email_edit_text, "jane.doe@example.com")
        edit(R.id.password_edit_text, "Sunny-Day8")
        click(R.id.login_button)
        // The password is one digit off Jane's real one.
        waitUntil { toast() == "Invalid username or password." }

        edit(R.id.password_edit_text, "")
        click(R.id.login_button)
        val password = activity.findViewById<EditText>(R.id.password_edit_text)
        // An empty password shows no error text; the field is marked by a red "required" hint
        // instead.
        assertEquals("required", password.hint)
        assertEquals(Color.RED, password.currentHintTextColor)
        assertEquals(R.id.signInFragment, destination())
    }

    @Test
    fun forgotPasswordResetsWithTheEmailedCode() {
        mary("Spring-Rain5")
        openForgotAndSendCode(maryEmail)
        // The server keeps the code it sent, keyed by email, so the test can type it as the user
        // would.
        edit(R.id.code_edit_text, server.verificationCodes[maryEmail]!!)
        edit(R.id.password_edit_text, "Autumn-Leaf4")
        edit(R.id.confirm_password_edit_text, "Autumn-Leaf4")
        click(R.id.next_button)
        waitUntil { destination() == R.id.signInFragment }
        assertEquals("Password reset successfully.", toast())
        assertEquals("Autumn-Leaf4", server.accounts["pat-mary"]!!.get("password").asString)
    }

    @Test
    fun forgotPasswordRefusesAWrongCode() {
        mary("Spring-Rain5")
        openForgotAndSendCode(maryEmail)
        // A wrong code must leave the stored password unchanged.
        edit(R.id.code_edit_text, "12345")
        edit(R.id.password_edit_text, "Autumn-Leaf4")
        edit(R.id.confirm_password_edit_text, "Autumn-Leaf4")
        click(R.id.next_button)
        waitUntil { toast() == "Incorrect verification code, please check your code and try again." }
        assertEquals("Spring-Rain5", server.accounts["pat-mary"]!!.get("password").asString)
    }

    @Test
    fun consentByFullNameGoesHome() {
        mary("Spring-Rain5")
        signIn(maryEmail, "Spring-Rain5")
        assertEquals(R.id.virtualServicesConsentFragment, destination())
        edit(R.id.name_edit_text, "Mary Major")
        click(R.id.consent_button)
        waitUntil { destination() == R.id.homeFragment }
        assertTrue(server.accounts["pat-mary"]!!.get("virtual_consent_given").asBoolean)
    }

    @Test
    fun consentRefusesAShortName() {
        mary("Spring-Rain5")
        signIn(maryEmail, "Spring-Rain5")
        edit(R.id.name_edit_text, "Mary")
        // A single word is not accepted as a full name; consent stays false on the server.
        click(R.id.consent_button)
        idle()
        assertEquals("Please provide your full name before providing consent.", toast())
        assertEquals(R.id.virtualServicesConsentFragment, destination())
        assertEquals(false, server.accounts["pat-mary"]!!.get("virtual_consent_given").asBoolean)
    }

    @Test
    fun homeShowsTheCardsAndUnlocksTheDrawerMenu() {
        signIn()
        val cards = texts(activity.findViewById<RecyclerView>(R.id.home_recycler_view))
        // The card texts are the assertion message, so a failure shows what was found.
        assertTrue(cards.toString(), cards.containsAll(listOf("Next appointment", "Cleaning with Dr. Ada Park, Tuesday at 10:30 am", "Intake forms")))
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START))
        val menu = texts(activity.findViewById(R.id.nav_layout))
        assertTrue(menu.toString(), menu.containsAll(listOf("Jane Doe", "Patient at Maple Street Dental", "Messages", "Forms", "Payment Requests", "Saved Cards")))
    }

    @Test
    fun signInWithAnEmptyFullNameSetsUpTheMenu() {
        val jane = server.accounts["pat-jane"]!!
        // An empty full name must not stop sign-in from reaching home; the original name is
        // restored in finally.
        jane.addProperty("full_name", "")
        try {
            signIn()
            assertEquals(R.id.homeFragment, destination())
        } finally {
            jane.addProperty("full_name", "Jane Doe")
        }
    }

    @Test
    fun signInGoesHomeWhenConnectionsAnswerAnErrorStatus() {
        // A 200 reply whose body reports an error status still lands on home, with a toast.
        server.failNext("GET /api/v3/connections", 200, """{"status":"error"}""")
        signIn()
        assertEquals(R.id.homeFragment, destination())
        assertTrue(ShadowToast.showedToast("Something went wrong. Please try again later."))
    }

    @Test
    fun signInGoesHomeWhenConnectionsFailOnTheNetwork() {
        // A connections request that fails with no HTTP status still lets sign-in reach home.
        server.failNext("GET /api/v3/connections", 0, "")
        signIn()
        assertEquals(R.id.homeFragment, destination())
    }

    @Test
    fun aSingleProviderObjectIsKeptById() {
        // The providers reply is a single object instead of a list, and that provider must still
        // be found by its id.
        server.failNext("GET /v2/providers", 200, """{"provider_id":"DR1","practice_id":"100","firstname":"Ada","lastname":"Park"}""")
        signIn()
        waitUntil { SharingManager.getProviderById("DR1")?.lastName == "Park" }
    }

    @Test
    fun signInErrorWithAnEmptyOrNonJsonBodyShowsAMessage() {
        SharedPreferenceManager.putBoolean("signed_up", true)
        launch()
        // A 500 with an empty body gives the general error, while a 401 with a non-JSON body gives
        // the credentials message.
        server.failNext("POST /api/v3/users/signin", 500, "")
        typeAndLogIn("jane.doe@example.com", "Sunny-Day7")
        waitUntil { toast() == "Something went wrong. Please try again later." }
        server.failNext("POST /api/v3/users/signin", 401, "Unauthorized")
        typeAndLogIn("jane.doe@example.com", "Sunny-Day7")
        waitUntil { toast() == "Invalid username or password." }
    }

    @Test
    fun forgotPasswordLetsAnUnknownUsernameRetry() {
        SharedPreferenceManager.putBoolean("signed_up", true)
        launch()
        click(R.id.forgot_text)
        idle()
        edit(R.id.email_edit_text, "nobody@example.com")
        click(R.id.next_button)
        waitUntil { toast() == "No account was found for that username." }
        // After an unknown username, next is enabled again so the user can retry.
        assertTrue(activity.findViewById<View>(R.id.next_button).isEnabled)
    }

    @Test
    fun signUpAfterTheScreenIsRecreatedSendsThePickedBirthday() {
        mary(null)
        launch()
        fillSignUp("482913", 1985, 4, 12, "Spring-Rain5")
        click(R.id.agree_check_box)
        // The screen is recreated after the birthday was picked. Sign-up still succeeding shows
        // that the picked birthday survived.
        controller.recreate()
        idle()
        click(R.id.sign_up_button)
        waitUntil { destination() == R.id.virtualServicesConsentFragment }
    }

    @Test
    fun leavingSignUpBeforeItsReplyLeavesTheAppRunning() {
        mary(null)
        launch()
        fillSignUp("482913", 1985, 4, 12, "Spring-Rain5")
        click(R.id.agree_check_box)
        val errors = ArrayList<Throwable>()
        // Rx errors that would otherwise reach the default handler are collected here. reset in
        // finally restores the default for later tests.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        try {
            click(R.id.sign_up_button)
            // Leaves for sign in before the sign-up reply arrives.
            click(R.id.log_in_text)
            deliverALateReply()
            assertEquals(listOf<Throwable>(), errors)
            assertEquals(R.id.signInFragment, destination())
        } finally {
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun leavingConsentBeforeItsReplyLeavesTheAppRunning() {
        mary("Spring-Rain5")
        signIn(maryEmail, "Spring-Rain5")
        edit(R.id.name_edit_text, "Mary Major")
        click(R.id.consent_button)
        // Leaves for home before the consent reply arrives; the late reply must not move the user.
        click(R.id.home_layout)
        deliverALateReply()
        assertEquals(R.id.homeFragment, destination())
    }

    @Test
    fun cardsWhoseUnderlinedTextIsMissingStillShow() {
        val account = server.accounts["pat-jane"]!!
        val cards = account.getAsJsonArray("home_cards")
        // A changed copy replaces the cards. Card 0 gets underlined text that its text may not
        // contain, and card 4 loses its text entirely. The original array is put back in finally.
        account.add("home_cards", cards.deepCopy().apply {
            get(0).asJsonObject.addProperty("underlined", "weekends")
            get(4).asJsonObject.apply { remove("text"); addProperty("underlined", "Call us") }
        })
        try {
            signIn()
            val list = activity.findViewById<RecyclerView>(R.id.home_recycler_view)
            assertTrue(texts(list).contains("Cleaning with Dr. Ada Park, Tuesday at 10:30 am"))
            // Scrolls to card 4 so its row is bound before its texts are read.
            list.scrollToPosition(4)
            idle()
            assertTrue(texts(list).contains("Office hours"))
        } finally {
            account.add("home_cards", cards)
        }
    }

    /** Binds the home card row at [from] to the card at [to], as a recycled row is, and returns its view. */
    private fun rebindHomeCard(from: Int, to: Int): View {
        val list = activity.findViewById<RecyclerView>(R.id.home_recycler_view)
        // The !! fails the test when that row has not been laid out.
        val holder = list.findViewHolderForAdapterPosition(from)!!
        (list.adapter as HomeAdapter).onBindViewHolder(holder, to)
        return holder.itemView
    }

    @Test
    fun aRecycledAppointmentCardDropsTheCheckedInBadge() {
        // A check-in saved as today's date in yyyy-MM-dd form.
        SharedPreferenceManager.putPersistentString("check-in", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
        signIn()
        // Checked in today, so the check-in card is gone and "Office hours" is the fourth card.
        assertEquals(View.GONE, rebindHomeCard(0, 3).findViewById<View>(R.id.checked_in_layout).visibility)
    }

    @Test
    fun aRecycledFormRequestCardNoLongerOpensTheIntakeForms() {
        signIn()
        // Row 2, which held the form request card, is rebound to card 4; clicking it must no
        // longer navigate away from home.
        rebindHomeCard(2, 4).performClick()
        idle()
        assertEquals(R.id.homeFragment, destination())
    }
}
