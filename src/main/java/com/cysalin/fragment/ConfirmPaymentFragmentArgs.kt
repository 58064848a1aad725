/*
 * Carries the arguments of the payment confirmation screen and converts them to and from a Bundle.
 * toBundle writes each object under a fixed key, using putParcelable or putSerializable depending
 * on which interface the model class implements, and fromBundle reads the same keys back. The key
 * strings in the two methods must match, because fromBundle finds values only by those names. The
 * paymentRequest, paymentCard and wpPaymentAccount keys must be present, while oneTimePayment and
 * saleByCCBody fall back to false and null.
 */
package com.cysalin.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.cysalin.model.CreateSaleByCCBody
import com.cysalin.model.PaymentCard
import com.cysalin.model.PaymentRequestItem
import com.cysalin.model.WpPaymentAccount
import java.io.Serializable

/**
 * paymentCard and wpPaymentAccount are nullable but have no defaults, so callers must pass them,
 * even as null.
 */
data class ConfirmPaymentFragmentArgs(
    val paymentRequest: PaymentRequestItem,
    val paymentCard: PaymentCard?,
    val wpPaymentAccount: WpPaymentAccount?,
    val oneTimePayment: Boolean = false,
    val saleByCCBody: CreateSaleByCCBody? = null
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // The Parcelable check comes first, so a class implementing both interfaces is stored as
        // Parcelable. A class implementing neither makes the whole call throw before any Bundle is
        // returned.
        if (Parcelable::class.java.isAssignableFrom(PaymentRequestItem::class.java)) {
            result.putParcelable("paymentRequest", this.paymentRequest as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(PaymentRequestItem::class.java)) {
            result.putSerializable("paymentRequest", this.paymentRequest as Serializable)
        } else {
            throw UnsupportedOperationException(PaymentRequestItem::class.java.getName() + " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (Parcelable::class.java.isAssignableFrom(PaymentCard::class.java)) {
            // A null card is still written under its key, so fromBundle's containsKey check for
            // paymentCard passes and yields null on the way back.
            result.putParcelable("paymentCard", this.paymentCard as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(PaymentCard::class.java)) {
            result.putSerializable("paymentCard", this.paymentCard as Serializable?)
        } else {
            throw UnsupportedOperationException(PaymentCard::class.java.getName() + " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (Parcelable::class.java.isAssignableFrom(WpPaymentAccount::class.java)) {
            result.putParcelable("wpPaymentAccount", this.wpPaymentAccount as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(WpPaymentAccount::class.java)) {
            result.putSerializable("wpPaymentAccount", this.wpPaymentAccount as Serializable?)
        } else {
            throw UnsupportedOperationException(WpPaymentAccount::class.java.getName() + " must implement Parcelable or Serializable or must be an Enum.")
        }
        // Stored as a plain boolean, so no interface check is needed.
        result.putBoolean("oneTimePayment", this.oneTimePayment)
        // Unlike the three checks above, this chain has no else branch: if CreateSaleByCCBody
        // implements neither interface, the key is not written, and fromBundle then restores null.
        if (Parcelable::class.java.isAssignableFrom(CreateSaleByCCBody::class.java)) {
            result.putParcelable("saleByCCBody", this.saleByCCBody as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(CreateSaleByCCBody::class.java)) {
            result.putSerializable("saleByCCBody", this.saleByCCBody as Serializable?)
        }
        return result
    }

    companion object {
        /** @return ConfirmPaymentFragmentArgs */
        @JvmStatic
        fun fromBundle(bundle: Bundle): ConfirmPaymentFragmentArgs {
            // Setting the class loader first lets the Bundle unmarshal the app's own model classes
            // when the values below are read.
            bundle.classLoader = ConfirmPaymentFragmentArgs::class.java.classLoader
            val __paymentRequest: PaymentRequestItem?
            if (bundle.containsKey("paymentRequest")) {
                // This check runs only when the key exists, so a type with neither interface fails
                // here rather than at the cast.
                if (!Parcelable::class.java.isAssignableFrom(PaymentRequestItem::class.java) && !Serializable::class.java.isAssignableFrom(
                        PaymentRequestItem::class.java
                    )
                ) {
                    throw UnsupportedOperationException(
                        PaymentRequestItem::class.java.getName() + " must implement Parcelable or Serializable or must be an Enum."
                    )
                }
                // The cast accepts null, and the check below then rejects it because
                // paymentRequest is non-null in the constructor.
                __paymentRequest = bundle.get("paymentRequest") as PaymentRequestItem?
                if (__paymentRequest == null) {
                    throw IllegalArgumentException("Argument \"paymentRequest\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"paymentRequest\" is missing and does not have an android:defaultValue")
            }
            val __paymentCard: PaymentCard?
            if (bundle.containsKey("paymentCard")) {
                if (!Parcelable::class.java.isAssignableFrom(PaymentCard::class.java) && !Serializable::class.java.isAssignableFrom(
                        PaymentCard::class.java
                    )
                ) {
                    throw UnsupportedOperationException(
                        PaymentCard::class.java.getName() + " must implement Parcelable or Serializable or must be an Enum."
                    )
                }
                __paymentCard = bundle.get("paymentCard") as PaymentCard?
            } else {
                // The key must exist even though its value may be null; a Bundle made by toBundle
                // always has it.
                throw IllegalArgumentException("Required argument \"paymentCard\" is missing and does not have an android:defaultValue")
            }
            val __wpPaymentAccount: WpPaymentAccount?
            if (bundle.containsKey("wpPaymentAccount")) {
                if (!Parcelable::class.java.isAssignableFrom(WpPaymentAccount::class.java) && !Serializable::class.java.isAssignableFrom(
                        WpPaymentAccount::class.java
                    )
                ) {
                    throw UnsupportedOperationException(
                        WpPaymentAccount::class.java.getName() + " must implement Parcelable or Serializable or must be an Enum."
                    )
                }
                __wpPaymentAccount = bundle.get("wpPaymentAccount") as WpPaymentAccount?
            } else {
                throw IllegalArgumentException("Required argument \"wpPaymentAccount\" is missing and does not have an android:defaultValue")
            }
            // A missing key gives the same false as the constructor default.
            val __oneTimePayment = if (bundle.containsKey("oneTimePayment")) {
                bundle.getBoolean("oneTimePayment")
            } else {
                false
            }
            val __saleByCCBody: CreateSaleByCCBody?
            if (bundle.containsKey("saleByCCBody")) {
                if (!Parcelable::class.java.isAssignableFrom(CreateSaleByCCBody::class.java) && !Serializable::class.java.isAssignableFrom(
                        CreateSaleByCCBody::class.java
                    )
                ) {
                    throw UnsupportedOperationException(
                        CreateSaleByCCBody::class.java.getName() + " must implement Parcelable or Serializable or must be an Enum."
                    )
                }
                __saleByCCBody = bundle.get("saleByCCBody") as CreateSaleByCCBody?
            } else {
                // An absent key means no sale body, which matches the constructor default.
                __saleByCCBody = null
            }
            return ConfirmPaymentFragmentArgs(
                __paymentRequest,
                __paymentCard,
                __wpPaymentAccount,
                __oneTimePayment,
                __saleByCCBody
            )
        }
    }
}
