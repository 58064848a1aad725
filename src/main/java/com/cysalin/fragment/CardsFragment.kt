/*
 * Shows the saved payment cards held in the shared paymentCardMap as a RecyclerView list, lets the
 * user make one card the default or delete it, and links to the add card screen. The map can hold
 * PaymentCard or WpPaymentAccount values, and each action branches on that type. onViewCreated
 * picks the empty state or the card list, and displayCards rebuilds the whole adapter from the map
 * every time it runs. starCard and deleteCard change the map and redraw first, then send the
 * change to the server on an IO coroutine. A failed delete puts the card back and shows an error,
 * while a failed default update is only logged.
 */
package com.cysalin.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drivemode.android.typeface.TypefaceHelper
import com.cysalin.R
import com.cysalin.adapter.PaymentCardAdapter
import com.cysalin.manager.MixpanelManager.mixpanel
import com.cysalin.manager.SharingManager.guarantorId
import com.cysalin.manager.SharingManager.patientId
import com.cysalin.manager.SharingManager.paymentCardMap
import com.cysalin.manager.SharingManager.practiceId
import com.cysalin.manager.SharingManager.unencryptedAuthToken
import com.cysalin.model.PaymentCard
import com.cysalin.model.UpdateWpPaymentAccountBody
import com.cysalin.model.WpPaymentAccount
import com.cysalin.network.RetrofitFactory
import com.cysalin.utils.resetDefaultCard
import com.cysalin.utils.showError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class CardsFragment : BaseFragment() {

    /**
     * Set in onViewCreated; the add card callbacks read it when tapped, so they need the view to
     * have been created first.
     */
    lateinit var navController: NavController

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // mixpanel is nullable, so nothing is tracked when it is absent.
        mixpanel?.trackMap("Screen View", mapOf("Screen Name" to "Saved Cards"))
        return inflater.inflate(R.layout.fragment_cards, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setToolbarTitle("Saved Cards", true)
        navController = Navigation.findNavController(view)
        // The cast needs the layout's root view to be a RelativeLayout, or it throws
        // ClassCastException.
        TypefaceHelper.getInstance().setTypeface(view as RelativeLayout, "fonts/HelveticaNeue.ttf")

        // recycler view
        val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.payment_cards_recycler_view).layoutManager =
            layoutManager

        if (paymentCardMap.isEmpty()) {
            val items = ArrayList<Any>()
            items.add(PaymentCardAdapter.PaymentNoCards())
            items.add(PaymentCardAdapter.AddPaymentCard() {
                navController.navigate(R.id.actionAddCard)
            })
            // no saved cards: show the empty state and the add card item
            view.findViewById<RecyclerView>(R.id.payment_cards_recycler_view).setAdapter(
                PaymentCardAdapter(items)
            )
        } else {
            displayCards()
        }
    }

    /**
     * Builds a title item, one item per card with the default card first, and a trailing add card
     * item, then swaps in a new adapter.
     */
    private fun displayCards() {
        val combinedItems = ArrayList<Any>()
        val cards = ArrayList<Any>()
        cards.addAll(paymentCardMap.values)
        //sort cards where the default card is first
        if (cards.size > 1) {
            // isDefault is a string here, so nulls sort first and "false" sorts before "true".
            // Example: null, "true", "false" sorts to null, "false", "true".
            cards.sortBy { if (it is WpPaymentAccount) it.isDefault else (it as? PaymentCard)?.isDefault }
        }
        // Reversing turns ascending order into default first, so the example above becomes "true",
        // "false", null. With a single card, reversing changes nothing.
        cards.reverse()
        combinedItems.add(PaymentCardAdapter.PaymentCardTitle())
        for (card in cards) {
            // Each item's callbacks capture this card object, so star and delete act on the object
            // that was shown.
            combinedItems.add(PaymentCardAdapter.PaymentCardItem(card, {
                starCard(card)
            }, {
                deleteCard(card)
            }))
        }
        combinedItems.add(PaymentCardAdapter.AddPaymentCard() {
            navController.navigate(R.id.actionAddCard)
        })

        //display cards on the UI thread
        activity?.runOnUiThread {
            requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.payment_cards_recycler_view).setAdapter(
                PaymentCardAdapter(combinedItems)
            )
        }
    }

    /**
     * Updates the default locally and redraws before the server call, so the star shows at once.
     * If the call throws, only a log entry is written and the local default stays as set.
     */
    fun starCard(paymentCard: Any) {
        mixpanel?.timeEvent("Saved Card Action")
        //reset any current default card
        resetDefaultCard()

        //making selected card default
        if (paymentCard is PaymentCard) {
            (paymentCardMap.get(paymentCard.billingId) as? PaymentCard)?.isDefault = "true"
        } else if (paymentCard is WpPaymentAccount) {
            (paymentCardMap.get(paymentCard.paymentAccountID) as? WpPaymentAccount)?.isDefault = "true"
        }
        // The list is redrawn with the new default first before the request is sent.
        displayCards()

        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (paymentCard is PaymentCard) {
                    withContext(Dispatchers.IO) {
                        val service = RetrofitFactory.makeV2Service()
                        // execute() blocks, which is why it runs on the IO dispatcher. The event
                        // is tracked once execute returns without throwing.
                        service.updateDefaultPaymentCard(
                            paymentCard.asUpdateDefaultCardBody(unencryptedAuthToken)
                        ).execute()
                        mixpanel?.trackMap("Saved Card Action", mapOf("Action" to "Favorite"))
                    }
                } else if (paymentCard is WpPaymentAccount) {
                    withContext(Dispatchers.IO) {
                        val service = RetrofitFactory.makeV2Service()
                        // WpPaymentAccount defaults are set through a full update body built from
                        // the shared guarantor, patient and practice ids.
                        service.updateWpPaymentAccountDefault(
                            UpdateWpPaymentAccountBody(
                                guarantorId = guarantorId,
                                isDefault = "true",
                                isUpdateDefault = "true",
                                patientId = patientId,
                                paymentAccountID = paymentCard.paymentAccountID,
                                practiceId = practiceId,
                                requestKey = unencryptedAuthToken
                            )
                        ).execute()
                        mixpanel?.trackMap("Saved Card Action", mapOf("Action" to "Favorite"))
                    }
                }

            } catch (e: Exception) {
                Log.e(
                    this::class.simpleName,
                    "Error updating card to default: ${e.message}"
                )
            }
        }
    }

    fun deleteCard(paymentCard: Any) {
        mixpanel?.timeEvent("Saved Card Action")
        // cardId is the map key for either card type. It is null when the object is neither type
        // or has no id.
        val cardId = if (paymentCard is WpPaymentAccount) {
            paymentCard.paymentAccountID
        } else {
            (paymentCard as? PaymentCard)?.billingId
        }

        //removing selected card from hashmap
        paymentCardMap.remove(cardId)

        //checking is map is empty
        if (paymentCardMap.isEmpty()) {
            //show empty state and add card
            val combinedItems = ArrayList<Any>()
            // Same empty state as in onViewCreated, shown once the last card is removed.
            combinedItems.add(PaymentCardAdapter.PaymentNoCards())
            combinedItems.add(PaymentCardAdapter.AddPaymentCard() {
                navController.navigate(R.id.actionAddCard)
            })
            requireView().findViewById<RecyclerView>(R.id.payment_cards_recycler_view).setAdapter(
                PaymentCardAdapter(combinedItems)
            )
        } else {
            displayCards()
        }

        // The card is already removed locally. If the request fails or is refused, the card is
        // restored and the user is told.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (paymentCard is PaymentCard) {
                    withContext(Dispatchers.IO) {
                        val service = RetrofitFactory.makeV2Service()
                        // A missing billingId is sent as an empty string rather than skipping the
                        // call.
                        val response = service.deletePaymentCard(paymentCard.billingId ?: "").execute()
                        // Turns a non-2xx response into an exception, so that a refused delete
                        // also reaches the restore path below.
                        if (!response.isSuccessful) throw HttpException(response)
                        mixpanel?.trackMap("Saved Card Action", mapOf("Action" to "Delete"))
                    }
                } else if (paymentCard is WpPaymentAccount) {
                    withContext(Dispatchers.IO) {
                        val service = RetrofitFactory.makeV2Service()
                        val response = service.deleteWpPaymentAccount(paymentCard.paymentAccountID ?: "").execute()
                        if (!response.isSuccessful) throw HttpException(response)
                        mixpanel?.trackMap("Saved Card Action", mapOf("Action" to "Delete"))
                    }
                }

            } catch (e: Exception) {
                Log.e(
                    this::class.simpleName,
                    "Error deleting card: ${e.message}"
                )
                // Puts the card back under its old key. If cardId is null, the card cannot be
                // restored.
                cardId?.let { paymentCardMap[it] = paymentCard }
                // Redraws only while the fragment is visible. Restoring into an empty map brings
                // back the card list in place of the empty state.
                if (isVisible) displayCards()
                // context may be null if the fragment has been detached by the time the request
                // fails.
                showError(context, "Error deleting card", e.message, CardsFragment::class.simpleName)
            }
        }
    }
}
