/*
 * Exercises payment requests, history, saved cards, adding a card and billing details through the
 * screens, for two users whose cards live in different server lists: Jane's in server.cards and
 * John's in server.wpAccounts. Most tests loop over both users. signInAs clears the shared
 * SharingManager caches and waits for the new user's cards and pending requests to load. Tests
 * seed or copy server records, drive a screen, then check the screen and the server record
 * together. failNext arms a single failing reply for a route to reach error paths. restoreCards
 * runs after each test and prunes and re-defaults the card lists, so cards added, starred or
 * deleted by one test do not carry over.
 */
package com.cysalin

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cysalin.manager.SharingManager
import com.cysalin.utils.resetDefaultCard
import io.card.payment.CardIOActivity
import io.card.payment.CreditCard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Payment requests, paying, saved cards and billing info, for both payment providers. */
@RunWith(RobolectricTestRunner::class)
class PaymentsTest : AppTestSupport() {
    // A user of each provider, a request of theirs to copy and the label of their saved card.
    class User(val email: String, val password: String, val request: String, val card: String)

    /**
     * Each user's request is the template that addRequest copies, and the card label is what the
     * saved-card and review screens must show for their default card.
     */
    private val jane = User("jane.doe@example.com", "Sunny-Day7", "PR-1", "Visa ending in 4242")
    /**
     * John's label spells "Mastercard", while the confirm screen spells "MasterCard". That is why
     * payRequestWithSavedCard gives each user its own confirm label.
     */
    private val john = User("john.roe@example.com", "Harbor-Lights3", "PR-5", "Mastercard ending in 5454")

    private fun signInAs(u: User) {
        /**
         * SharingManager holds state for the whole process, so the previous user's data is cleared
         * first. Otherwise the wait below could pass at once on stale data, before the new user's
         * cards and requests arrive.
         */
        SharingManager.paymentCardMap.clear()
        SharingManager.pendingPaymentRequests.clear()
        signIn(u.email, u.password)
        waitUntil { SharingManager.paymentCardMap.isNotEmpty() && SharingManager.pendingPaymentRequests.isNotEmpty() }
    }

    /**
     * Idles after the click so that navigation or a dialog it triggers is visible to the next
     * assertion. Pass root as a single row when many rows share the same view id, so the lookup
     * finds the button in that row only.
     */
    private fun click(id: Int, root: View = activity.window.decorView) {
        root.findViewById<View>(id).performClick()
        idle()
    }

    /** Opens Saved Cards from the drawer, then its last row, "Add card". */
    private fun openAddCard() {
        click(R.id.saved_cards_layout)
        rows(R.id.payment_cards_recycler_view).last().performClick()
        idle()
    }

    /**
     * Only sets the text, without clicking or idling; validation runs later, when Save is tapped.
     */
    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun rows(list: Int): List<View> {
        val view = activity.findViewById<RecyclerView>(list)
        // Measures the list by hand, 1080 px wide and at most 5000 px tall, then lays it out so
        // its children are bound before they are read. Only rows that fit in that height are
        // returned.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, 1080, view.measuredHeight)
        return (0 until view.childCount).map { view.getChildAt(it) }
    }

    private fun rowTexts() = rows(R.id.payment_request_recycler_view).flatMap { texts(it) }

    /**
     * Rows without a card_number_text are dropped, so the indexes differ from rows(). The second
     * saved card is cardTitles()[1] but rows(...)[2], as savedCardsDefaultFirstStarAndDelete
     * relies on.
     */
    private fun cardTitles() = rows(R.id.payment_cards_recycler_view).mapNotNull { it.findViewById<TextView>(R.id.card_number_text)?.text?.toString() }

    /**
     * The current screen is the first child fragment of the primary navigation fragment. The
     * refresh tests cast it to OnRefreshListener to trigger a refresh without a swipe gesture.
     */
    private fun fragment(): Fragment = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments[0]

