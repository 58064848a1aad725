/*
 * Collects a payment card and either stores it through a network call or passes it to a one-time
 * payment confirmation screen. Billing details are loaded from SharingManager on every resume.
 * Card fields come from typing, the month-year picker (onDateSet) or a card.io scan
 * (onActivityResult). onClick checks them in a fixed order and then branches on the save checkbox.
 * Saving runs on an IO coroutine and reports back through success or error, which switch to the UI
 * thread; not saving builds a sale body and hands it straight to the navigation action.
 */
package com.cysalin.fragment

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.drivemode.android.typeface.TypefaceHelper
import com.cysalin.R
import com.cysalin.manager.MixpanelManager
import com.cysalin.manager.SharingManager
import com.cysalin.model.CreateSaleByCCBody
import com.cysalin.model.PaymentCard
import com.cysalin.model.WpPaymentAccount
import com.cysalin.network.CallbackListener
import com.cysalin.network.RetrofitFactory
import com.cysalin.utils.getCardType
import com.cysalin.utils.showError
import com.cysalin.view.MonthYearPickerDialog
import io.card.payment.CardIOActivity
import io.card.payment.CreditCard
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.anko.alert

/**
 * One instance acts as the click listener, the network callback and the date listener, so it is
 * passed to the views, to RetrofitFactory and to the picker dialog.
 */
