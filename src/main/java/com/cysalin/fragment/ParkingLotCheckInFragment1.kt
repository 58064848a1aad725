/*
 * First screen of the parking-lot check-in. It logs a screen view when the layout is inflated,
 * then sets the toolbar title and fonts, greets the user by first name, and sends the continue
 * button to step 2. The nav controller it uses is looked up once the view exists.
 */
package com.cysalin.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.drivemode.android.typeface.TypefaceHelper
import com.cysalin.R
import com.cysalin.manager.MixpanelManager
import com.cysalin.manager.SharingManager

class ParkingLotCheckInFragment1 : BaseFragment() {

    /**
     * Assigned in onViewCreated before the click listener is attached, so the listener can read it
     * without checking.
     */
    lateinit var navController: NavController

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        MixpanelManager.mixpanel?.trackMap("Screen View", mapOf( "Screen Name" to "Parking-Lot Check-In 1" ))
        return inflater.inflate(R.layout.fragment_parking_lot_check_in1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        navController = Navigation.findNavController(view)

        setToolbarTitle("Parking-Lot Check-In", false)

        // Typeface
        TypefaceHelper.getInstance().setTypeface(view as RelativeLayout, "fonts/HelveticaNeue.ttf")
        // These run after the layout-wide call, so the two text views end up with the light face
        // rather than the regular one.
        TypefaceHelper.getInstance().setTypeface(requireView().findViewById<TextView>(R.id.header2_text), "fonts/HelveticaNeueLight.ttf")
        TypefaceHelper.getInstance().setTypeface(requireView().findViewById<TextView>(R.id.notified_text), "fonts/HelveticaNeueLight.ttf")

        // header
        requireView().findViewById<TextView>(R.id.header1_text).text = "1. Notify Practice -"
        requireView().findViewById<TextView>(R.id.header2_text).text =
            "Welcome, ${SharingManager.sikkaUser?.firstname}!"

        // continue button
        requireView().findViewById<TextView>(R.id.continue_button).setOnClickListener {
            navController.navigate(R.id.actionParkingLotCheckIn2)
        }
    }

}
