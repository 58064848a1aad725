/*
 * Shows a payment summary for the user to confirm, then submits the payment and reports the
 * outcome. onViewCreated fills the screen from the navigation arguments, taking the card brand and
 * last four digits from whichever of three card sources is present. The confirm button disables
 * itself, shows a progress view and starts the request on an IO coroutine: a one-time card sale
 * answers through the Retrofit callbacks, while a saved-account payment reports through the
 * CallbackListener methods. A successful sale is passed on to
 * RetrofitFactory.onMakePaymentSuccess, so every path ends in success, error or onFailure. Success
 * navigates away; the failure paths hide the progress view, show an error and re-enable the
 * button.
 */
package com.cysalin.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.drivemode.android.typeface.TypefaceHelper
import com.cysalin.R
import com.cysalin.manager.MixpanelManager
import com.cysalin.model.CreateSaleResponse
import com.cysalin.network.CallbackListener
import com.cysalin.network.RetrofitFactory
import com.cysalin.utils.showError
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements both callback interfaces so the fragment itself can be handed to Retrofit and to
 * RetrofitFactory as the receiver of results.
 */
class ConfirmPaymentFragment : BaseFragment(), CallbackListener, Callback<Array<CreateSaleResponse>> {
    private val args by navArgs<ConfirmPaymentFragmentArgs>()
    /**
     * Assigned in onViewCreated and read in success, which runs only after a click on this view.
     */
    lateinit var navController: NavController

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Logged each time the view is created; a null mixpanel skips tracking.
        MixpanelManager.mixpanel?.trackMap(
            "Screen View",
            mapOf(
                "Screen Name" to "Confirm Payment"
            )
        )
        return inflater.inflate(R.layout.fragment_confirm_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val paymentRequest = args.paymentRequest

        // The stored time is in 24-hour form, so "2023-01-01 12:00:00" is noon.
        val insertDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

        setToolbarTitle("Confirm Payment")

        navController = Navigation.findNavController(view)

        // The cast requires the root of fragment_confirm_payment to be a RelativeLayout, or it
        // throws ClassCastException.
        TypefaceHelper.getInstance().setTypeface(
            view as RelativeLayout,
            "fonts/HelveticaNeue.ttf"
        )

        // Card source priority is wpPaymentAccount, then saleByCCBody, then paymentCard. Only the
        // last four characters are kept, e.g. "************4242" gives "4242"; a shorter string is
        // kept whole and null gives "".
        var cardType = ""
        var cardNumber = ""
        if (args.wpPaymentAccount != null) {
            cardType = args.wpPaymentAccount?.cardType ?: ""
            cardNumber = args.wpPaymentAccount?.truncatedCardNumber?.takeLast(4) ?: ""
        } else if (args.saleByCCBody != null) {
            cardType = args.saleByCCBody?.cardType ?: ""
            cardNumber = args.saleByCCBody?.cardNumber?.takeLast(4) ?: ""
        } else {
            cardType = args.paymentCard?.cardLogo ?: ""
            cardNumber = args.paymentCard?.cardNumberMasked?.takeLast(4) ?: ""
        }

        var cardMsg: String
        // Branches are tested in order and the first case-insensitive substring match wins, so
        // "VISA" picks the Visa icon. An empty cardType matches none and shows the generic icon
        // with "Card ending in ".
        if (cardType.contains("amex", ignoreCase = true)) {
            requireView().findViewById<ImageView>(R.id.card_icon).setImageDrawable(
                context?.resources?.getDrawable(R.drawable.amex)
            )
            cardMsg = "American Express ending in $cardNumber"
        } else if (cardType.contains("americanexpress", ignoreCase = true)) {
            requireView().findViewById<ImageView>(R.id.card_icon).setImageDrawable(
                context?.resources?.getDrawable(R.drawable.amex)
            )
            cardMsg = "American Express ending in $cardNumber"
        } else if (cardType.contains("visa", ignoreCase = true)) {
            requireView().findViewById<ImageView>(R.id.card_icon).setImageDrawable(
                context?.resources?.getDrawable(R.drawable.visa)
            )
            cardMsg = "Visa ending in $cardNumber"
        } else if (cardType.contains("mastercard", ignoreCase = true)) {
            requireView().findViewById<ImageView>(R.id.card_icon).setImageDrawable(
                context?.resources?.getDrawable(R.drawable.mastercard)
            )
            cardMsg = "MasterCard ending in $cardNumber"
        } else if (cardType.contains("discover", ignoreCase = true)) {
            requireView().findViewById<ImageView>(R.id.card_icon).setImageDrawable(
                context?.resources?.getDrawable(R.drawable.discover)
            )
            cardMsg = "Discover ending in $cardNumber"
        } else {
            requireView().findViewById<ImageView>(R.id.card_icon).setImageDrawable(
                context?.resources?.getDrawable(R.drawable.generic_card)
            )
            cardMsg = "Card ending in $cardNumber"
        }

        val date = insertDateFormat.parse(paymentRequest.insertDatetime ?: "")
        if (date != null) {
            // Calendar.add carries into the date, so "2023-01-02 03:00:00" becomes 2023-01-01
            // 19:00 and is shown as "01/01/23".
            val calendar = Calendar.getInstance().also { it.time = date }
            // Shift the stored timestamp back eight hours before display
            calendar.add(Calendar.HOUR, -8)
            requireView().findViewById<TextView>(R.id.payment_date_text).text =
                SimpleDateFormat("MM/dd/yy", Locale.getDefault()).format(calendar.time)
        }
        requireView().findViewById<TextView>(R.id.payment_to_text).text =
            paymentRequest.practiceName
        // The amount is printed in its string form after "$ ", with a space.
        requireView().findViewById<TextView>(R.id.amount_text).text =
            "$ ${paymentRequest.transactionAmount}"
        requireView().findViewById<TextView>(R.id.payment_method_text).text = cardMsg

        val button = requireView().findViewById<TextView>(R.id.confirm_payment_button)
        button.setOnClickListener {
            // Disabled before any request so repeated taps cannot submit twice; only the error
            // paths enable it again.
            disableMakePaymentButton()
            // Starts Mixpanel's timer for the "Payment Complete" event that success tracks, so
            // that event carries a duration.
            MixpanelManager.mixpanel?.timeEvent("Payment Complete")
            requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.VISIBLE
            // This scope is not tied to the fragment's lifecycle, so results can arrive after the
            // view is gone; the callbacks therefore check activity and view.
            CoroutineScope(Dispatchers.IO).launch {
                // One-time payments use the v2 card-sale call, whose reply reaches onResponse or
                // onFailure. Saved payments go through RetrofitFactory.makePayment and report to
                // success or error.
                if (args.oneTimePayment) {
                    if (args.saleByCCBody != null) {
                        RetrofitFactory.makeV2Service().makePaymentByCC(args.saleByCCBody!!).enqueue(
                            this@ConfirmPaymentFragment
                        )
                    }
                } else {
                    // wpPaymentAccount is preferred; otherwise paymentCard must be non-null, or !!
                    // throws.
                    val paymentAccount = if (args.wpPaymentAccount != null) args.wpPaymentAccount!!
                        else args.paymentCard!!
                    RetrofitFactory.makePayment(
                        paymentRequest,
                        paymentAccount,
                        this@ConfirmPaymentFragment
                    )
                }
            }
        }
    }