    private fun alert(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Returns null while no alert has been shown, which lets waitUntil poll on it. The message is
     * compared as a String.
     */
    private fun alertMessage() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    /**
     * Throws NoSuchElementException when no request has that id, because first with a predicate
     * does.
     */
    private fun request(id: String) = server.paymentRequests.first { it["id"].asString == id }

    /** A new pending request of the user's, copied from one of theirs, with its own id and amount. */
    private fun addRequest(u: User, id: String, amount: String) =
        server.paymentRequests.add(request(u.request).deepCopy().apply {
            // The template is deep-copied, so the user's original request is left untouched. The
            // copy gets a new id, the given amount and a pending status, so it joins that user's
            // pending requests once they are loaded or refreshed.
            addProperty("id", id)
            addProperty("transaction_amount", amount)
            addProperty("transaction_status", "pending")
        })

    /** Picks this month in the expiry picker. */
    private fun pickExpiry() {
        // Accepts the picker's preselected value with its positive button, without changing month
        // or year.
        click(R.id.exp_date_edit_text)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @After
    fun restoreCards() {
        // Keeps only the seeded card B-1 and account WPA-1, then marks every remaining record as
        // default again. This undoes cards that a test added, starred or deleted.
        server.cards.removeIf { it["billing_id"].asString != "B-1" }
        server.wpAccounts.removeIf { it["PaymentAccountID"].asString != "WPA-1" }
        (server.cards + server.wpAccounts).forEach { it.addProperty("is_default", "true") }
    }

    @Test
    fun paymentRequestsRefreshAndDecline() {
        // Each user is paired with the email template the decline must send for their provider.
        for ((u, template) in listOf(jane to "decline_payment", john to "decline_payment_worldpay")) {
            signInAs(u)
            click(R.id.payment_requests_layout)
            assertEquals(R.id.billingFragment, destination())
            assertTrue(rowTexts().isNotEmpty())
            addRequest(u, "PR-D-$template", "31.10")
            (fragment() as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            waitUntil { "$ 31.10" in texts() }

            // Row 0 holds the newest request, here the one just added; confirmNewestRequest makes
            // the same assumption.
            click(R.id.decline_button, rows(R.id.payment_request_recycler_view)[0])
            alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil { alertMessage() == "Thank you. The practice has been notified." }
            // The decline is checked on the server record as well as by the thank-you alert.
            assertEquals("declined", request("PR-D-$template")["transaction_status"].asString)
            assertEquals(template, server.emails.last()["template"].asString)
            // The declined amount leaves the pending list and then appears in payment history.
            waitUntil { "$ 31.10" !in texts() }

            click(R.id.payment_history_layout)
            assertTrue("$ 31.10" in rowTexts())
        }
    }

    @Test
    fun payRequestWithSavedCard() {
        for ((u, confirmLabel) in listOf(jane to "Visa ending in 4242", john to "MasterCard ending in 5454")) {
            // The request is added before signing in, so it is already in the initial load of
            // pending requests.
            addRequest(u, "PR-S-${u.request}", "12.34")
            signInAs(u)
            click(R.id.payment_requests_layout)
            click(R.id.pay_now_button, rows(R.id.payment_request_recycler_view)[0])
            assertEquals(R.id.reviewPaymentFragment, destination())
            // The review screen shows the amount and the user's default saved card.
            assertTrue(texts().containsAll(listOf("$ 12.34", u.card)))

            click(R.id.continue_button)
            assertEquals(R.id.confirmPaymentFragment, destination())
            assertTrue(confirmLabel in texts())
            click(R.id.confirm_payment_button)
            waitUntil { destination() == R.id.paymentCompleteFragment }
            val paid = request("PR-S-${u.request}")
            assertEquals("completed", paid["transaction_status"].asString)
            // Only the last four digits are compared, because the providers mask differently:
            // asterisks in server.cards and lower-case x's in server.wpAccounts.
            assertTrue(paid["card_number_masked"].asString.endsWith(u.card.takeLast(4)))

            click(R.id.close_button)
            assertEquals(R.id.billingFragment, destination())
            // A completed request is no longer listed on the billing screen.
            assertFalse("$ 12.34" in texts())
        }
    }

    @Test
    fun payOnceWithNewCardNotSaved() {
        addRequest(jane, "PR-O", "23.45")
        signInAs(jane)
        // The count is taken before paying, so the final check shows that the one-off card was
        // never stored.
        val savedCards = server.cards.size
        click(R.id.payment_requests_layout)
        click(R.id.pay_now_button, rows(R.id.payment_request_recycler_view)[0])
        click(R.id.add_card_text)
        assertEquals(R.id.addCardFragment, destination())
        // The save-for-later option appears only when a card is added from the payment flow;
        // addCardTypedAndScanned shows it is absent from Saved Cards.
        assertTrue("Save this card for later" in texts())

        type(R.id.card_number_edit_text, "4111111111111111")
        pickExpiry()
        type(R.id.cvv_edit_text, "123")
        // From the payment flow, tapping save goes straight to confirm, labelled with the new
        // card's last four digits.
        click(R.id.save_card_text)
        assertEquals(R.id.confirmPaymentFragment, destination())
        assertTrue("Visa ending in 1111" in texts())
        // A refused sale is an error: nothing is paid and the user may try again.
        server.failNext("POST /v2/sales/card", 500, "")
        click(R.id.confirm_payment_button)
        waitUntil { alertMessage() == "An unexpected error occurred while attempting to make your payment. Please try again later." }
        // After the refused sale the request is still pending, and the same confirm button is
        // tapped again to retry.
        assertEquals("pending", request("PR-O")["transaction_status"].asString)
        click(R.id.confirm_payment_button)
        waitUntil { destination() == R.id.paymentCompleteFragment }
        assertEquals("completed", request("PR-O")["transaction_status"].asString)
        assertEquals("************1111", server.sales.last()["card_number_masked"].asString)
        // The save option was left unchecked, so the server's card list did not grow.
        assertEquals(savedCards, server.cards.size)
    }

    @Test
    fun paymentHistoryAndResendReceipt() {
        signInAs(jane)
        click(R.id.payment_history_layout)
        assertEquals(R.id.paymentHistoryFragment, destination())
        // History lists completed payments, with a lower-case card label, and declined ones,
        // marked "Payment declined on".
        assertTrue(rowTexts().containsAll(listOf("$ 60.00", "visa ending in 4242", "$ 25.00", "Payment declined on")))

        val emails = server.emails.size
        // Not every history row shows a resend button, so the first row where it is visible is
        // used.
        click(R.id.resend_button, rows(R.id.payment_request_recycler_view).first { it.findViewById<View>(R.id.resend_button).visibility == View.VISIBLE })
        waitUntil { alertMessage() == "Receipt resent to your email!" }
        val receipt = server.emails.last()
        // Exactly one email is added, addressed to Jane with the receipt template.
        assertEquals(emails + 1, server.emails.size)
        assertEquals("transaction_receipt" to "jane.doe@example.com", receipt["template"].asString to receipt["to"].asString)
    }

    @Test
    fun savedCardsDefaultFirstStarAndDelete() {
        // A second, non-default card is seeded for each provider. The field names differ:
        // billing_id, card_number_masked and card_logo against PaymentAccountID,
        // TruncatedCardNumber and PaymentBrand.
        server.cards.add(server.cards[0].deepCopy().apply {
            addProperty("billing_id", "B-S2"); addProperty("is_default", "false")
            addProperty("card_number_masked", "************5100"); addProperty("card_logo", "mastercard")
        })
        server.wpAccounts.add(server.wpAccounts[0].deepCopy().apply {
            addProperty("PaymentAccountID", "WPA-S2"); addProperty("is_default", "false")
            addProperty("TruncatedCardNumber", "xxxxxxxxxxxx4000"); addProperty("PaymentBrand", "visa")
        })
        for ((u, other, stored) in listOf(Triple(jane, "Mastercard ending in 5100", server.cards), Triple(john, "Visa ending in 4000", server.wpAccounts))) {
            // second is the live record in the server list, so it reflects the default flag and
            // removal as the server changes them.
            val second = stored.last()
            signInAs(u)
            click(R.id.saved_cards_layout)
            assertEquals(R.id.cardsFragment, destination())
            // The default card is listed first, then the other.
            assertEquals(listOf(u.card, other), cardTitles())

            // Row 2 is the second card: cardTitles skips row 0, which has no card number. Starring
            // it makes it the only default and moves it to the top.
            click(R.id.star_layout, rows(R.id.payment_cards_recycler_view)[2])
            waitUntil { second["is_default"].asString == "true" }
            assertEquals("false", stored[0]["is_default"].asString)
            assertEquals(listOf(other, u.card), cardTitles())

            // Row 1 is now the card just starred, so deleting it leaves only the user's original
            // card.
            click(R.id.delete_layout, rows(R.id.payment_cards_recycler_view)[1])
            alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil { second !in stored }
            assertEquals(listOf(u.card), cardTitles())
        }
    }

    @Test
    fun addCardTypedAndScanned() {
        signInAs(jane)
        openAddCard()
        assertEquals(R.id.addCardFragment, destination())
        // From Saved Cards no save option is offered, because the card is always stored.
        assertFalse("Save this card for later" in texts())
        type(R.id.card_number_edit_text, "5555555555554444")
        pickExpiry()
        type(R.id.cvv_edit_text, "123")
        click(R.id.save_card_text)
        waitUntil { destination() == R.id.cardsFragment }
        assertEquals("Mastercard ending in 4444", cardTitles()[0])
        // Jane's new card is stored in server.cards, masked with asterisks down to its last four
        // digits.
        assertEquals("************4444", server.cards.last()["card_number_masked"].asString)

        signInAs(john)
        openAddCard()
        click(R.id.scan_card_layout)
        // Scanning starts CardIOActivity for a result. The test answers that request with a card
        // expiring in month 3 of 2031 instead of running the scanner.
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CardIOActivity::class.java.name, scan.intent.component?.className)
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, CreditCard("4111111111111111", 3, 2031, null, null, null)))
        idle()
        // The scanned expiry fills the field as a zero-padded month, a slash and the four-digit
        // year.
        assertEquals("03/2031", activity.findViewById<EditText>(R.id.exp_date_edit_text).text.toString())
        type(R.id.cvv_edit_text, "321")
        click(R.id.save_card_text)
        waitUntil { destination() == R.id.cardsFragment }
        assertEquals("Visa ending in 1111", cardTitles()[0])
        val added = server.wpAccounts.last()
        // John's account stores month and year as strings, with the month zero-padded.
        assertEquals(listOf("xxxxxxxxxxxx1111", "03", "2031"), listOf("TruncatedCardNumber", "ExpirationMonth", "ExpirationYear").map { added[it].asString })
    }

