/*
 * Builds the navigation requests that leave the sign-up screen. The private constructor means
 * callers can only use the companion factories. The consent action packs its single boolean into a
 * Bundle under the key "given", for the destination to read back. The other two actions carry only
 * an action id and no arguments.
 */
package com.cysalin.fragment

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.cysalin.R

class SignUpFragmentDirections private constructor() {
    private data class ActionGiveVirtualServicesConsent(val given: Boolean = false) :
            NavDirections {
        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putBoolean("given", given)
            return result
        }

        override fun getActionId(): Int = R.id.actionGiveVirtualServicesConsent
    }

    companion object {
        fun actionGiveVirtualServicesConsent(given: Boolean = false): NavDirections =
                ActionGiveVirtualServicesConsent(given)

        fun actionSignUpFragmentToHomeFragment(): NavDirections =
                ActionOnlyNavDirections(R.id.action_signUpFragment_to_homeFragment)

        fun actionSignIn(): NavDirections = ActionOnlyNavDirections(R.id.actionSignIn)
    }
}
