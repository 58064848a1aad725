/*
 * Hosts the app's screens in one activity: a navigation graph, a toolbar and a side drawer whose
 * rows all lead through navigateToFragment. Session state is shared through SharingManager:
 * onPause starts a timer that only sets sessionExpired, and onResume cancels that timer or, if it
 * already fired, replaces this activity with a fresh instance. The drawer stays locked closed
 * until setupNavBar unlocks it, fills the profile header and hides rows that the practice settings
 * turn off. Other screens can call promptToEnableBioSignIn, which stores the password encrypted
 * under a fingerprint-unlocked cipher, and showDeactivateAccountPopup, which sends a deactivation
 * request and restarts the activity on success.
 */
package com.cysalin.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.IdRes
import androidx.appcompat.widget.Toolbar
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController

import com.drivemode.android.typeface.TypefaceHelper
import com.google.android.material.navigation.NavigationView
import com.cysalin.R
import com.cysalin.fragment.AccountFragment
import com.cysalin.fragment.SignInFragment
import com.cysalin.manager.MixpanelManager
import com.cysalin.manager.SharedPreferenceManager
import com.cysalin.manager.SharingManager
import com.cysalin.model.body.DeactivateAccountBody
import com.cysalin.network.V2Api
import com.cysalin.utils.ByteArrayUtil
import com.cysalin.utils.CryptographyManager
import com.cysalin.utils.QUARTER_HOUR
import com.cysalin.utils.addStatusBarPadding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.hockeyapp.android.CrashManager
import org.jetbrains.anko.alert
import org.jetbrains.anko.runOnUiThread
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

class MainActivity : BaseActivity(), View.OnClickListener {
    /**
     * Pending auto-logout timer, created in onPause and cancelled in onResume; it is null until
     * the first pause.
     */
    private var timer : Timer? = null
    /**
     * Current deactivate-account dialog, kept so its confirm and cancel listeners can dismiss it;
     * each call to showDeactivateAccountPopup replaces it.
     */
    var dialog: AlertDialog? = null
    /**
     * Assigned first in onCreate; navigateToFragment and setupNavBar both need it.
     */
    lateinit var navController: NavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The drawer starts locked closed so it cannot be opened before setupNavBar unlocks it.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        navController = findNavController(R.id.nav_host_fragment)
        // Every destination change calls both count updaters, so the counts are refreshed on each
        // screen change.
        navController.addOnDestinationChangedListener { _, _, _ ->
            updateUnreadMessageCount()
            updatePaymentRequestCount()
        }

