/*
 * Drives the signed-in account screens of MainActivity against the test server. It covers the
 * profile and practice details, the terms and consent pages, account deactivation, the practice's
 * directions, call and email actions, logout, and session expiry after time away. Each test starts
 * with signIn from AppTestSupport and moves on with click, which taps a view and then runs the
 * main looper. Each then checks destination() or the texts on screen. Tests that change the
 * server's data put it back in a finally block, so later tests see the default account and
 * practice.
 */
package com.cysalin

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cysalin.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.util.Timer
import java.util.TimerTask

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTestSupport() {

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        // Idling after the tap lets posted navigation and fragment transactions run before the
        // test reads the screen.
        idle()
    }

    /** Opens the activity the app started (a restart after logout or deactivation). */
    private fun followRestart() {
        // Logout and deactivation finish MainActivity and start it again. The started intent is
        // built into a new controller, so later destination() and activity calls read the fresh
        // activity.
        val restart = shadowOf(activity).nextStartedActivity
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        controller = Robolectric.buildActivity(MainActivity::class.java, restart).setup()
        idle()
    }

    @Test
    fun accountShowsProfileAndPracticeOpensTermsAndConsentReadOnly() {
        signIn()
        click(R.id.account_layout)
        assertEquals(R.id.accountFragment, destination())
        assertTrue(texts().containsAll(listOf("jane.doe@example.com", "Jane Doe", "2023-06-01", "(217) 555-0142",
            "Maple Street Dental", "Dr. Ada Park", "frontdesk@maplestreetdental.example", "(217) 555-0100")))

        click(R.id.terms_text)
        assertEquals(R.id.termsFragment, destination())
        // Back returns to the account screen so the consent link can be tapped next.
        activity.onBackPressed()
        idle()
        click(R.id.consent_text)
        assertEquals(R.id.virtualServicesConsentFragment, destination())
        // Opened from the account, the consent page is read-only: its input and button rows are
        // hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.input_layout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_button).visibility)
    }

    @Test
    fun deactivateWithPasswordThenSignInIsRefused() {
        signIn()
        click(R.id.account_layout)
        try {
            click(R.id.deactivate_text)
            var dialog = ShadowDialog.getLatestDialog()
            // Confirming with an empty password only turns the hint red and leaves the dialog
            // open.
            dialog.findViewById<View>(R.id.confirm_text).performClick()
            assertEquals(activity.getColor(R.color.red2), dialog.findViewById<EditText>(R.id.enter_password).currentHintTextColor)
            assertTrue(dialog.isShowing)

            dialog.findViewById<EditText>(R.id.enter_password).setText("Wrong-Pass1")
            dialog.findViewById<View>(R.id.confirm_text).performClick()
            // waitUntil polls because the request finishes off the main thread. A refused password
            // leaves the server's status at active.
            waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to deactivate account. Please check your password and try again." }
            assertEquals("active", server.accounts["pat-jane"]!!["status"].asString)

            click(R.id.deactivate_text)
            dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.enter_password).setText("Sunny-Day7")
            dialog.findViewById<View>(R.id.confirm_text).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == "Account deactivated successfully." }
            assertEquals("deactivated", server.accounts["pat-jane"]!!["status"].asString)

            // After the app restarts, signing in with the correct password is still refused for a
            // deactivated account, and the sign-in screen stays.
            followRestart()
            assertEquals(R.id.signInFragment, destination())
            activity.findViewById<EditText>(R.id.password_edit_text).setText("Sunny-Day7")
            click(R.id.login_button)
            waitUntil { ShadowToast.getTextOfLatestToast() == "This account has been deactivated." }
            assertEquals(R.id.signInFragment, destination())
        } finally {
            // Reactivates the shared account even when an assertion failed, so later tests can
            // sign in.
            server.accounts["pat-jane"]!!.addProperty("status", "active")
        }
    }

    @Test
    fun yourDoctorShowsPracticeAndStartsDirectionsCallAndEmail() {
        signIn()
        click(R.id.your_doctor_layout)
        assertTrue(texts().containsAll(listOf("Maple Street Dental", "12 Maple St, Springfield, IL, 62701",
            "(217) 555-0100", "frontdesk@maplestreetdental.example")))

        click(R.id.directions_action_layout)
        var started = shadowOf(activity).nextStartedActivity
        // Directions go to the maps app as a navigation intent carrying the practice's one-line
        // address.
        assertEquals(Uri.parse("google.navigation:q=12 Maple St, Springfield, IL, 62701"), started.data)
        assertEquals("com.google.android.apps.maps", started.`package`)

        click(R.id.phone_action_layout)
        // Calling needs CALL_PHONE. Robolectric records the request, and the test grants the
        // permission and replays the result to the activity so the call intent starts.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.CALL_PHONE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, started.action)
        assertEquals(Uri.parse("tel:(217) 555-0100"), started.data)

        click(R.id.email_action_layout)
        started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, started.action)
        assertEquals(Uri.parse("mailto:frontdesk@maplestreetdental.example"), started.data)
    }

    @Test
    fun logoutFromDrawerReturnsToSignIn() {
        signIn()
        click(R.id.logout_layout)
        followRestart()
        assertEquals(R.id.signInFragment, destination())
    }

    @Test
    fun awayOverFifteenMinutesReturnsToSignInWithMessage() {
        signIn()
        // Back within 15 minutes: the session stays.
        controller.pause().stop()
        controller.start().resume()
        idle()
        assertEquals(R.id.homeFragment, destination())

        val pausedAt = System.currentTimeMillis()
        controller.pause().stop()
        // The activity's inactivity timer is read by reflection. Slot 1 of its task queue array
        // holds the next task, because the JDK Timer keeps that heap from index 1.
        val timer = ReflectionHelpers.getField<Timer>(activity, "timer")
        val task = ReflectionHelpers.getField<Array<TimerTask?>>(ReflectionHelpers.getField(timer, "queue"), "queue")[1]!!
        // The task must fire 15 minutes (900000 ms) after the pause, with one second of slack.
        assertEquals(15 * 60_000.0, (task.scheduledExecutionTime() - pausedAt).toDouble(), 1_000.0)
        task.run() // the 15 minutes are up
        controller.start().resume()
        idle()
        // The task has already run, so resuming shows the expiry toast and then restarts the
        // activity.
        assertEquals("Session expired, logging you out...", ShadowToast.getTextOfLatestToast())
        followRestart()
        assertEquals(R.id.signInFragment, destination())
    }

    @Test
    fun accountShowsNotAvailableForAPracticeWithoutAPhone() {
        val practice = server.practices["100"]!!
        // Removing the phone from the server's practice object makes the account screen fall back
        // to N/A; the finally block puts the same value back.
        val phone = practice.remove("phone")
        try {
            signIn()
            click(R.id.account_layout)
            assertEquals("N/A", activity.findViewById<TextView>(R.id.practice_phone_text).text.toString())
        } finally {
            practice.add("phone", phone)
        }
    }
}
