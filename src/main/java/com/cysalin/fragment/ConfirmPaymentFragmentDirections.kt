/*
 * Provides the two navigation actions that leave the payment confirmation screen, each an
 * argument-free NavDirections built from its action id.
 */
package com.cysalin.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.cysalin.R

class ConfirmPaymentFragmentDirections private constructor() {
  companion object {
    fun actionPaymentComplete(): NavDirections =
        ActionOnlyNavDirections(R.id.actionPaymentComplete)

    fun actionBackToPaymentRequests(): NavDirections =
        ActionOnlyNavDirections(R.id.actionBackToPaymentRequests)
  }
}
