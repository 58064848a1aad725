/*
 * Builds the navigation directions that leave the add-card screen. One action carries no
 * arguments, and the other packs a payment request, an optional card, an optional account, a
 * one-time flag and an optional sale body into a Bundle. Callers get instances only through the
 * companion functions, because the private constructor blocks instantiation and the argument
 * holder is private behind NavDirections. The navigation library then reads getActionId and
 * getArguments when the direction is followed.
 */
package com.cysalin.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.cysalin.R
import com.cysalin.model.CreateSaleByCCBody
import com.cysalin.model.PaymentCard
import com.cysalin.model.PaymentRequestItem
import com.cysalin.model.WpPaymentAccount
import java.io.Serializable

class AddCardFragmentDirections private constructor() {
  /**
   * As a data class it compares by value, so two directions built with equal arguments are equal.
   */
  private data class ActionConfirmOneTimePayment(
    val paymentRequest: PaymentRequestItem,
    val paymentCard: PaymentCard?,
    val wpPaymentAccount: WpPaymentAccount?,
    val oneTimePayment: Boolean = false,
    val saleByCCBody: CreateSaleByCCBody? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.actionConfirmOneTimePayment

    @SuppressWarnings("CheckResult")
    override fun getArguments(): Bundle {
            val result = Bundle()
            // Each object argument is stored according to the interface its class implements,
            // checked at runtime with isAssignableFrom, and Parcelable is preferred when both
            // apply. The class is fixed, so every call takes the same branch.
            if (Parcelable::class.java.isAssignableFrom(PaymentRequestItem::class.java)) {
                result.putParcelable("paymentRequest", this.paymentRequest as Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(PaymentRequestItem::class.java)) {
                result.putSerializable("paymentRequest", this.paymentRequest as Serializable)
            } else {
                // getArguments fails outright when the payment request type can be neither
                // parcelled nor serialized.
                throw UnsupportedOperationException(PaymentRequestItem::class.java.name +
                        " must implement Parcelable or Serializable or must be an Enum.")
            }
            if (Parcelable::class.java.isAssignableFrom(PaymentCard::class.java)) {
                // The nullable cast lets a null card go in as a null value under the key, so the
                // key is still present for the receiver.
                result.putParcelable("paymentCard", this.paymentCard as Parcelable?)
            } else if (Serializable::class.java.isAssignableFrom(PaymentCard::class.java)) {
                result.putSerializable("paymentCard", this.paymentCard as Serializable?)
            } else {
                throw UnsupportedOperationException(PaymentCard::class.java.name +
                        " must implement Parcelable or Serializable or must be an Enum.")
            }
            if (Parcelable::class.java.isAssignableFrom(WpPaymentAccount::class.java)) {
                result.putParcelable("wpPaymentAccount", this.wpPaymentAccount as Parcelable?)
            } else if (Serializable::class.java.isAssignableFrom(WpPaymentAccount::class.java)) {
                result.putSerializable("wpPaymentAccount",
                        this.wpPaymentAccount as Serializable?)
            } else {
                throw UnsupportedOperationException(WpPaymentAccount::class.java.name +
                        " must implement Parcelable or Serializable or must be an Enum.")
            }
            // The flag is stored directly and is false unless the caller set it.
            result.putBoolean("oneTimePayment", this.oneTimePayment)
            // This argument has no throwing branch. If CreateSaleByCCBody is neither Parcelable
            // nor Serializable, its key is simply left out of the Bundle.
            if (Parcelable::class.java.isAssignableFrom(CreateSaleByCCBody::class.java)) {
                result.putParcelable("saleByCCBody", this.saleByCCBody as Parcelable?)
            } else if (Serializable::class.java.isAssignableFrom(CreateSaleByCCBody::class.java)) {
                result.putSerializable("saleByCCBody", this.saleByCCBody as Serializable?)
            }
            return result
        }
  }

  companion object {
    fun actionEditBillingInfo(): NavDirections = ActionOnlyNavDirections(R.id.actionEditBillingInfo)

    /**
     * Only paymentRequest must be non-null here. The flag defaults to false and saleByCCBody
     * defaults to null, so callers may omit both.
     */
    fun actionConfirmOneTimePayment(
      paymentRequest: PaymentRequestItem,
      paymentCard: PaymentCard?,
      wpPaymentAccount: WpPaymentAccount?,
      oneTimePayment: Boolean = false,
      saleByCCBody: CreateSaleByCCBody? = null
    ): NavDirections = ActionConfirmOneTimePayment(
            paymentRequest = paymentRequest,
            paymentCard = paymentCard,
            wpPaymentAccount = wpPaymentAccount,
            oneTimePayment = oneTimePayment,
            saleByCCBody = saleByCCBody)
  }
}
