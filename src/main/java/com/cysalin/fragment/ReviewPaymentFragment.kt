/*
 * Builds the review-payment screen from shared state held in SharingManager. onViewCreated fills
 * in the request details and turns each saved card into a radio button with a generated id, whose
 * tag holds the card object. The continue handler reads that tag back from the checked button. It
 * passes the card as whichever of the two typed arguments matches its class, and the other stays
 * null.
 */
package com.cysalin.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.drivemode.android.typeface.TypefaceHelper
import com.cysalin.R
import com.cysalin.manager.MixpanelManager
import com.cysalin.manager.SharingManager
import com.cysalin.model.PaymentCard
import com.cysalin.model.WpPaymentAccount

/**
 * Shows the pending request at the "index" argument (its row in PaymentRequestAdapter) and the
 * saved cards, the default one first and checked. Continue goes to confirmation with the checked
 * card; a new card is added through AddCardFragment with the request.
 */
class ReviewPaymentFragment : BaseFragment() {
    lateinit var navController: NavController

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        MixpanelManager.mixpanel?.trackMap("Screen View", mapOf("Screen Name" to "Review Payment"))
        return inflater.inflate(R.layout.fragment_review_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setToolbarTitle("Review Payment")
        navController = Navigation.findNavController(view)
        TypefaceHelper.getInstance().setTypeface(view as RelativeLayout, "fonts/HelveticaNeue.ttf")

        // The request is read through the argument index, so the shared list must still hold it at
        // that position when the view is created.
        val paymentRequest = SharingManager.pendingPaymentRequests[requireArguments().getInt("index")]
        requireView().findViewById<TextView>(R.id.payment_to_text).text = paymentRequest.practiceName
        requireView().findViewById<TextView>(R.id.amount_text).text = "$ ${paymentRequest.transactionAmount}"
        requireView().findViewById<TextView>(R.id.notes_text).text =
            "${paymentRequest.patientFirstName} ${paymentRequest.patientLastName}; ${paymentRequest.note}"

        val cardGroup = requireView().findViewById<RadioGroup>(R.id.card_radio_group)
        val defaultCard = SharingManager.getDefaultPaymentCard()
        // sortedBy on a Boolean puts false first, so the card equal to the default comes first.
        // The stable sort keeps the others in map order; for example, cards A, B (default) and C
        // give B, A, C.
        for (card in SharingManager.paymentCardMap.values.sortedBy { it != defaultCard }) {
            // Worldpay accounts and other provider cards keep brand and number under different
            // fields. Any other type gives two nulls.
            val (brand, number) = if (card is WpPaymentAccount) card.cardType to card.truncatedCardNumber
                else (card as? PaymentCard)?.cardLogo to (card as? PaymentCard)?.cardNumberMasked
            cardGroup.addView(RadioButton(context).apply {
                id = View.generateViewId()
                tag = card
                // For example, brand "visa" and number "xxxx5678" give "Visa ending in 5678". A
                // null brand becomes empty, while a null number prints as null.
                text = "${brand.orEmpty().replaceFirstChar { it.uppercase() }} ending in ${number?.takeLast(4)}"
            })
        }
        (cardGroup.getChildAt(0) as? RadioButton)?.isChecked = true

        val continueButton = requireView().findViewById<TextView>(R.id.continue_button)
        // With no saved card there is nothing to confirm; the user adds one instead.
        continueButton.visibility = if (cardGroup.childCount == 0) View.GONE else View.VISIBLE
        continueButton.setOnClickListener {
            // The lookup relies on each generated id being unique in the view tree.
            val card = requireView().findViewById<RadioButton>(cardGroup.checkedRadioButtonId).tag
            navController.navigate(ReviewPaymentFragmentDirections.actionConfirmPayment(
                paymentRequest, card as? PaymentCard, card as? WpPaymentAccount))
        }
        requireView().findViewById<TextView>(R.id.add_card_text).setOnClickListener {
            navController.navigate(ReviewPaymentFragmentDirections.actionAddCardFromMakePayment(paymentRequest))
        }
    }
}
