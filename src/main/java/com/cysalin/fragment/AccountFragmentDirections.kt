/*
 * Builds the navigation requests for actions that leave the account screen. The constructor is
 * private, so the companion factories are the only way to create them.
 */
package com.cysalin.fragment

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.cysalin.R

class AccountFragmentDirections private constructor() {
  private data class ActionViewVirtualServicesConsent(
    public val given: Boolean = false
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.actionViewVirtualServicesConsent

    /**
     * The "given" key must match the argument name that the consent destination reads from this
     * Bundle.
     */
    public override fun getArguments(): Bundle {
      val result = Bundle()
      result.putBoolean("given", this.given)
      return result
    }
  }

  public companion object {
    public fun actionTerms(): NavDirections = ActionOnlyNavDirections(R.id.actionTerms)

    public fun actionViewVirtualServicesConsent(given: Boolean = false): NavDirections = ActionViewVirtualServicesConsent(given)
  }
}
