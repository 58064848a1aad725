/*
 * Shows the current user's account and selected practice details, reading every value from
 * SharingManager's shared state once, when the view is created. onCreateView records a screen-view
 * event and inflates the layout. onViewCreated then fills the fields, hides rows that have no data
 * and wires the deactivate, terms and consent links. SharingManager must already be populated by
 * that point, because nothing here refreshes the fields afterwards.
 */
package com.cysalin.fragment

import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.drivemode.android.typeface.TypefaceHelper
import com.cysalin.R
import com.cysalin.activity.MainActivity
import com.cysalin.manager.MixpanelManager
import com.cysalin.manager.SharingManager
import java.util.Locale

class AccountFragment : BaseFragment() {

    /**
     * Assigned in onViewCreated, so reading it before then throws
     * UninitializedPropertyAccessException; the click listeners below look the controller up again
     * instead of using this field.
     */
    lateinit var navController: NavController

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        MixpanelManager.mixpanel?.trackMap("Screen View", mapOf("Screen Name" to "Account"))


        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        navController = Navigation.findNavController(view)

        // The cast requires the layout's root view to be a RelativeLayout; any other root type
        // throws ClassCastException here.
        TypefaceHelper.getInstance()
                .setTypeface(view as RelativeLayout, "fonts/HelveticaNeue.ttf")

        setToolbarTitle("Account", true)


        requireView().findViewById<TextView>(R.id.username_text).text = SharingManager.username ?: ""
        requireView().findViewById<TextView>(R.id.name_text).text = SharingManager.sikkaUser?.fullName ?: ""
        requireView().findViewById<TextView>(R.id.email_text).text = SharingManager.sikkaUser?.email ?: "Unavailable"
        requireView().findViewById<TextView>(R.id.active_since_text).text = SharingManager.sikkaUser?.registrationDate ?: "Unavailable"


        // A null user, a null cell or an empty cell all give a length of 0, which hides the whole
        // phone row instead of showing blank text.
        if (SharingManager.sikkaUser?.cell?.length ?: 0 > 0) {
            // When formatNumber cannot format the number and returns null, the row stays visible
            // with empty text.
            requireView().findViewById<TextView>(R.id.phone_text).text =
                    PhoneNumberUtils.formatNumber(
                            SharingManager.sikkaUser?.cell,
                            Locale.US.country
                    ) ?: ""
        }
        else {
            requireView().findViewById<LinearLayout>(R.id.phone_layout).visibility = View.GONE
        }

        requireView().findViewById<TextView>(R.id.practice_name_text).text = SharingManager.selectedPractice?.name ?: "N/A"
        requireView().findViewById<TextView>(R.id.doctor_name_text).text = SharingManager.selectedConnection?.displayName ?: "N/A"

        // The practice email row is hidden when there is no selected practice or when its email is
        // null or empty.
        if ((SharingManager.selectedPractice?.email?.length ?: 0) > 0) {
            requireView().findViewById<TextView>(R.id.practice_email_text).text =
                    SharingManager.selectedPractice?.email
        }
        else {
            requireView().findViewById<LinearLayout>(R.id.email_layout).visibility = View.GONE
        }

        // With no practice or phone, or when formatNumber returns null for an unparseable phone,
        // "N/A" is shown.
        requireView().findViewById<TextView>(R.id.practice_phone_text).text =
                SharingManager.selectedPractice?.phone?.let {
                    PhoneNumberUtils.formatNumber(it, Locale.US.country)
                } ?: "N/A"


        // The safe cast means the tap does nothing when the host activity is not a MainActivity.
        requireView().findViewById<TextView>(R.id.deactivate_text).setOnClickListener {
            (activity as? MainActivity)?.showDeactivateAccountPopup()
        }

        requireView().findViewById<TextView>(R.id.terms_text).setOnClickListener {
            Navigation.findNavController(view).navigate(R.id.actionTerms)
        }

        requireView().findViewById<TextView>(R.id.consent_text).setOnClickListener {
            // Always opens the consent screen with given set to true.
            Navigation.findNavController(view).navigate(
                    AccountFragmentDirections.actionViewVirtualServicesConsent(given = true)
            )
        }


    }

}
