/*
 * Shows the contact details of the practice held in SharingManager.selectedPractice and turns
 * three action rows into directions, phone-call and email intents, logging screen views and taps
 * to Mixpanel. onViewCreated fills or hides each detail row and then wires the three action rows
 * to onClick. Placing a call needs CALL_PHONE. If it is missing, onClick requests it with request
 * code 0, and onRequestPermissionsResult places the call once it is granted.
 */
package com.cysalin.fragment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.drivemode.android.typeface.TypefaceHelper
import com.cysalin.R
import com.cysalin.manager.MixpanelManager
import com.cysalin.manager.SharingManager
import com.cysalin.utils.permissionsGranted

class YourDoctorFragment : BaseFragment(), View.OnClickListener {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // This runs on every view creation. When mixpanel is null, the safe call skips tracking.
        MixpanelManager.mixpanel?.trackMap("Screen View", mapOf("Screen Name" to "Your Doctor"))
        setToolbarTitle("Your Doctor")
        return inflater.inflate(R.layout.fragment_your_dentist, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast requires the layout root to be a RelativeLayout.
        TypefaceHelper.getInstance().setTypeface(view as RelativeLayout, "fonts/HelveticaNeue.ttf")

        // With no selected practice, every row keeps its layout defaults and stays visible. The
        // listeners below are still attached.
        if (SharingManager.selectedPractice != null) {
            view.findViewById<TextView>(R.id.practice_name_text).text = SharingManager.selectedPractice?.name
            // A null or empty address counts as missing, because the elvis turns null into length
            // 0. Directions are hidden with it, since there is nothing to navigate to.
            if ((SharingManager.selectedPractice?.getAddress()?.length ?: 0) > 0) {
                view.findViewById<TextView>(R.id.address_text).text = SharingManager.selectedPractice?.getAddress()
            } else {
                view.findViewById<LinearLayout>(R.id.address_layout).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.directions_action_layout).visibility = View.GONE
            }

            if ((SharingManager.selectedPractice?.phone?.length ?: 0) > 0) {
                // Formatting uses US rules, so "4155551234" is shown as "(415) 555-1234".
                view.findViewById<TextView>(R.id.phone_text).text = PhoneNumberUtils.
                        formatNumber(SharingManager.selectedPractice?.phone, "US")
            } else {
                view.findViewById<LinearLayout>(R.id.phone_layout).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.phone_action_layout).visibility = View.GONE
            }

            // This follows the same rule as the address: a null or empty email hides both the
            // detail row and its action.
            if ((SharingManager.selectedPractice?.email?.length ?: 0) > 0) {
                view.findViewById<TextView>(R.id.email_text).text = SharingManager.selectedPractice?.email
            } else {
                view.findViewById<LinearLayout>(R.id.email_layout).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.email_action_layout).visibility = View.GONE
            }
        }

        // Listeners are attached whether or not a row was hidden. A GONE row cannot receive taps.
        view.findViewById<LinearLayout>(R.id.phone_action_layout).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.directions_action_layout).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.email_action_layout).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Taps on any other view id are ignored.
        when (v?.id) {
            R.id.directions_action_layout -> {
                // The address goes into a turn-by-turn navigation URI, and the intent is limited
                // to the Maps package.
                startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=${SharingManager.selectedPractice?.getAddress()}"))
                        .setPackage("com.google.android.apps.maps"))
                MixpanelManager.mixpanel?.track("Directions")
            }
            R.id.phone_action_layout -> {
                // If the fragment has no context, such as when it is detached, the tap does
                // nothing.
                context?.let {
                    if (ContextCompat.checkSelfPermission(it, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        // the call is placed from onRequestPermissionsResult once granted
                        requestPermissions(arrayOf(android.Manifest.permission.CALL_PHONE), 0)
                    } else {
                        // ACTION_CALL dials right away without the dialer's confirmation, which is
                        // why CALL_PHONE is checked first.
                        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:"+SharingManager.selectedPractice?.phone))
                        startActivity(intent)
                        // Only this direct path logs the phone contact. A call placed after the
                        // permission grant is not tracked.
                        MixpanelManager.mixpanel?.trackMap("Contact Doctor", mapOf("Type" to "Phone"))
                    }
                }
            }
            R.id.email_action_layout -> {
                // SENDTO with a mailto URI limits the handlers to email apps.
                startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+SharingManager.selectedPractice?.email)))
                MixpanelManager.mixpanel?.trackMap("Contact Doctor", mapOf("Type" to "Email"))
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 0 matches the request made in onClick. If the permission is denied or the
        // request is cancelled, no call is placed.
        if (requestCode == 0 && permissionsGranted(grantResults)) {
            // selectedPractice is read again here, at the time the result arrives.
            val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:"+SharingManager.selectedPractice?.phone))
            startActivity(intent)
        }
    }
}