class AddCardFragment: BaseFragment(), View.OnClickListener, CallbackListener,
    DatePickerDialog.OnDateSetListener {

    /**
     * Assigned in onViewCreated; onClick and success use it only after the view exists.
     */
    lateinit var navController: NavController
    /**
     * Set to true once a scan result arrives and never reset for this instance; success reports it
     * as "Scanned" in the analytics event.
     */
    var scanned = false
    /**
     * A null paymentRequest means the screen only adds a card; a non-null one makes both branches
     * end on the one-time payment confirmation.
     */
    private val args: AddCardFragmentArgs by navArgs()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Tracked on every view creation; if mixpanel is null, nothing is sent.
        MixpanelManager.mixpanel?.trackMap("Screen View", mapOf(Pair("Screen Name", "Add New Card")))
        return inflater.inflate(R.layout.fragment_add_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setToolbarTitle("Add New Card")
        navController = Navigation.findNavController(view)

        //hide the Save Card option when there is no payment request or the provider is Worldpay; the card is then always saved
        if (args.paymentRequest == null || SharingManager.paymentProvider.equals("worldpay", true)) {
            requireView().findViewById<LinearLayout>(R.id.save_card_layout).visibility = View.GONE
            // Forcing the hidden checkbox on means onClick can only take the save branch in these
            // cases.
            requireView().findViewById<CheckBox>(R.id.save_card_check_box).isChecked = true
        }

        // The root of fragment_add_card is cast to RelativeLayout, so this line throws if the
        // layout root becomes another type.
        TypefaceHelper.getInstance().setTypeface(view as RelativeLayout, "fonts/HelveticaNeue.ttf")
        TypefaceHelper.getInstance().setTypeface(requireView().findViewById<TextView>(R.id.update_info_text), "fonts/HelveticaNeueItalic.ttf")

        val expDateEditText = requireView().findViewById<EditText>(R.id.exp_date_edit_text)

        // All five clickable views share this fragment as listener, and onClick dispatches on the
        // view id.
        expDateEditText.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.save_card_text).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.cancel_text).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.scan_card_layout).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.update_info_text).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Read again on every resume, so edits made on the billing info screen show up on return.
        // A missing user gives an empty name, which later makes onClick's address check block
        // saving.
        requireView().findViewById<TextView>(R.id.name_text).text = SharingManager.sikkaUser?.fullName ?: ""
        requireView().findViewById<TextView>(R.id.phone_text).text =  PhoneNumberUtils.formatNumber(SharingManager.getPhone(), "US")
        requireView().findViewById<TextView>(R.id.address_line_1_text).text =  SharingManager.getAddress()
        requireView().findViewById<TextView>(R.id.city_text).text =  SharingManager.getCity()
        requireView().findViewById<TextView>(R.id.state_text).text =  SharingManager.getState()
        requireView().findViewById<TextView>(R.id.zip_text).text =  SharingManager.getZipcode()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The picker reports its choice back through onDateSet.
            R.id.exp_date_edit_text -> {
                val dialog = MonthYearPickerDialog()
                dialog.setListener(this)
                dialog.show(requireFragmentManager(), "MonthYearPickerDialog")
            }
            R.id.scan_card_layout -> {
                val scanIntent = Intent(context, CardIOActivity::class.java)

                scanIntent.putExtra(
                    CardIOActivity.EXTRA_REQUIRE_EXPIRY,
                    true
                )

                // Request code 1 is the value onActivityResult matches. Requiring expiry makes the
                // scan return a month and year as well as the number.
                startActivityForResult(scanIntent, 1)
            }
            R.id.cancel_text -> navController.navigateUp()

            R.id.save_card_text -> {
                val cardNumberEditText = requireView().findViewById<EditText>(R.id.card_number_edit_text)
                val expDateEditText = requireView().findViewById<EditText>(R.id.exp_date_edit_text)
                val cvvEditText = requireView().findViewById<EditText>(R.id.cvv_edit_text)
                // Old errors are cleared first, so only the first failing check below is marked.
                cardNumberEditText.error = null
                expDateEditText.error = null
                cvvEditText.error = null
                // Checks run in order and return on the first failure. For example, a full card
                // number with an empty CVV marks only the CVV field. Lengths count characters, not
                // digits.
                if (cardNumberEditText.text.isEmpty()) {
                    cardNumberEditText.error = "Please enter your Card Number"
                    return
                }
                if (cardNumberEditText.text.length < 15) {
                    cardNumberEditText.error = "Card Number must be at least 15 digits long"
                    return
                }
                if (expDateEditText.text.isEmpty()) {
                    expDateEditText.error = "Please select your card's Expiry Date"
                    return
                }
                if (cvvEditText.text.isEmpty()) {
                    cvvEditText.error = "Please enter your card's CVV"
                    return
                }
                if (cvvEditText.text.length < 3) {
                    cvvEditText.error = "CVV must be at least 3 digits long"
                    return
                }
                // The address comes from the displayed TextViews filled in onResume. Any empty
                // field stops the save and offers to open the billing info editor. Cancel just
                // closes the dialog.
                if (requireView().findViewById<TextView>(R.id.name_text).text.isEmpty()
                    || requireView().findViewById<TextView>(R.id.address_line_1_text).text.isEmpty()
                    || requireView().findViewById<TextView>(R.id.city_text).text.isEmpty()
                    || requireView().findViewById<TextView>(R.id.state_text).text.isEmpty()
                    || requireView().findViewById<TextView>(R.id.zip_text).text.isEmpty()
                ) {
                    activity?.alert(
                        "Your billing address is incomplete, you will need to update your address before saving your card. Press OK to update now.",
                        "Incomplete Billing Address"
                    ) {
                        positiveButton("OK") {
                            navController.navigate(R.id.actionEditBillingInfo)
                        }
                        negativeButton("Cancel") {
                        }
                    }?.show()
                    return
                }

                if (requireView().findViewById<CheckBox>(R.id.save_card_check_box).isChecked) { //Save card = checked
                    // The progress overlay stays visible until success or error hides it, or until
                    // the screen navigates away.
                    requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.VISIBLE

                    // Starts a timer for the "Add Payment Card" event that success later tracks
                    // under the same name.
                    MixpanelManager.mixpanel?.timeEvent("Add Payment Card")

                    // The fields are read here, on the main thread; the save request runs off it.
                    // Its outcome arrives in success or error, and both switch back to the UI
                    // thread before touching views or navigation.
                    val cardNumber = requireView().findViewById<EditText>(R.id.card_number_edit_text).text.toString()
                    val expDate = requireView().findViewById<EditText>(R.id.exp_date_edit_text).text.toString()
                    val address = requireView().findViewById<TextView>(R.id.address_line_1_text).text.toString()
                    val city = requireView().findViewById<TextView>(R.id.city_text).text.toString()
                    val state = requireView().findViewById<TextView>(R.id.state_text).text.toString()
                    val zipCode = requireView().findViewById<TextView>(R.id.zip_text).text.toString()
                    val name = requireView().findViewById<TextView>(R.id.name_text).text.toString()
                    val phone = requireView().findViewById<TextView>(R.id.phone_text).text.toString()
                    val cvv = requireView().findViewById<EditText>(R.id.cvv_edit_text).text.toString()
                    CoroutineScope(Dispatchers.IO).launch {
                        RetrofitFactory.addPaymentCard(
                            cardNumber, expDate, address, city, state,
                            zipCode, name, phone, cvv, this@AddCardFragment
                        )
                    }
                } else { //Save card = unchecked
                    // This branch is only reachable when the checkbox is visible, which
                    // onViewCreated allows only with a payment request. The null check still
                    // guards the smart cast.
                    val paymentRequest = args.paymentRequest
                    if (paymentRequest != null) {
                        // "03/2027" splits into ["03", "2027"], which become exp_month and
                        // exp_year below. dropLastWhile only removes trailing empty pieces.
                        val expDateList = requireView().findViewById<EditText>(R.id.exp_date_edit_text)
                            .text.toString().split("/").dropLastWhile { it.isEmpty() }
                        // The body is built here but not sent. It travels with the navigation
                        // action, and the card type is derived from the number by getCardType.
                        val body = CreateSaleByCCBody(
                            address = requireView().findViewById<TextView>(R.id.address_line_1_text)
                                .text.toString(),
                            address2 = "",
                            card_number = cardNumberEditText.text.toString(),
                            city =  requireView().findViewById<TextView>(R.id.city_text).text.toString(),
                            cust_id = SharingManager.custId,
                            cvv = cvvEditText.text.toString(),
                            email = SharingManager.sikkaUser?.email,
                            exp_month = expDateList[0],
                            exp_year = expDateList[1],
                            guarantor_id = SharingManager.guarantorId,
                            name = requireView().findViewById<TextView>(R.id.name_text).text.toString(),
                            patient_id = SharingManager.patientId,
                            phone =  requireView().findViewById<TextView>(R.id.phone_text).text.toString(),
                            practice_id = SharingManager.practiceId,
                            provider_id = paymentRequest.providerId,
                            rcm_auth_token = SharingManager.unencryptedAuthToken,
                            state = requireView().findViewById<TextView>(R.id.state_text).text.toString(),
                            total_payment = paymentRequest.transactionAmount,
                            payment_method = "credit_card",
                            zip = requireView().findViewById<TextView>(R.id.zip_text).text.toString(),
                            card_type = cardNumberEditText.text.toString().getCardType()
                        )
                        // This path passes no saved card or account, true and the body, where
                        // success passes a saved card or account, false and null.
                        val action = AddCardFragmentDirections.actionConfirmOneTimePayment(paymentRequest, null, null, true, body)
                        navController.navigate(action)
                    }
                }
            }
            R.id.update_info_text -> {
                navController.navigate(R.id.actionEditBillingInfo)
            }
        }
    }

    /**
     * Handles the return from the card.io activity started in onClick with request code 1.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Check which request we're responding to
        if (requestCode == 1) {
            // Make sure the scan result is present
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                // Set as soon as the result extra is present, even if the parcelable then reads as
                // null.
                scanned = true
                // Get the result from the data
                val scanResult =
                    data.getParcelableExtra<CreditCard>(CardIOActivity.EXTRA_SCAN_RESULT)
                scanResult?.let {
                    requireView().findViewById<EditText>(R.id.card_number_edit_text).setText(it.cardNumber)
                    // The month is zero-padded to match the MM/yyyy shape that onDateSet writes,
                    // so onClick's split works on both. Month 7 of 2027 gives "07/2027"; month 11
                    // gives "11/2027".
                    val expDateText = (if(it.expiryMonth < 10) "0${it.expiryMonth}" else it.expiryMonth).toString() + "/${it.expiryYear}"
                    requireView().findViewById<EditText>(R.id.exp_date_edit_text).setText(expDateText)
                }
            }

        }
    }

    /**
     * Called from the network layer, possibly off the main thread, which is why every branch posts
     * its view and navigation work through runOnUiThread.
     */
    override fun success(result: Any?) {
        MixpanelManager.mixpanel?.trackMap("Add Payment Card", mapOf(Pair("Scanned", scanned),
            Pair("Edited", SharingManager.billingInfoEdited)))

        // The result type picks the argument slot: a WpPaymentAccount goes in the third position
        // and a PaymentCard in the second. Any other result, including null, just hides progress
        // and goes back.
        when (result) {
            is WpPaymentAccount -> {
                // With a payment request, the screen moves on to confirmation without hiding
                // progress. The activity check comes first because requireActivity would throw
                // once the fragment is detached.
                if (args.paymentRequest != null && activity != null) {
                    requireActivity().runOnUiThread {
                        navController.navigate(
                            AddCardFragmentDirections.actionConfirmOneTimePayment(
                                args.paymentRequest!!, null, result, false, null))
                    }

                } else {
                    // Without a payment request, the card is stored and the user is returned to
                    // the previous screen.
                    activity?.runOnUiThread {
                        requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.GONE
                        navController.navigateUp()
                    }
                }
            }
            is PaymentCard -> {
                // Same routing as the account case, but the stored card fills the second argument
                // slot.
                if (args.paymentRequest != null && activity != null) {
                    requireActivity().runOnUiThread {
                        navController.navigate(
                            AddCardFragmentDirections.actionConfirmOneTimePayment(
                                args.paymentRequest!!,  result, null, false, null))
                    }

                } else {
                    activity?.runOnUiThread {
                        requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.GONE
                        navController.navigateUp()
                    }
                }
            }
            else -> {
                activity?.runOnUiThread {
                    requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.GONE
                    navController.navigateUp()
                }
            }
        }
    }

    /**
     * Errors are shown only while the fragment is visible; otherwise they are dropped. Hiding the
     * progress lets the user correct the fields and tap save again.
     */
    override fun error(msg: String?) {
        activity?.runOnUiThread {
            if (this.isVisible) {
                requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.GONE
                showError(
                    context,
                    "Error adding payment",
                    msg,
                    CardsFragment::class.java.simpleName
                )
            }
        }
    }

    /**
     * Only month and year reach the text; dayOfMonth just completes the Calendar date. Calendar
     * months are zero-based, so month 2 of 2027 formats as "03/2027".
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val calendar: Calendar = Calendar.getInstance()
        calendar.set(year, month, dayOfMonth)
        val etExpirationDate = requireView().findViewById<EditText>(R.id.exp_date_edit_text)
        val dateFormat: SimpleDateFormat = SimpleDateFormat("MM/yyyy", Locale.US)
        etExpirationDate.setText(dateFormat.format(calendar.time))
    }
}
