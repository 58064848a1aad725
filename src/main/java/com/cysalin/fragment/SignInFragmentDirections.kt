/*
 * Supplies the navigation directions that leave the sign-in screen. Three factories return
 * ActionOnlyNavDirections, which carry only an action ID and no arguments. The consent action
 * instead uses a private data class whose getArguments builds a Bundle holding one boolean.
 */
package com.cysalin.fragment

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.cysalin.R

/**
 * Directions for [SignInFragment]
 */
class SignInFragmentDirections private constructor() {
    companion object {

        fun actionSignUp(): NavDirections = ActionOnlyNavDirections(R.id.actionSignUp)

        fun actionForgotPassword(): NavDirections = ActionOnlyNavDirections(R.id.actionForgotPassword)

        /**
         * Action to navigate home from sign in.
         */
        fun actionHome(): NavDirections = ActionOnlyNavDirections(R.id.actionHome)

        /**
         * Action to give virtual services consent on sign in.
         */
        fun actionGiveVirtualServicesConsentOnSignIn(given: Boolean = false): NavDirections
                = ActionGiveVirtualServicesConsentOnSignIn(given)
    }

    /**
     * given defaults to false, so a caller that omits it sends false.
     */
    private data class ActionGiveVirtualServicesConsentOnSignIn(
        val given: Boolean = false
    ) : NavDirections {
        override fun getActionId(): Int = R.id.actionGiveVirtualServicesConsentOnSignIn

        @Suppress("UNCHECKED_CAST")
        override fun getArguments(): Bundle {
            return Bundle().apply {
                // The flag is written every time under the key "given", so a reader of this Bundle
                // can always find it, false included.
                putBoolean("given", given)
            }
        }
    }
}