    @Test
    fun addCardRefusesBadInputAndOffersBillingInfo() {
        signInAs(jane)
        // No address anywhere: not in the patient record, the account or a default card.
        SharingManager.patient = null
        SharingManager.sikkaUser?.addressLine1 = ""
        resetDefaultCard()
        openAddCard()
        // Counted after opening Add card, so the final check shows that the refused save stored
        // nothing.
        val cards = server.cards.size
        // Each tap shows one error, on the first failing field in form order, so the calls below
        // fix one field at a time.
        fun refused(field: Int, message: String) {
            click(R.id.save_card_text)
            assertEquals(message, activity.findViewById<EditText>(field).error?.toString())
        }
        refused(R.id.card_number_edit_text, "Please enter your Card Number")
        // Fourteen digits, one short of the fifteen-digit minimum in the message.
        type(R.id.card_number_edit_text, "41111111111111")
        refused(R.id.card_number_edit_text, "Card Number must be at least 15 digits long")
        type(R.id.card_number_edit_text, "4111111111111111")
        refused(R.id.exp_date_edit_text, "Please select your card's Expiry Date")
        pickExpiry()
        refused(R.id.cvv_edit_text, "Please enter your card's CVV")
        // A two-digit CVV, one short of the stated minimum of three.
        type(R.id.cvv_edit_text, "12")
        refused(R.id.cvv_edit_text, "CVV must be at least 3 digits long")
        assertEquals(R.id.addCardFragment, destination())

        type(R.id.cvv_edit_text, "123")
        click(R.id.save_card_text)
        // With every card field valid but no address anywhere, saving is blocked by this dialog,
        // whose positive button leads to the billing editor.
        assertEquals("Incomplete Billing Address", shadowOf(alert()).title.toString())
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(R.id.editBillingInfoFragment, destination())
        assertEquals(cards, server.cards.size)
    }

