package com.cysalin.utils

import android.content.Context
import androidx.biometric.BiometricManager

object BiometricUtils {

    /**
     * True when the device has biometric hardware, whether or not anything is enrolled or it is
     * available right now. A null context gives false.
     */
    fun isHardwareSupported(context: Context?): Boolean {
        context ?: return false
        // Any other result, such as nothing enrolled or hardware busy, still means the hardware
        // exists.
        return when (BiometricManager.from(context).canAuthenticate()) {
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> false
            else -> true
        }
    }
}
