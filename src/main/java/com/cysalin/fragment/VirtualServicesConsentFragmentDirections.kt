/*
 * Exposes one argument-free navigation action, reachable only through the companion factory
 * because the constructor is private.
 */
package com.cysalin.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.cysalin.R

class VirtualServicesConsentFragmentDirections private constructor() {
    companion object {
        fun actionHomeAfterConsent(): NavDirections = ActionOnlyNavDirections(R.id.actionHomeAfterConsent)
    }
}