    @Test
    fun editBillingInfo() {
        signInAs(jane)
        openAddCard()
        click(R.id.update_info_text)
        assertEquals(R.id.editBillingInfoFragment, destination())
        // The editor opens prefilled with the account's current address.
        assertEquals("40 Oak Ave", activity.findViewById<EditText>(R.id.address_edit_text).text.toString())
        type(R.id.address_edit_text, "9 Birch Rd")
        type(R.id.city_edit_text, "Shelbyville")
        type(R.id.zip_edit_text, "62565")
        click(R.id.save_changes_text)
        assertEquals(R.id.addCardFragment, destination())
        assertTrue(texts().containsAll(listOf("9 Birch Rd", "Shelbyville", "62565")))
    }

    @Test
    fun billingInfoRefusesEmptyFieldOrShortZip() {
        signInAs(jane)
        openAddCard()
        click(R.id.update_info_text)
        fun refused(field: Int, value: String, message: String) {
            // The old value is restored after each check, so only one field is invalid at a time.
            val old = activity.findViewById<EditText>(field).text.toString()
            type(field, value)
            click(R.id.save_changes_text)
            assertEquals(message, activity.findViewById<EditText>(field).error?.toString())
            type(field, old)
        }
        refused(R.id.name_edit_text, "", "Please enter your name as it appears on your card")
        refused(R.id.phone_edit_text, "", "Please enter your Phone Number")
        refused(R.id.address_edit_text, "", "Please enter your Street Address")
        refused(R.id.city_edit_text, "", "Please enter your City")
        refused(R.id.zip_edit_text, "", "Please enter your Zip Code")
        // A four-digit zip is refused. The stored zip stays 62704, which shows that refused saves
        // change nothing.
        refused(R.id.zip_edit_text, "6270", "Zip Code must be 5 digits long")
        assertEquals(R.id.editBillingInfoFragment, destination())
        assertEquals("62704", SharingManager.sikkaUser?.zipcode)
        // Cancel backs out one screen at a time: first to Add card, then to Saved Cards.
        click(R.id.cancel_text)
        assertEquals(R.id.addCardFragment, destination())
        click(R.id.cancel_text)
        assertEquals(R.id.cardsFragment, destination())
    }

