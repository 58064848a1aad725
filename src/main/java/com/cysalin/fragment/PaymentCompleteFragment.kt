/*
 * Shows the payment-complete screen, records a screen view and sets the toolbar title. When its
 * view is created, it registers a destination listener on the NavController. If navigation later
 * reaches the confirm-payment destination, the listener redirects to payment requests and removes
 * itself. The close button navigates up, and the listener is also removed when the view is
 * destroyed.
 */
package com.cysalin.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.cysalin.R
import com.cysalin.manager.MixpanelManager

class PaymentCompleteFragment : BaseFragment() {
    lateinit var navController: NavController
    /**
     * Kept as a field so the same instance can be removed both from inside the callback and in
     * onDestroyView.
     */
    lateinit var listener: NavController.OnDestinationChangedListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        MixpanelManager.mixpanel?.trackMap("Screen View", mapOf("Screen Name" to "Payment Complete"))

        setToolbarTitle("Payment Complete")

        return inflater.inflate(R.layout.fragment_payment_complete, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        navController = Navigation.findNavController(view)

        // Pop back to PaymentRequestsFragment once ConfirmPaymentFragment is in View
        listener = NavController.OnDestinationChangedListener { controller, destination, arguments ->
            if (destination.id == R.id.confirmPaymentFragment) {
                // Navigation calls a new listener right away with the current destination; that is
                // this screen, so no redirect happens at registration.
                navController.navigate(R.id.actionBackToPaymentRequests)
                // Removing the listener here makes the redirect happen once, even though the
                // navigate call above fires another destination change.
                navController.removeOnDestinationChangedListener(listener)
            }
        }
        navController.addOnDestinationChangedListener(listener)

        requireView().findViewById<TextView>(R.id.close_button).setOnClickListener {
            // If up leads to confirm-payment, the listener sends the user on to payment requests
            // instead.
            navController.navigateUp()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A user who leaves without reaching confirm-payment must not be redirected from it later.
        navController.removeOnDestinationChangedListener(listener)
    }
}
