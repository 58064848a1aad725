/*
 * Robolectric tests that drive the login screen's fingerprint control through enabling fingerprint
 * log in after a password sign-in, signing in with it later, refused fingerprint sign-ins, and
 * devices whose biometrics cannot be used. Each test sets the "signed_up" preference, launches the
 * activity and taps the control, then answers any pending prompt with touchSensor. touchSensor
 * reads the CryptoObject the app gave androidx's prompt from its BiometricViewModel and returns it
 * through Robolectric's prompt session, as a real match does. The keystore provider is installed
 * before every test, ahead of any key or cipher work the flow does.
 */
package com.cysalin

import android.hardware.biometrics.BiometricManager
import android.view.View
import android.widget.EditText
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.lifecycle.ViewModelProvider
import com.cysalin.manager.SharedPreferenceManager
import com.cysalin.stubs.keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import android.hardware.biometrics.BiometricPrompt as DevicePrompt

@RunWith(RobolectricTestRunner::class)
class FingerprintTest : AppTestSupport() {

    @Before
    fun installKeystore() = AndroidKeyStoreProvider.install()

    /**
     * Idles after the click so posted work, such as dialogs, prompts and navigation, has run
     * before the caller asserts.
     */
    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun alertText() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    /**
     * The enrolled finger touches the sensor. Robolectric's prompt shadow answers without the
     * CryptoObject the prompt was given; the device hands it back, so this does too.
     */
    private fun touchSensor() {
        // Obtained with the activity as owner, so this is the same model instance holding the
        // CryptoObject passed to authenticate.
        val model = ViewModelProvider(activity).get(BiometricViewModel::class.java)
        val crypto = ReflectionHelpers.callInstanceMethod<BiometricPrompt.CryptoObject>(model, "getCryptoObject")
        // Takes the pending platform prompt session and clears it, so each call answers one shown
        // prompt.
        val session = ReflectionHelpers.callStaticMethod<Any>(ShadowBiometricPrompt::class.java, "requireAndClearCurrentSession")
        // Wraps the prompt's own cipher in a platform CryptoObject; the `!!` makes a prompt
        // started without a cipher fail here.
        val result = ReflectionHelpers.callConstructor(DevicePrompt.AuthenticationResult::class.java,
            from(DevicePrompt.CryptoObject::class.java, DevicePrompt.CryptoObject(crypto.cipher!!)), from(Int::class.javaPrimitiveType, 2))
        // Calls the platform callback the prompt registered; the idle that follows lets the app's
        // success handling run.
        ReflectionHelpers.getField<DevicePrompt.AuthenticationCallback>(session, "callback").onAuthenticationSucceeded(result)
        idle()
    }

    @Test
    fun enableAfterPasswordSignInThenSignInWithFingerprint() {
        SharedPreferenceManager.putBoolean("signed_up", true)
        launch()
        click(R.id.fingerprint_layout)
        // Before any password sign-in there are no saved credentials, so the tap alerts instead of
        // prompting.
        assertEquals("Log in using your email/username and password to enable fingerprint log in", alertText())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        typeAndLogIn("jane.doe@example.com", "Sunny-Day7")
        // Enabling happens after the password sign-in, so both home and an open prompt are
        // awaited.
        waitUntil { destination() == R.id.homeFragment && ShadowBiometricPrompt.getCurrentPrompt() != null }
        touchSensor()
        assertEquals("You're all set to use fingerprint log in the next time you log in.", alertText())
        // A non-empty persistent value under the pwbio key shows the credentials were saved for
        // later fingerprint sign-ins.
        assertNotEquals("", SharedPreferenceManager.getPersistentString(activity.getString(R.string.pwbio), ""))

        launch() // the next time
        assertEquals("jane.doe@example.com", activity.findViewById<EditText>(R.id.email_edit_text).text.toString())
        click(R.id.fingerprint_layout)
        touchSensor()
        waitUntil { destination() == R.id.homeFragment }
    }

    @Test
    fun aFailedFingerprintSignInLeavesLogInWorking() {
        SharedPreferenceManager.putBoolean("signed_up", true)
        launch()
        click(R.id.fingerprint_layout)
        typeAndLogIn("john.roe@example.com", "Harbor-Lights3")
        waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        touchSensor()
        // The server account is shared across tests, so the password change is undone in the
        // finally block.
        val john = server.accounts["pat-john"]!!
        john.addProperty("password", "Harbor-Lights4") // changed elsewhere
        try {
            launch()
            // A refusal answered with status 200 and an error status, then one answered with 401.
            server.failNext("POST /api/v3/users/signin", 200, """{"status":"error"}""")
            click(R.id.fingerprint_layout)
            touchSensor()
            waitUntil { ShadowToast.getTextOfLatestToast() == "Something went wrong. Please try again later." }
            assertTrue(activity.findViewById<View>(R.id.login_button).isEnabled)
            click(R.id.fingerprint_layout)
            touchSensor()
            waitUntil { ShadowToast.getTextOfLatestToast() == "Invalid username or password." }
            assertTrue(activity.findViewById<View>(R.id.login_button).isEnabled) // a disabled button ignores taps
            typeAndLogIn("john.roe@example.com", "Harbor-Lights4")
            waitUntil { destination() == R.id.homeFragment }
        } finally {
            john.addProperty("password", "Harbor-Lights3")
        }
    }

    @Test
    fun fingerprintNotEnrolledOrUnavailableAlertsAndNoSensorHidesIt() {
        SharedPreferenceManager.putBoolean("signed_up", true)
        launch()
        // Makes the manager report each error status in turn; the tap reads it at click time, so
        // no relaunch is needed between the alerts.
        val biometrics = Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        click(R.id.fingerprint_layout)
        assertEquals("You haven't set up fingerprint log in on this device.\n\nGo to the settings on your device and add at least one fingerprint before trying to enable fingerprint log in for Practice Mobilizer.", alertText())
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE)
        click(R.id.fingerprint_layout)
        assertEquals("Fingerprint log in is not available for Patient Mobilizer for your device/settings right now.", alertText())

        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE)
        // With no hardware the control is hidden, which is decided while the screen is set up,
        // hence the relaunch.
        launch()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fingerprint_layout).visibility)
    }
}
