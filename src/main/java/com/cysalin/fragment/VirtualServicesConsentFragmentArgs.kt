/*
 * Carries one boolean navigation argument between a Bundle and a typed object: toBundle stores it
 * under the key "given", and fromBundle reads it back into a new instance.
 */
package com.cysalin.fragment

import android.os.Bundle
import androidx.navigation.NavArgs

data class VirtualServicesConsentFragmentArgs(
    val given: Boolean = false
) : NavArgs {
    fun toBundle(): Bundle {
        return Bundle().apply {
            putBoolean("given", given)
        }
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): VirtualServicesConsentFragmentArgs {
            bundle.classLoader = VirtualServicesConsentFragmentArgs::class.java.classLoader
            val given : Boolean
            // A missing key yields false, the same as the constructor default.
            if (bundle.containsKey("given")) {
                given = bundle.getBoolean("given")
            } else {
                given =  false
            }
            return VirtualServicesConsentFragmentArgs(given)
        }
    }
}
