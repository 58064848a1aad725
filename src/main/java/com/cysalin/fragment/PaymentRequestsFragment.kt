/*
 * Shows the pending payment requests cached in SharingManager and reloads them from the V2 service
 * when the user swipes or the adapter calls back. On creation the list is drawn from the cached
 * SharingManager.pendingPaymentRequests with no network call. Refresh fetches the items, splits
 * them into pending and historical lists and writes both back to SharingManager. If the fragment
 * is still visible, it then rebuilds the adapter on the UI thread, making the same
 * list-or-empty-state choice as onViewCreated.
 */
package com.cysalin.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.drivemode.android.typeface.TypefaceHelper
import com.cysalin.R
import com.cysalin.adapter.PaymentRequestAdapter
import com.cysalin.manager.MixpanelManager
import com.cysalin.manager.SharingManager
import com.cysalin.model.PaymentRequest
import com.cysalin.model.PaymentRequestItem
import com.cysalin.network.RetrofitFactory
import com.cysalin.utils.isDateStringLessThanXDaysAgo
import com.cysalin.utils.showError
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements OnRefreshListener itself so the swipe layout can call onRefresh, which simply
 * forwards to refresh.
 */
class PaymentRequestsFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    lateinit var navController: NavController
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The screen-view event is logged before inflating, and the call is skipped when the
        // Mixpanel instance is null.
        MixpanelManager.mixpanel?.trackMap("Screen View", mapOf("Screen Name" to "Payment Requests"))
        return inflater.inflate(R.layout.fragment_payment_requests, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setToolbarTitle("Payment Requests", true)
        // navController is lateinit and assigned only here, so reading it before onViewCreated
        // throws.
        navController = Navigation.findNavController(view)
        // The root of the inflated layout must be a RelativeLayout, otherwise this cast throws
        // ClassCastException.
        TypefaceHelper.getInstance().setTypeface(view as RelativeLayout, "fonts/HelveticaNeue.ttf")
        TypefaceHelper.getInstance().setTypeface(requireView().findViewById<TextView>(R.id.no_payment_requests_text), "fonts/HelveticaBQ-Italic.otf")
        TypefaceHelper.getInstance().setTypeface(requireView().findViewById<TextView>(R.id.dentist_not_requested_payment_text), "fonts/HelveticaNeue.ttf")
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.payment_request_recycler_view).addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        requireView().findViewById<RecyclerView>(R.id.payment_request_recycler_view).layoutManager = layoutManager
        // Uses whatever the last refresh cached; an empty list shows the no-requests layout
        // instead of the recycler.
        if(SharingManager.pendingPaymentRequests.isNotEmpty()){
            requireView().findViewById<RecyclerView>(R.id.payment_request_recycler_view).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.no_payment_requests_layout).visibility = View.GONE
            // The first lambda shows the progress overlay and ::refresh is passed as a second
            // callback, so the adapter can show progress and then trigger a reload; refresh hides
            // that overlay again as its first step.
            requireView().findViewById<RecyclerView>(R.id.payment_request_recycler_view).adapter = PaymentRequestAdapter(SharingManager.pendingPaymentRequests, { requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.VISIBLE }, ::refresh)
        } else {
            requireView().findViewById<RecyclerView>(R.id.payment_request_recycler_view).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.no_payment_requests_layout).visibility = View.VISIBLE
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener(this)
    }
    override fun onRefresh() {
        refresh()
    }

    private fun refresh() {
        // Hides any overlay the adapter showed and switches to the swipe spinner, so only one
        // loading indicator is visible while fetching.
        requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.GONE
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true

        // The blocking Retrofit execute call runs off the main thread; every view change after it
        // is posted back through runOnUiThread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    RetrofitFactory.makeV2Service().getPaymentRequests().execute()
                }

                if (response.isSuccessful) {
                    val pendingPaymentRequests = mutableListOf<PaymentRequestItem>()
                    val historicalPaymentRequests = mutableListOf<PaymentRequestItem>()
                    val responsePaymentRequests: Array<PaymentRequest>? = response.body()

                    // Only the first element of the response array is read; its items are sorted,
                    // and an empty array or a null or missing item list leaves both lists empty,
                    // so the cached lists are cleared.
                    responsePaymentRequests?.firstOrNull()?.items?.let { items ->
                        items.forEach { item ->
                            if (item.transactionStatus.equals("pending", true)
                                && item.insertDatetime.isDateStringLessThanXDaysAgo(7)) {
                                pendingPaymentRequests.add(item)
                            } else if (item.transactionStatus.equals("completed", true)
                                || item.transactionStatus.equals("declined", true)){
                                    historicalPaymentRequests.add(item)
                            }
                        }
                    }

                    //cache payment request count for pending payment requests
                    SharingManager.paymentRequestCount = pendingPaymentRequests.size
                    // Reversing flips the response order, so the item last in the response is
                    // shown first in both lists.
                    pendingPaymentRequests.reverse()
                    historicalPaymentRequests.reverse()

                    // The cached lists are replaced only on a successful response; on an error or
                    // exception they keep their previous contents, which finally then redisplays.
                    SharingManager.pendingPaymentRequests = pendingPaymentRequests
                    SharingManager.historicalPaymentRequests = historicalPaymentRequests
                } else {
                    showError(context, "Error getting payment requests", response.errorBody(), PaymentRequestsFragment::class.simpleName)
                }
            } catch (e: IOException) {
                showError(context, "Error getting payment requests", e.message, PaymentRequestsFragment::class.simpleName)
            } catch (e: Exception) {
                showError(context, "Error getting payment requests", "An unexpected error occurred. Please try again later.", PaymentRequestsFragment::class.simpleName)
            } finally {
                // isVisible is false once the fragment's view is gone, and requireView would throw
                // then, so all view updates are skipped in that case.
                if (isVisible) {
                    activity?.runOnUiThread {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false

                        if (SharingManager.pendingPaymentRequests.isNotEmpty()) {
                            requireView().findViewById<RecyclerView>(R.id.payment_request_recycler_view).visibility = View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.no_payment_requests_layout).visibility = View.GONE
                            // A new adapter is built on every refresh from the freshly cached
                            // list, with the same progress and reload callbacks as in
                            // onViewCreated.
                            requireView().findViewById<RecyclerView>(R.id.payment_request_recycler_view).adapter = PaymentRequestAdapter(SharingManager.pendingPaymentRequests, { requireView().findViewById<LinearLayout>(R.id.progress).visibility = View.VISIBLE }, ::refresh)
                        } else {
                            requireView().findViewById<RecyclerView>(R.id.payment_request_recycler_view).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.no_payment_requests_layout).visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
    }
}