    /** Opens the newest pending request of the signed-in user, continues and taps Confirm payment. */
    private fun confirmNewestRequest() {
        // The clicks only idle and never wait for the payment reply; each caller waits for the
        // outcome it expects.
        click(R.id.payment_requests_layout)
        click(R.id.pay_now_button, rows(R.id.payment_request_recycler_view)[0])
        click(R.id.continue_button)
        click(R.id.confirm_payment_button)
    }

    @Test
    fun statusUpdateLostToTheNetworkAfterPayingShowsAnError() {
        for (u in listOf(john, jane)) {
            addRequest(u, "PR-N-${u.request}", "14.50")
            signInAs(u)
            // Status 0 arms a failure with no HTTP status for the status update of this loop's
            // request, which is sent after the payment itself.
            server.failNext("PUT /v2/payment_requests/PR-N-", 0, "")
            confirmNewestRequest()
            // Waits for both an alert and a re-enabled confirm button, so the user stays on
            // confirm and can try again.
            waitUntil { alertMessage() != null && activity.findViewById<View>(R.id.confirm_payment_button).isEnabled }
            assertEquals(R.id.confirmPaymentFragment, destination())
        }
    }

    @Test
    fun unreadableWorldpayPaymentAnswerLeavesTheRequestPending() {
        addRequest(john, "PR-U", "15.75")
        signInAs(john)
        // A 200 reply whose body is an array holding one empty object.
        server.failNext("POST /v2/wp/payments", 200, "[{}]")
        confirmNewestRequest()
        waitUntil { activity.findViewById<View>(R.id.confirm_payment_button).isEnabled }
        // waitUntil throws when its 2,000 ms run out, so a failed runCatching means the status
        // stayed pending for the whole wait.
        assertFalse(runCatching { waitUntil(2_000) { request("PR-U")["transaction_status"].asString != "pending" } }.isSuccess)
        assertEquals(R.id.confirmPaymentFragment, destination())
    }

    @Test
    fun worldpayAddCardAnsweredWithAnErrorPageShowsAnError() {
        signInAs(john)
        openAddCard()
        type(R.id.card_number_edit_text, "4111111111111111")
        pickExpiry()
        type(R.id.cvv_edit_text, "123")
        // A 502 reply with an HTML body rather than JSON.
        server.failNext("POST /v2/wp/payment_accounts", 502, "<html><body>Bad Gateway</body></html>")
        click(R.id.save_card_text)
        waitUntil { alertMessage() == "Something went wrong. Please try again later." }
        assertEquals(R.id.addCardFragment, destination())
    }

    @Test
    fun theNextUserSeesNoneOfThePreviousUsersCards() {
        signInAs(jane)
        click(R.id.logout_layout)
        // Only John's saved-card fetch fails, so any card shown afterwards could only be left over
        // from Jane's session.
        server.failNext("GET /v2/wp/payment_accounts", 0, "")
        signIn(john.email, john.password)
        // Waits on John's request instead of his cards, because his card fetch was made to fail.
        waitUntil { SharingManager.pendingPaymentRequests.any { it.id == john.request } }
        click(R.id.saved_cards_layout)
        assertFalse(jane.card in cardTitles())
    }

