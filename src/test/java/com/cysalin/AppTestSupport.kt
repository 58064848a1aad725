package com.cysalin

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import com.cysalin.activity.MainActivity
import com.cysalin.manager.SharedPreferenceManager
import com.cysalin.manager.SharingManager
import com.cysalin.stubs.StubServer
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the servers' stand-in once, points the app at it and drives MainActivity as a user would. */
abstract class AppTestSupport {
    companion object {
        val server: StubServer by lazy {
            // Started once per JVM and shared by all tests; the property is set as the server
            // starts.
            StubServer.start().also { System.setProperty("cysalin.server", it.url()) }
        }
    }

    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    fun launch(): MainActivity {
        // Touching server starts it on first use, so cysalin.server is set before MainActivity
        // starts.
        server
        actLikeADevice()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    /** Runs the main looper until [condition] holds, letting background requests finish. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            // Each pass tests the condition before the clock, so the pass that crosses the
            // deadline still counts.
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in ${timeoutMs}ms")
            Thread.sleep(20)
        }
    }

    /** Signs in from the sign-in screen as a user would and waits for the next screen. */
    fun signIn(username: String = "jane.doe@example.com", password: String = "Sunny-Day7"): MainActivity {
        // Set before launch so the app opens on sign-in.
        SharedPreferenceManager.putBoolean("signed_up", true)
        launch()
        typeAndLogIn(username, password)
        waitUntil { destination() != R.id.signInFragment }
        return activity
    }

    /** Types the username and password on the sign-in screen and taps Log in. */
    fun typeAndLogIn(username: String, password: String) {
        activity.findViewById<EditText>(R.id.email_edit_text).setText(username)
        activity.findViewById<EditText>(R.id.password_edit_text).setText(password)
        activity.findViewById<View>(R.id.login_button).performClick()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun destination(): Int? = activity.findNavController(R.id.nav_host_fragment).currentDestination?.id

    /** Every text shown on the screen, in layout order. */
    fun texts(view: View = activity.window.decorView): List<String> = when {
        // GONE and INVISIBLE subtrees are left out.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @After
    fun resetSession() {
        // Ends the session after each test so the next one starts signed out.
        SharingManager.logoutCleanup()
    }

    /**
     * What a device has and the JVM host lacks: an ANDROID_ID, and Retrofit's Android platform,
     * which delivers enqueue() callbacks on the main thread (Retrofit picks it once, by java.vm.name).
     */
    private fun actLikeADevice() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        // Loading the class runs Retrofit's platform check while the VM name says Dalvik; the real
        // name is restored at once. This must run before anything else loads Retrofit.
        try { Class.forName("retrofit2.Platform") } finally { System.setProperty("java.vm.name", vm) }
    }
}
