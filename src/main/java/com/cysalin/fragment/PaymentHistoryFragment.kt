/*
 * Shows completed and declined payment requests in a list, newest first, and refetches them on
 * swipe-to-refresh or when the list adapter asks. onViewCreated draws the list only from what
 * SharingManager.historicalPaymentRequests already holds, so it makes no network call itself.
 * refresh fetches all requests on a background coroutine and sorts them into recent pending and
 * historical lists. It stores both lists and the pending count in SharingManager, then redraws the
 * list on the UI thread with the same sort-and-reverse ordering if the fragment is still visible.
 * The shared lists are the only state passed from the fetch step to the display step.
 */
package com.cysalin.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.drivemode.android.typeface.TypefaceHelper
import com.cysalin.R
import com.cysalin.adapter.PaymentRequestAdapter
import com.cysalin.manager.MixpanelManager
import com.cysalin.manager.SharingManager
import com.cysalin.model.PaymentRequestItem
import com.cysalin.network.RetrofitFactory
import com.cysalin.utils.isDateStringLessThanXDaysAgo
import com.cysalin.utils.showError
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PaymentHistoryFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * A pull gesture and the adapter's second callback both end up in refresh, so they share one
     * fetch path.
     */
    override fun onRefresh() {
        refresh()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // The screen-view event is sent each time the view is created and is skipped when the
        // mixpanel instance is null.
        MixpanelManager.mixpanel?.trackMap(
            "Screen View", mapOf("Screen Name" to "Payment History")
        )

        return inflater.inflate(R.layout.fragment_payment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setToolbarTitle("Payment History", true)

        // The cast throws unless the root of fragment_payment_history is a RelativeLayout. The
        // root call runs first, so the two TextView calls below are the last to set their fonts.
        TypefaceHelper.getInstance().setTypeface(
            view as RelativeLayout, "fonts/HelveticaNeue.ttf"
        )
        TypefaceHelper.getInstance().setTypeface(
            requireView().findViewById<TextView>(R.id.no_payment_requests_text),
            "fonts/HelveticaBQ-Italic.otf"
        )
        TypefaceHelper.getInstance().setTypeface(
            requireView().findViewById<TextView>(R.id.dentist_not_requested_payment_text),
            "fonts/HelveticaNeue.ttf"
        )
        // Layout Manager: Linear
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        val dividerItemDecoration = DividerItemDecoration(
            requireContext(), LinearLayoutManager.VERTICAL
        )
        requireView().findViewById<RecyclerView>(R.id.payment_request_recycler_view)
            .addItemDecoration(dividerItemDecoration)
        requireView().findViewById<RecyclerView>(R.id.payment_request_recycler_view).layoutManager = layoutManager

        // Only the cached shared list is shown here. It stays empty until some refresh has stored
        // fetched data.
        if (SharingManager.historicalPaymentRequests.isNotEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.payment_request_recycler_view).visibility = VISIBLE
            requireView().findViewById<LinearLayout>(R.id.no_payment_requests_layout).visibility = GONE
            val requests = SharingManager.historicalPaymentRequests
            // requests is the shared list itself, so this sort changes SharingManager's data in
            // place. For example, updates at t1<t2<t3 sort to t1,t2,t3 and the reverse below turns
            // them into t3,t2,t1. A single item skips the sort and stays unchanged.
            if (requests.size > 1) {
                requests.sortBy { it.updateDatetime }
            }
            SharingManager.historicalPaymentRequests.reverse()
            // The adapter receives the shared list object. Its first callback shows the progress
            // layout, and its second calls refresh, which hides that layout again before fetching.
            requireView().findViewById<RecyclerView>(R.id.payment_request_recycler_view).adapter =
                PaymentRequestAdapter(
                    SharingManager.historicalPaymentRequests,
                    { requireView().findViewById<LinearLayout>(R.id.progress).visibility = VISIBLE },
                    { refresh() })
        } else {
            requireView().findViewById<RecyclerView>(R.id.payment_request_recycler_view).visibility = GONE
            requireView().findViewById<LinearLayout>(R.id.no_payment_requests_layout).visibility = VISIBLE
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener(this)
    }

    fun refresh() {
        // This clears any overlay shown by the adapter's first callback, and the swipe spinner
        // becomes the busy indicator.
        requireView().findViewById<LinearLayout>(R.id.progress).visibility = GONE
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true
        // This scope is not tied to the fragment lifecycle, so the work goes on after the fragment
        // leaves the screen. Only the isVisible check in finally skips the UI update then.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // execute is a blocking Retrofit call, so it must stay off the main thread.
                val response =
                    withContext(Dispatchers.IO) { RetrofitFactory.makeV2Service().getPaymentRequests().execute() }
                if (response.isSuccessful) {
                    val pendingPaymentRequests = ArrayList<PaymentRequestItem>()
                    val historicalPaymentRequests = ArrayList<PaymentRequestItem>()
                    // Only the first element of the response body is read. A null or empty body,
                    // empty items or a null first element leaves both lists empty, and the shared
                    // state is then cleared to empty lists.
                    response.body()?.firstOrNull()?.items?.forEach {
                        // For example, a pending item inserted 3 days ago goes to pending, and one
                        // inserted 10 days ago is dropped. A completed or declined item goes to
                        // historical, and an item with any other status is dropped.
                        if (it.transactionStatus.equals("pending", ignoreCase = true) && isDateStringLessThanXDaysAgo(
                                it.insertDatetime, 7
                            )
                        ) {
                            pendingPaymentRequests.add(it)
                        } else if (it.transactionStatus.equals("completed", ignoreCase = true) || it.transactionStatus.equals(
                                "declined", ignoreCase = true
                            )
                        ) {
                            historicalPaymentRequests.add(it)
                        }
                    }
                    // The badge count covers only recent pending items. Both shared lists are
                    // replaced only on a successful response, so after an error the earlier data
                    // stays in place.
                    SharingManager.paymentRequestCount = pendingPaymentRequests.size
                    // The pending list is kept in reverse response order with no sort.
                    pendingPaymentRequests.reverse()
                    historicalPaymentRequests.reverse()
                    SharingManager.pendingPaymentRequests = pendingPaymentRequests
                    SharingManager.historicalPaymentRequests = historicalPaymentRequests
                } else {
                    // A non-successful response passes its raw error body. An IOException passes
                    // its message, and any other exception shows a fixed generic text.
                    showError(
                        context, "Error getting payment requests", response.errorBody(), PaymentHistoryFragment::class.simpleName
                    )
                }
            } catch (e: IOException) {
                showError(
                    context, "Error getting payment requests", e.message, PaymentHistoryFragment::class.simpleName
                )
            } catch (e: Exception) {
                showError(
                    context,
                    "Error getting payment requests",
                    "An unexpected error occurred. Please try again later.",
                    PaymentHistoryFragment::class.simpleName
                )
            } finally {
                // finally runs after success and after each handled failure. Whenever the fragment
                // is visible, the spinner stops and the list is redrawn from shared state, which
                // still holds the previous data after a failure.
                if (isVisible) {
                    activity?.runOnUiThread {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
                        if (SharingManager.historicalPaymentRequests.isNotEmpty()) {
                            requireView().findViewById<RecyclerView>(R.id.payment_request_recycler_view).visibility =
                                VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.no_payment_requests_layout).visibility =
                                GONE
                            val requests = SharingManager.historicalPaymentRequests
                            if (requests.size > 1) {
                                // Same ordering as in onViewCreated: ascending, then reversed in
                                // place to newest first. The reverse of the fetched list above is
                                // undone by this sort.
                                requests.sortBy { it.updateDatetime }
                            }
                            SharingManager.historicalPaymentRequests.reverse()
                            requireView().findViewById<RecyclerView>(R.id.payment_request_recycler_view).adapter =
                                PaymentRequestAdapter(SharingManager.historicalPaymentRequests,
                                    { requireView().findViewById<LinearLayout>(R.id.progress).visibility = VISIBLE },
                                    { refresh() })
                        } else {
                            // An empty historical list shows the empty-state layout instead. This
                            // includes a first fetch that failed with no earlier data.
                            requireView().findViewById<RecyclerView>(R.id.payment_request_recycler_view).visibility = GONE
                            requireView().findViewById<LinearLayout>(R.id.no_payment_requests_layout).visibility = VISIBLE
                        }
                    }
                }
            }
        }
    }
}