        // The action bar is registered and then hidden right away; showToolbar brings it back.
        setSupportActionBar(findViewById(R.id.toolbar))
        hideToolbar()
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The title starts blank; setupWithNavController below then sets titles from destination
        // labels.
        toolbar.title = ""
        // Passing each menu ID as a set Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.signInFragment,
                R.id.signUpFragment,
                R.id.homeFragment,
                R.id.chatFragment,
                R.id.intakeFormsFragment,
                R.id.billingFragment,
                R.id.cardsFragment,
                R.id.accountFragment,
                R.id.paymentHistoryFragment,
                R.id.yourDoctorFragment),
            drawer_layout
        )
        // Destinations in the top-level set show the drawer toggle instead of an Up arrow.
        toolbar.setupWithNavController(navController, appBarConfiguration)

        this.addStatusBarPadding(toolbar)

        // A user who has already signed up goes straight to sign-in instead of the graph's start
        // destination; a recreated activity keeps the destination it restored, and its menu is
        // filled again for a signed-in user (the drawer restores its own lock mode).
        if (savedInstanceState == null && SharedPreferenceManager.getBoolean("signed_up", false)) {
            navigateToFragment(R.id.signInFragment)
        } else if (savedInstanceState != null && SharingManager.sikkaUser != null) {
            togglePayments()
            setupNavBar()
        }

        // Every drawer row shares one listener, and onClick picks the target by view id.
        home_layout.setOnClickListener(this)
        communication_layout.setOnClickListener(this)
        intake_form_layout.setOnClickListener(this)
        payment_requests_layout.setOnClickListener(this)
        account_layout.setOnClickListener(this)
        logout_layout.setOnClickListener(this)
        saved_cards_layout.setOnClickListener(this)
        payment_history_layout.setOnClickListener(this)
        your_doctor_layout.setOnClickListener(this)
        // onClick has no case for this id, so a tap on the panel background is consumed without
        // doing anything.
        nav_layout.setOnClickListener(this)

        this.addStatusBarPadding(nav_layout)

        // The activity-wide font is applied first, then the calls below replace it on the nav
        // panel, the header texts and the logout label; if this order were reversed, the default
        // font would override them.
        TypefaceHelper.getInstance().setTypeface(this, "fonts/HelveticaNeue.ttf")
        TypefaceHelper.getInstance().setTypeface(
            nav_layout,
            "fonts/HelveticaNeueMedium.ttf"
        )
        TypefaceHelper.getInstance().setTypeface(
            profile_text,
            "fonts/HelveticaNeueLight.ttf"
        )
        TypefaceHelper.getInstance().setTypeface(
            practice_text,
            "fonts/HelveticaNeueLight.ttf"
        )
        TypefaceHelper.getInstance().setTypeface(logout_text, "fonts/HelveticaNeueBold.ttf")
    }

    /**
     * Used for a signed-in user, including after the activity is recreated: it binds the menu to
     * navigation, unlocks the drawer and fills the header.
     */
    fun setupNavBar() {
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setupWithNavController(navController)
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)

        // Shows the first letter of the name as an initial; an empty fullName shows none.
        profile_text.text = SharingManager.sikkaUser?.fullName?.take(1) ?: ""
        name_text.text = SharingManager.sikkaUser?.fullName ?: ""
        // If no practice is selected, Kotlin string interpolation renders this as "Patient at
        // null".
        practice_text.text = "Patient at ${SharingManager.selectedPractice?.name}"

        // A null or empty settings map leaves every row visible; otherwise a feature whose key is
        // missing or whose enabled flag is not true gets hidden. For example, with only messaging
        // enabled, the payment, saved-card, payment-history and intake-form rows are all hidden.
        // Rows are only ever hidden here, never shown again.
        val settings = SharingManager.getSettingMap()
        settings?.let {
            if(it.isNotEmpty()) {
                if(settings["messaging"]?.enabled != true) communication_layout.visibility = View.GONE
                if(settings["mobile_payments"]?.enabled != true) {
                    payment_requests_layout.visibility = View.GONE
                    saved_cards_layout.visibility = View.GONE
                    payment_history_layout.visibility = View.GONE
                }
                if(settings["e_forms"]?.enabled != true) intake_form_layout.visibility = View.GONE
            }
        }
    }

    /**
     * The payment menu is shown only when a payment provider is set; if the layout is not found,
     * the safe call does nothing.
     */
    fun togglePayments() {
        if(SharingManager.paymentProvider.isNotEmpty())
            findViewById<LinearLayout>(R.id.payment_menu_layout)?.visibility = View.VISIBLE
        else
            findViewById<LinearLayout>(R.id.payment_menu_layout)?.visibility = View.GONE
    }

    /**
     * An intent carrying the consultation extra opens the chat screen, unless a fragment tagged
     * "Chat" is already visible.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            if(intent.getBooleanExtra("consultation", false)) {
                val fragment = supportFragmentManager.findFragmentByTag("Chat")
                if(fragment == null || !fragment.isVisible) {
                    navigateToFragment(R.id.chatFragment)
                }
            }
        }
    }

    override fun onResume() {
        this.timer?.cancel() //AUTO LOGOUT: cancel the pending timer
        super.onResume()
        CrashManager.register(this)
        // The flag is cleared before restarting so that the new instance does not log out again.
        // The restarted activity runs onCreate with no saved state, which sends users who have
        // already signed up to sign-in.
        if(SharingManager.sessionExpired) {
            SharingManager.sessionExpired = false
            runOnUiThread {
                showToast("Session expired, logging you out...")
            }
            finish()
            startActivity(Intent(this@MainActivity, MainActivity::class.java))
        }
    }

    override fun onPause() { //AUTO LOGOUT
        super.onPause()
        // The task runs on the timer's own thread and only sets the flag; the logout itself waits
        // for the next onResume. Returning before QUARTER_HOUR elapses cancels the timer, so the
        // flag is never set.
        timer = Timer("Auto-logout", false).apply {
            schedule(object : TimerTask() {
                override fun run() {
                    SharingManager.sessionExpired = true
                }
            }, QUARTER_HOUR) //15 minute auto-expire session
        }
    }

    /**
     * The cipher is initialized for encryption under the key named by R.string.pwbio and wrapped
     * in the prompt's CryptoObject, so it is usable only after a successful fingerprint scan. The
     * catch covers failures while building or starting the prompt; the callbacks run later,
     * outside it.
     */
    fun promptToEnableBioSignIn(password: String) {
        val cryptographyManager = CryptographyManager()
        val ciphertextWrapper = cryptographyManager.getInitializedCipherForEncryption(getString(R.string.pwbio))
        try {
            BiometricPrompt(
                this,
                ContextCompat.getMainExecutor(this),
                object : BiometricPrompt.AuthenticationCallback() {
                    // This also fires when the user presses the negative button or cancels; it is
                    // only logged, so nothing is stored.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                        Log.d(SignInFragment::class.simpleName, "$errorCode :: $errString")
                    }

                    // A fingerprint that is not recognized lands here; the prompt stays open, so
                    // the user can try again.
                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()
                        Log.d(SignInFragment::class.simpleName, "Authentication failed for an unknown reason")
                    }

                    override fun onAuthenticationSucceeded(
                        result: BiometricPrompt.AuthenticationResult
                    ) { //after user validates fingerprint
                        super.onAuthenticationSucceeded(result)
                        Log.d(SignInFragment::class.simpleName, "Authentication was successful")

                        // Only the cipher returned by the successful authentication can encrypt;
                        // the !! throws if the result carries none. The initialization vector must
                        // be stored next to the ciphertext, because decrypting later needs both.
                        val encryptedCredential = cryptographyManager.encryptData(password, result.cryptoObject?.cipher!!)
                        SharedPreferenceManager.putPersistentString(
                            getString(R.string.pwbio),
                            ByteArrayUtil.encodeBytes(encryptedCredential.ciphertext)
                        )
                        SharedPreferenceManager.putPersistentString(
                            getString(R.string.ivbio),
                            ByteArrayUtil.encodeBytes(encryptedCredential.initializationVector)
                        )

                        alert("You're all set to use fingerprint log in the next time you log in.") {
                            positiveButton("OK") { }
                        }.show()
                    }
                }).authenticate(
                    /* info = */ createPromptInfo(),
                    /* crypto = */ BiometricPrompt.CryptoObject(ciphertextWrapper)
                )
        } catch (e: Exception) {
            alert("Sorry, something went wrong while setting up fingerprint log in. Please try again the next time you log in.") {
                positiveButton("OK") { }
            }.show()
        }
    }

    /**
     * setConfirmationRequired(false) skips the extra confirm tap after a passive scan. The
     * negative button text is required when device-credential fallback is not allowed, otherwise
     * build throws.
     */
    private fun createPromptInfo(): BiometricPrompt.PromptInfo {
        return BiometricPrompt.PromptInfo.Builder()
            .setTitle("Enable fingerprint log in")
            .setDescription("Scan your fingerprint to enable fingerprint log in for Patient Mobilizer")
            .setConfirmationRequired(false)
            .setNegativeButtonText("CANCEL")
            .build()
    }

    /**
     * The dialog asks for the password; confirming with an empty field sends nothing and only
     * turns the hint red.
     */
    fun showDeactivateAccountPopup() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_delete_account, null)
        val enterPassword = dialogView.findViewById<EditText>(R.id.enter_password)
        // The cast assumes the inflated root of dialog_delete_account is a LinearLayout; any other
        // root throws ClassCastException.
        TypefaceHelper.getInstance().setTypeface(dialogView as LinearLayout, "fonts/HelveticaNeue.ttf")

        dialogView.findViewById<TextView>(R.id.confirm_text)!!.setOnClickListener {
            if (enterPassword.text.isNotEmpty()) {
                // The dialog is dismissed and the progress spinner shown before the request
                // starts; every result path below hides the spinner again.
                dialog?.dismiss()
                progress.visibility = View.VISIBLE
                try {
                    CoroutineScope(Dispatchers.IO).launch {
                        // The request sends the stored username, the typed password and the
                        // account id; results are delivered on the main thread.
                        V2Api.create()
                            .deactivateAccount(DeactivateAccountBody(
                                SharingManager.username,
                                enterPassword.text.toString(),
                                SharingManager.getAccountId()
                            ))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe({ response ->
                                runOnUiThread {
                                    progress.visibility = View.GONE
                                    if (response.isSuccessful) {
                                        MixpanelManager.mixpanel?.track("Deactivate")
                                        showToast("Account deactivated successfully.")
                                        // On success a fresh MainActivity is started with
                                        // did_delete_account set to true, and this one finishes.
                                        startActivity(Intent(this@MainActivity, MainActivity::class.java).apply{
                                            this.putExtra("did_delete_account",true)
                                        })
                                        finish()
                                    } else showToast("Unable to deactivate account. Please check your password and try again.")
                                }
                            }, {
                                runOnUiThread {
                                    progress.visibility = View.GONE
                                    showToast("Error deactivating your account, please try again later.")
                                }
                            })
                    }
                } catch (e: IOException) {
                    progress.visibility = View.GONE
                    showError(
                        this,
                        "Error deactivating your account",
                        e.message,
                        AccountFragment::class.simpleName
                    )
                } catch (e: Exception) {
                    progress.visibility = View.GONE
                    showError(
                        this,
                        "Error deactivating your account",
                        "An unexpected error occurred. Please try again later.",
                        AccountFragment::class.simpleName
                    )
                }
            } else {
                enterPassword.setHintTextColor(resources.getColor(R.color.red2))
            }
        }

        // The confirm listener reads the dialog field when it is clicked, so it dismisses this
        // instance even though the dialog is created after the listener is attached.
        dialog = AlertDialog.Builder(this)
            .setView(dialogView).create()

        dialogView.findViewById<TextView>(R.id.cancel_text).setOnClickListener {
            dialog?.dismiss()
        }

        dialog?.show()
    }

    /**
     * Does nothing when context is null; a null message shows as empty text. The dialog is built
     * and shown on the UI thread.
     */
    fun showError(context: Context?, title: String?, msg: String?, tag: String?) {
        context?.runOnUiThread {
            (context.alert(msg ?: "", title) {
                positiveButton("OK") { }
            }.show() as AlertDialog).apply {
                TypefaceHelper.getInstance().setTypeface(this, "fonts/HelveticaNeue.ttf")
            }
        }
    }

    /**
     * popUpTo the current destination, inclusive, removes the screen being left, so moving from
     * home to account leaves account where home was on the back stack. With no current destination
     * the id is 0. An analytics event is sent only when a screen name is given, so the onCreate
     * call records none.
     */
    private fun navigateToFragment(@IdRes destinationId: Int, screenName: String? = null) {
        val navOptions = NavOptions.Builder()
            .setPopUpTo(navController.currentDestination?.id ?: 0, true)
            .build()
        navController.navigate(destinationId, null, navOptions)
        drawer_layout.closeDrawers()
        screenName?.let {
            MixpanelManager.mixpanel?.trackMap("Navigation", mapOf(Pair("Screen Name", screenName)))
        }
    }

    fun hideToolbar() {
        supportActionBar?.hide()
    }

    fun showToolbar() {
        supportActionBar?.show()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.home_layout -> navigateToFragment(R.id.homeFragment, "Home")
            R.id.communication_layout -> navigateToFragment(R.id.chatFragment, "Chat")
            R.id.intake_form_layout -> navigateToFragment(R.id.intakeFormsFragment, "Intake Forms")
            R.id.payment_requests_layout -> navigateToFragment(R.id.billingFragment, "Payment Requests")
            R.id.account_layout -> navigateToFragment(R.id.accountFragment, "Account")
            R.id.saved_cards_layout -> navigateToFragment(R.id.cardsFragment, "Saved Cards")
            R.id.payment_history_layout -> navigateToFragment(R.id.paymentHistoryFragment, "Payment History")
            R.id.your_doctor_layout -> navigateToFragment(R.id.yourDoctorFragment, "Your Doctor")
            // Logging out works the same way as session expiry: this activity finishes and a fresh
            // instance starts, with CLEAR_TOP and NEW_TASK applied to the new intent.
            R.id.logout_layout -> {
                drawer_layout.closeDrawers()
                finish()
                val intent = Intent(this@MainActivity, MainActivity::class.java)
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            or Intent.FLAG_ACTIVITY_NEW_TASK
                )
                startActivity(intent)
            }
        }
    }
}
