/*
 * Builds the home screen. It shows the toolbar, logs a screen view and lists sikkaUser's home
 * cards vertically. The check-in card is dropped when the stored check-in date equals today's
 * date. Finally, the toolbar titles are set from the user's name and the selected practice.
 */
package com.cysalin.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drivemode.android.typeface.TypefaceHelper
import com.cysalin.R
import com.cysalin.activity.MainActivity
import com.cysalin.adapter.HomeAdapter
import com.cysalin.manager.MixpanelManager
import com.cysalin.manager.SharedPreferenceManager
import com.cysalin.manager.SharingManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HomeFragment : BaseFragment() {

    lateinit var navController: NavController

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as? MainActivity)?.showToolbar()
        MixpanelManager.mixpanel?.trackMap("Screen View", mapOf("Screen Name" to "Home"))
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navController = Navigation.findNavController(view)
        TypefaceHelper.getInstance().setTypeface(view as RelativeLayout, "fonts/HelveticaNeue.ttf")

        // If sikkaUser or its homeCards is null, the recycler view is left without an adapter.
        SharingManager.sikkaUser?.homeCards?.let { cards ->
            val lastCheckIn = SharedPreferenceManager.getPersistentString("check-in", "")
            // Today's date is formatted in the device's default time zone, and the stored value
            // must match this exact yyyy-MM-dd string for the card to be hidden.
            val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            // Hide the check-in card once the patient has checked in today
            if (lastCheckIn == currentDate) {
                cards.find { it.type == "check-in" }?.let {
                    // This removes the card from sikkaUser.homeCards itself, not from a copy. Only
                    // the first card of type "check-in" is removed.
                    cards.remove(it)
                }
            }
            val recyclerView: RecyclerView = requireView().findViewById(R.id.home_recycler_view)
            recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            recyclerView.adapter = HomeAdapter(cards, navController)
        }

        setToolbarTitles(SharingManager.sikkaUser?.fullName ?: "", "Patient at ${SharingManager.selectedPractice?.name}", true)
    }
}
