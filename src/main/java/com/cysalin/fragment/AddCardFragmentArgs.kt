/*
 * Carries the optional payment request for the add-card screen and converts it to and from a
 * Bundle under the "paymentRequest" key.
 */
package com.cysalin.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.cysalin.model.PaymentRequestItem
import java.io.Serializable

data class AddCardFragmentArgs(
  val paymentRequest: PaymentRequestItem? = null
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    // When PaymentRequestItem implements both interfaces, Parcelable wins. When it implements
    // neither, nothing is written, so fromBundle later finds no key and yields null.
    if (Parcelable::class.java.isAssignableFrom(PaymentRequestItem::class.java)) {
      result.putParcelable("paymentRequest", this.paymentRequest as Parcelable?)
    } else if (Serializable::class.java.isAssignableFrom(PaymentRequestItem::class.java)) {
      result.putSerializable("paymentRequest", this.paymentRequest as Serializable?)
    }
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): AddCardFragmentArgs {
      // Setting the class loader lets the Bundle unmarshal this app's own Parcelable or
      // Serializable classes.
      bundle.classLoader = AddCardFragmentArgs::class.java.classLoader
      val __paymentRequest : PaymentRequestItem?
      if (bundle.containsKey("paymentRequest")) {
        if (Parcelable::class.java.isAssignableFrom(PaymentRequestItem::class.java) ||
            Serializable::class.java.isAssignableFrom(PaymentRequestItem::class.java)) {
          // A stored value of any other type makes this cast throw ClassCastException.
          __paymentRequest = bundle.get("paymentRequest") as PaymentRequestItem?
        } else {
          throw UnsupportedOperationException(PaymentRequestItem::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        __paymentRequest = null
      }
      return AddCardFragmentArgs(__paymentRequest)
    }
  }
}
