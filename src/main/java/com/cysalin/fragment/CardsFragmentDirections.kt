/*
 * Builds the one navigation direction from the cards screen to adding a card. It passes an
 * optional payment request under the "paymentRequest" key, and callers obtain it only through
 * actionAddCard.
 */
package com.cysalin.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.cysalin.R
import com.cysalin.model.PaymentRequestItem
import java.io.Serializable

class CardsFragmentDirections private constructor() {
  private data class ActionAddCard(
    val paymentRequest: PaymentRequestItem? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.actionAddCard

    @SuppressWarnings("CheckResult")
    override fun getArguments(): Bundle {
            val result = Bundle()
            // A null request is stored as a null value under the key. If the type implements
            // neither interface, nothing is thrown and the Bundle comes back empty.
            if (Parcelable::class.java.isAssignableFrom(PaymentRequestItem::class.java)) {
                result.putParcelable("paymentRequest", this.paymentRequest as Parcelable?)
            } else if (Serializable::class.java.isAssignableFrom(PaymentRequestItem::class.java)) {
                result.putSerializable("paymentRequest", this.paymentRequest as Serializable?)
            }
            return result
        }
  }

  companion object {
    fun actionAddCard(paymentRequest: PaymentRequestItem? = null): NavDirections = ActionAddCard(paymentRequest)
  }
}