    private fun disableMakePaymentButton() {
        // requireView is used here because it runs only from the click handler, while the view
        // exists.
        requireView().findViewById<TextView>(R.id.confirm_payment_button).isEnabled = false
    }

    private fun enableMakePaymentButton() {
        // Uses view? because error can arrive after the view has been destroyed.
        view?.findViewById<TextView>(R.id.confirm_payment_button)?.isEnabled = true
    }

    /**
     * "Saved Card" is true for every payment made without the one-time flag.
     */
    override fun success(result: Any?) {
        MixpanelManager.mixpanel?.trackMap(
            "Payment Complete",
            mapOf(
                "Saved Card" to !args.oneTimePayment,
                "Amount" to args.paymentRequest.transactionAmount
            )
        )
        // activity may be null once the fragment is detached, and the view gone once the user has
        // left this screen; then the progress view and navigation are skipped.
        activity?.runOnUiThread {
            view?.findViewById<LinearLayout>(R.id.progress)?.visibility = View.GONE
            // Navigation runs only while the view still exists.
            if (view != null) navController.navigate(R.id.actionPaymentComplete)
        }
    }

    /**
     * Runs on the UI thread, hides the progress view, shows msg and lets the user retry.
     */
    override fun error(msg: String?) {
        activity?.runOnUiThread {
            view?.findViewById<LinearLayout>(R.id.progress)?.visibility = View.GONE
            showError(
                context,
                "Error making payment",
                msg,
                ConfirmPaymentFragment::class.simpleName
            )
            enableMakePaymentButton()
        }
    }

    override fun onResponse(
        call: Call<Array<CreateSaleResponse>>,
        response: Response<Array<CreateSaleResponse>>
    ) {
        // Only the first item of the first response element is read. An error status, or a reply
        // with no such item, made no sale and is reported as an error; a null transactionId gives
        // "", which still goes on to onMakePaymentSuccess with this fragment as listener.
        val item = response.body()?.getOrNull(0)?.items?.getOrNull(0)
        if (!response.isSuccessful || item == null) {
            // Calls this fragment's error, which handles the UI thread itself.
            error("An unexpected error occurred while attempting to make your payment. Please try again later.")
            return
        }
        val transactionId = item.transactionId ?: ""
        // Card and contact details come only from saleByCCBody, which the one-time path needs
        // before it sends a request; any missing field is passed on as null.
        val last4 = args.saleByCCBody?.cardNumber?.takeLast(4)
        val cardType = args.saleByCCBody?.cardType
        val address1 = args.saleByCCBody?.address1
        val city = args.saleByCCBody?.city
        val state = args.saleByCCBody?.state
        val zipCode = args.saleByCCBody?.zipcode
        val email = args.saleByCCBody?.email
        val name = args.saleByCCBody?.name
        val phone = args.saleByCCBody?.phone
        // This fragment is passed as the listener, so the follow-up call also ends in success or
        // error.
        RetrofitFactory.onMakePaymentSuccess(
            transactionId, last4, cardType, address1, city, state, zipCode,
            email, name, phone, args.paymentRequest,
            this
        )
    }

    /**
     * Called for transport failures with no HTTP response; t.message may be null and is passed to
     * showError unchanged.
     */
    override fun onFailure(call: Call<Array<CreateSaleResponse>>, t: Throwable) {
        activity?.runOnUiThread {
            view?.findViewById<LinearLayout>(R.id.progress)?.visibility = View.GONE
            showError(
                context,
                "Error making payment",
                t.message,
                ConfirmPaymentFragment::class.simpleName
            )
            enableMakePaymentButton()
        }
    }

}
