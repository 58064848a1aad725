/*
 * Builds the navigation directions that leave the review-payment screen. Companion factory
 * functions wrap their parameters in private data classes that implement NavDirections, and each
 * pairs a fixed action ID from R.id with an argument Bundle. The Bundle is built fresh on each
 * getArguments call. Each object argument goes in with putParcelable or putSerializable, depending
 * on which interface its declared class implements, checked by reflection at runtime.
 */
package com.cysalin.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.cysalin.R
import com.cysalin.model.CreateSaleByCCBody
import com.cysalin.model.PaymentCard
import com.cysalin.model.PaymentRequestItem
import com.cysalin.model.WpPaymentAccount
import java.io.Serializable

/**
 * Directions for [ReviewPaymentFragment]
 */
class ReviewPaymentFragmentDirections private constructor() {
    /**
     * The constructor is private, so these factories are the only way to create the directions,
     * and their defaults let callers leave out the optional arguments.
     */
    companion object {
        /**
         * Action for adding a card during the payment flow
         */
        fun actionAddCardFromMakePayment(
            paymentRequest: PaymentRequestItem? = null
        ): NavDirections = ActionAddCardFromMakePayment(paymentRequest)

        /**
         * Action to confirm the payment
         */
        fun actionConfirmPayment(
            paymentRequest: PaymentRequestItem,
            paymentCard: PaymentCard?,
            wpPaymentAccount: WpPaymentAccount?,
            oneTimePayment: Boolean = false,
            saleByCCBody: CreateSaleByCCBody? = null
        ): NavDirections = ActionConfirmPayment(paymentRequest, paymentCard, wpPaymentAccount, oneTimePayment, saleByCCBody)
    }

    /**
     * paymentRequest may be null, and a null value is still written under its key whenever the
     * type check matches.
     */
    private data class ActionAddCardFromMakePayment(
        val paymentRequest: PaymentRequestItem? = null
    ) : NavDirections {
        override fun getActionId(): Int = R.id.actionAddCardFromMakePayment

        @Suppress("UNCHECKED_CAST")
        override fun getArguments(): Bundle {
            return Bundle().apply {
                // This when has no else branch, so if PaymentRequestItem implemented neither
                // interface, the Bundle would come back empty instead of throwing.
                when {
                    // Parcelable is tested before Serializable, so a class that implements both is
                    // stored with putParcelable.
                    Parcelable::class.java.isAssignableFrom(PaymentRequestItem::class.java) ->
                        putParcelable("paymentRequest", paymentRequest as Parcelable?)
                    Serializable::class.java.isAssignableFrom(PaymentRequestItem::class.java) ->
                        putSerializable("paymentRequest", paymentRequest as Serializable?)
                }
            }
        }
    }

    /**
     * Only paymentRequest is required, while the card, the account and the sale body may be null,
     * and oneTimePayment defaults to false.
     */
    private data class ActionConfirmPayment(
        val paymentRequest: PaymentRequestItem,
        val paymentCard: PaymentCard?,
        val wpPaymentAccount: WpPaymentAccount?,
        val oneTimePayment: Boolean = false,
        val saleByCCBody: CreateSaleByCCBody? = null
    ) : NavDirections {
        override fun getActionId(): Int = R.id.actionConfirmPayment

        @Suppress("UNCHECKED_CAST")
        override fun getArguments(): Bundle {
            return Bundle().apply {

                when {
                    // Here the else branch throws UnsupportedOperationException, so getArguments
                    // fails outright for a type that fits neither interface.
                    Parcelable::class.java.isAssignableFrom(PaymentRequestItem::class.java) ->
                        putParcelable("paymentRequest", paymentRequest as Parcelable)
                    Serializable::class.java.isAssignableFrom(PaymentRequestItem::class.java) ->
                        putSerializable("paymentRequest", paymentRequest as Serializable)
                    else -> throw UnsupportedOperationException(PaymentRequestItem::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }

                when {
                    // The check looks at the class and not the value, so a null paymentCard is
                    // still stored through the nullable cast and never skips the check.
                    Parcelable::class.java.isAssignableFrom(PaymentCard::class.java) ->
                        putParcelable("paymentCard", paymentCard as Parcelable?)
                    Serializable::class.java.isAssignableFrom(PaymentCard::class.java) ->
                        putSerializable("paymentCard", paymentCard as Serializable?)
                    else -> throw UnsupportedOperationException(PaymentCard::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }

                when {
                    Parcelable::class.java.isAssignableFrom(WpPaymentAccount::class.java) ->
                        putParcelable("wpPaymentAccount", wpPaymentAccount as Parcelable?)
                    Serializable::class.java.isAssignableFrom(WpPaymentAccount::class.java) ->
                        putSerializable("wpPaymentAccount", wpPaymentAccount as Serializable?)
                    else -> throw UnsupportedOperationException(WpPaymentAccount::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }


                // A primitive needs no type check and is always present, false when the caller
                // left the default.
                putBoolean("oneTimePayment", oneTimePayment)


                // As in the add-card action there is no else, so saleByCCBody is left out of the
                // Bundle if its class matches neither interface.
                when {
                    Parcelable::class.java.isAssignableFrom(CreateSaleByCCBody::class.java) ->
                        putParcelable("saleByCCBody", saleByCCBody as Parcelable?)
                    Serializable::class.java.isAssignableFrom(CreateSaleByCCBody::class.java) ->
                        putSerializable("saleByCCBody", saleByCCBody as Serializable?)
                }
            }
        }
    }
}