    @Test
    fun anEmptyRefreshClearsThePaymentRequests() {
        signInAs(jane)
        click(R.id.payment_requests_layout)
        // The refresh returns an empty array, which must clear the cached requests and show the
        // empty layout.
        server.failNext("GET /v2/payment_requests", 200, "[]")
        (fragment() as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { activity.findViewById<View>(R.id.no_payment_requests_layout).visibility == View.VISIBLE }
        assertTrue(SharingManager.pendingPaymentRequests.isEmpty())
    }

    @Test
    fun aRefusedCardDeleteKeepsTheCard() {
        signInAs(jane)
        click(R.id.saved_cards_layout)
        server.failNext("DELETE /v2/payment_cards", 500, "")
        // Row 1 is Jane's only card; the refused delete must leave it listed and show the error
        // title.
        click(R.id.delete_layout, rows(R.id.payment_cards_recycler_view)[1])
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(alert()).title.toString() == "Error deleting card" }
        assertEquals(listOf(jane.card), cardTitles())
    }

    @Test
    fun confirmShowsANoonRequestsDayAndSurvivesTheUserLeaving() {
        // 86,400,000 ms is 24 hours, so this is the same clock time on the previous day.
        val yesterday = Date(System.currentTimeMillis() - 86_400_000)
        addRequest(jane, "PR-A", "11.00")
        // 12:30 stays on the same calendar day under a time-zone shift of up to about eleven hours
        // either way, so yesterday's date should appear in MM/dd/yy form.
        request("PR-A").addProperty("insert_datetime", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(yesterday) + " 12:30:00")
        addRequest(jane, "PR-B", "22.00")
        signInAs(jane)
        fun confirm(amount: String) {
            click(R.id.payment_requests_layout)
            // Two requests are pending, so the row is chosen by its amount, not its position.
            click(R.id.pay_now_button, rows(R.id.payment_request_recycler_view).first { "$ $amount" in texts(it) })
            click(R.id.continue_button)
            assertEquals(R.id.confirmPaymentFragment, destination())
        }
        confirm("11.00")
        assertTrue(SimpleDateFormat("MM/dd/yy", Locale.getDefault()).format(yesterday) in texts())
        click(R.id.confirm_payment_button)
        waitUntil { destination() == R.id.paymentCompleteFragment }
        // Leaving Payment complete from the menu: a later confirmation is not sent away.
        confirm("22.00")

        // Back while the payment runs; its outcome is posted before the screen is gone, then runs.
        activity.findViewById<View>(R.id.confirm_payment_button).performClick()
        // Back is pressed right after tapping confirm, before the payment reply arrives.
        activity.onBackPressedDispatcher.onBackPressed()
        // Polls the server for up to 10 s until PR-B completes, then sleeps 500 ms so the reply is
        // posted, and idles to run it.
        val end = System.currentTimeMillis() + 10_000
        while (request("PR-B")["transaction_status"].asString != "completed" && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(500)
        idle()
        // The late outcome must leave the user on the review screen they went back to.
        assertEquals(R.id.reviewPaymentFragment, destination())
    }

    @Test
    fun resendReceiptWithNoNetworkSaysSoAndTakesOneTapAtATime() {
        signInAs(jane)
        click(R.id.payment_history_layout)
        server.failNext("POST /v2/transaction_receipts", 0, "")
        val resend = rows(R.id.payment_request_recycler_view).map { it.findViewById<View>(R.id.resend_button) }.first { it.visibility == View.VISIBLE }
        resend.performClick()
        // The button is disabled at the tap, before any reply, so a second tap cannot send another
        // receipt.
        assertFalse(resend.isEnabled)
        waitUntil { alertMessage() == "Unable to send receipt, please try again." }
    }

    @Test
    fun aPaymentMadeAtNoonShowsItsOwnDay() {
        val made = request("PR-3")
        val updated = made["update_datetime"].asString
        // PR-3's update time is shared with other tests, so the original is saved here and
        // restored in finally.
        made.addProperty("update_datetime", "2024-01-06 12:30:00")
        try {
            signInAs(jane)
            click(R.id.payment_history_layout)
            // A payment at 12:30 on 6 January must be listed on that day, in day, month-name and
            // year form.
            assertTrue(rowTexts().toString(), "6 January 2024" in rowTexts())
        } finally {
            made.addProperty("update_datetime", updated)
        }
    }
}
