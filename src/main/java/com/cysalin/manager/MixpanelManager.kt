package com.cysalin.manager

import android.content.Context
import com.mixpanel.android.mpmetrics.MixpanelAPI

/**
 * Holds the analytics instance. It stays null, and every tracking call does nothing, until init
 * runs with a token.
 */
object MixpanelManager {
    /**
     * Callers reach it through ?., so a null instance just skips the call.
     */
    var mixpanel: MixpanelAPI? = null

    /**
     * A null or blank token leaves mixpanel null, so nothing is sent.
     */
    fun init(context: Context, token: String?) {
        if (!token.isNullOrBlank()) {
            // A later call with another non-blank token replaces the instance. A blank token keeps
            // the current one.
            mixpanel = MixpanelAPI.getInstance(context, token)
        }
    }

    object Event {
        const val EVENT_MESSAGING = "Messaging"
        const val EVENT_REGISTRATION = "Registration"
    }

    object Property {
        const val PROPERTY_TYPE = "Type"
        const val PROPERTY_ACTION = "Action"
    }

    object Value {
        const val VALUE_TEXT = "Text"
        const val VALUE_PICTURE = "Picture"
        const val VALUE_VIDEO = "Video"
        const val VALUE_SIGN_IN = "Sign In"
        const val VALUE_SIGN_UP = "Sign Up"
        const val VALUE_FORGOT_PASSWORD = "Forgot Password"
        const val VALUE_DROP_OFF = "Drop Off"
    }
}
