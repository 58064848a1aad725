/*
 * Supplies the NavDirections for the actionMakePayment navigation action from this screen, which
 * carries no arguments.
 */
package com.cysalin.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.cysalin.R

class PaymentRequestsFragmentDirections private constructor() {
    companion object {
        fun actionMakePayment(): NavDirections =
                ActionOnlyNavDirections(R.id.actionMakePayment)
    }
}
