/*
 * Builds Retrofit services for two API generations and runs the payment-card and payment-request
 * flows on top of them, keeping the results in SharingManager. Each flow branches on
 * SharingManager.paymentProvider: one lowercased provider string selects the Wp request and
 * response types, and any other value selects AddCardBody, GetCardsResponse and CreateSaleBody. A
 * payment runs makePayment, then updatePaymentRequestResponse, then getPaymentRequests, then
 * listener.success, and finally the write-back and receipt calls in onPaymentSuccess or
 * onMakePaymentSuccess. The token, ids, paymentCardMap and request lists in SharingManager are
 * read on each call and written from Retrofit callbacks and IO coroutines. Calls made with
 * execute() block their thread, so those paths must run off the main thread.
 */
package com.cysalin.network

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.cysalin.BuildConfig
import com.cysalin.manager.SharingManager
import com.cysalin.model.AddCardBody
import com.cysalin.model.CreateSaleBody
import com.cysalin.model.ErrorResponse
import com.cysalin.model.GetCardsResponse
import com.cysalin.model.PaymentCard
import com.cysalin.model.PaymentDetails
import com.cysalin.model.PaymentRequestItem
import com.cysalin.model.WpPaymentAccount
import com.cysalin.model.WpPaymentDetailsV2
import com.cysalin.model.WpPaymentV2
import com.cysalin.model.WpTransactionV2
import com.cysalin.model.body.TransactionReceiptBody
import com.cysalin.utils.ERROR_MESSAGE_INTERNAL_ERROR
import com.cysalin.utils.StringConverterFactory
import com.cysalin.utils.isDateStringLessThanXDaysAgo
import com.cysalin.utils.resetDefaultCard
import com.cysalin.utils.stringToBase64
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.pubnub.api.PNConfiguration
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Callback
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitFactory {

    /** The system property cysalin.server (http://host:port), when set, replaces every server host. */
    fun serverUrl(default: String): String = System.getProperty("cysalin.server") ?: default

    /** Points PubNub at the same host as serverUrl when cysalin.server is set. */
    fun pointAtServer(configuration: PNConfiguration) {
        System.getProperty("cysalin.server")?.let {
            configuration.origin = it.substringAfter("://")
            configuration.isSecure = it.startsWith("https")
        }
    }

    /**
     * A new client is built on every call. So the token check below sees the token as it is at
     * that moment, and a service built while the token is null or empty never gets the
     * interceptor.
     */
    fun makeV2Service(): V2Api {

        // A version name containing "uat" in any case, such as "x-UAT", picks the QA host, and
        // every other name picks the production host. serverUrl may then replace either one.
        val baseUrl = if (BuildConfig.VERSION_NAME.contains("uat", ignoreCase = true)) {
            V2_BASE_URL_QA
        } else {
            V2_BASE_URL
        }

        val okHttpClient = makeOkHttpClient()

        // The interceptor is attached only when the token is non-null and non-empty at build time.
        // However, it reads SharingManager.unencryptedAuthToken again on each request, so a later
        // token change is picked up by an existing service.
        SharingManager.unencryptedAuthToken?.let {

            if (it.isEmpty().not()) {
                okHttpClient.addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                        val originalRequest = chain.request()

                        val originalHttpUrl = originalRequest.url

                        // Adds request_key as a query parameter to every V2 request, including
                        // requests whose body already carries a requestKey.
                        val url = originalHttpUrl.newBuilder()
                            .addQueryParameter("request_key", SharingManager.unencryptedAuthToken)
                            .build()

                        val requestBuilder = originalRequest.newBuilder()
                            .url(url)

                        val request = requestBuilder.build()
                        return chain.proceed(request)
                    }
                })
            }

        }

        // Retrofit asks converters in the order they were added, so StringConverterFactory gets
        // the first chance at each type and Gson handles the rest. The RxJava2 adapter lets V2Api
        // methods return Rx types as well as Call.
        return Retrofit.Builder()
            .baseUrl(serverUrl(baseUrl))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClient.build())
            .addConverterFactory(StringConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(V2Api::class.java)
    }

    /**
     * Built the same way as makeV2Service, with the UAT host chosen by the same version-name test.
     * The difference is that the token travels as an X-Auth-Token header instead of a query
     * parameter.
     */
    fun makeV3Service(): V3Api {

        val baseUrl = if (BuildConfig.VERSION_NAME.contains("uat", ignoreCase = true)) {
            V3_BASE_URL_UAT
        } else {
            V3_BASE_URL
        }

        val okHttpClient = makeOkHttpClient()

        SharingManager.unencryptedAuthToken?.let {
            if (it.isEmpty().not()) {
                okHttpClient.addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                        val original = chain.request()

                        val request = original.newBuilder()
                            .header("X-Auth-Token", SharingManager.unencryptedAuthToken ?: "")
                            .method(original.method, original.body)
                            .build()

                        return chain.proceed(request)
                    }
                })
            }
        }

        return Retrofit.Builder()
            .baseUrl(serverUrl(baseUrl))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClient.build())
            .addConverterFactory(StringConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(V3Api::class.java)
    }

    /**
     * Results reach the caller only through listener. The non-Wp branch calls execute() on the
     * calling thread, so the method must then be called off the main thread.
     */
    fun addPaymentCard(
        cardNumber: String,
        expDate: String,
        address: String,
        city: String,
        state: String,
        zipCode: String,
        name: String,
        cell: String,
        cvv: String,
        listener: CallbackListener,
    ) {

        // Provider names are compared after lowercasing, so any letter case of the provider string
        // selects the same branch.
        when (SharingManager.paymentProvider.lowercase()) {
            "worldpay" -> {

                val cardInfo = WpPaymentAccount(
                    SharingManager.guarantorId,
                    SharingManager.patientId,
                    SharingManager.practiceId,
                    SharingManager.custId,
                ).apply {
                    this.cardNumber = cardNumber
                    // expDate must look like "MM/YY": splitting on "/" gives [month, year], and
                    // dropLastWhile removes trailing empty parts. So "MM/" leaves one part, and
                    // index 1 throws; that happens outside any try and propagates to the caller
                    // before any request is sent.
                    expirationMonth = expDate.split("/").dropLastWhile { it.isEmpty() }[0]
                    expirationYear = expDate.split("/").dropLastWhile { it.isEmpty() }[1]
                    billingAddress1 = address
                    billingAddress2 = ""
                    billingCity = city
                    billingState = state
                    billingZipcode = zipCode
                    billingName = name
                    billingPhone = cell
                    this.cvv = cvv

                    requestKey = SharingManager.unencryptedAuthToken
                }

                // enqueue runs the request on OkHttp's threads, and on Android Retrofit delivers
                // onResponse and onFailure on the main thread.
                makeV2Service().createWpPaymentAccountV2(cardInfo).enqueue(object : Callback<JsonElement> {

                    override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                        val data = response.body()

                        if (data != null) {

                            // An array reply is read as [ { items: [card, ...] } ]. Each card gets
                            // its own success call, so the listener may be called several times,
                            // or not at all when items is empty.
                            if (data.isJsonObject.not()) {
                                try {
                                    val items = data.asJsonArray[0]
                                        .asJsonObject["items"]
                                        .asJsonArray

                                    val size = items.size()
                                    // Called only after the items array was found. A reply that
                                    // fails before this point leaves it uncalled and goes to the
                                    // error path.
                                    resetDefaultCard()

                                    for (i in 0 until size) {
                                        val card = Gson().fromJson(
                                            items[i].asJsonObject.toString(),
                                            WpPaymentAccount::class.java
                                        )

                                        // A card without paymentAccountID is still passed to
                                        // success but is not added to paymentCardMap.
                                        card.paymentAccountID?.let {
                                            SharingManager.paymentCardMap[it] = card
                                        }

                                        listener.success(card)
                                    }
                                } catch (e: Exception) {
                                    // If a later card fails to parse, the error arrives after
                                    // success calls have already been made for the earlier cards.
                                    listener.error(e.message ?: ERROR_MESSAGE_INTERNAL_ERROR)
                                }

                                // The return keeps the single-object handling below from also
                                // running on an array reply.
                                return
                            }

                            // A single-object reply is treated as exactly one card.
                            val card = Gson().fromJson(data.asJsonObject, WpPaymentAccount::class.java)

                            resetDefaultCard()

                            card.paymentAccountID?.let {
                                SharingManager.paymentCardMap[it] = card
                            }

                            listener.success(card)

                        } else {
                            // A null body is read as an error; if the error body itself can't be
                            // parsed, the listener gets the generic error.
                            try {
                                val errResponse = Gson().fromJson(response.errorBody()?.string(), ErrorResponse::class.java)
                                listener.error(errResponse.longMessage)
                            } catch (e: Exception) {
                                Log.e(RetrofitFactory::class.java.simpleName, "getPaymentCards: ${e.message}")
                                listener.error(ERROR_MESSAGE_INTERNAL_ERROR)
                            }
                        }
                    }

                    // onFailure covers network failures and bodies Gson could not convert. In both
                    // cases no card is stored.
                    override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                        listener.error(t.message ?: ERROR_MESSAGE_INTERNAL_ERROR)
                    }
                })

            }
            else -> {

                // The try also covers building the request. So a malformed expDate here ends in
                // the generic unexpected-error message instead of an exception.
                try {
                    val authToken = SharingManager.unencryptedAuthToken ?: ""
                    val patientId = SharingManager.patientId ?: ""
                    val guarantorId = SharingManager.guarantorId ?: ""
                    val practiceId = SharingManager.practiceId ?: ""
                    val custId = SharingManager.custId ?: ""

                    val card = AddCardBody(
                        authToken,
                        patientId,
                        guarantorId,
                        practiceId,
                        custId,
                        name,
                        zipCode,
                        "false",
                        cardNumber,
                        expDate.split("/").dropLastWhile { it.isEmpty() }.toTypedArray()[0],
                        expDate.split("/").dropLastWhile { it.isEmpty() }.toTypedArray()[1],
                        address,
                        "",
                        city,
                        state,
                        cell,
                        SharingManager.getSikkaUser()?.email ?: "",
                    )

                    // execute() blocks until a reply arrives or a timeout fires; each connect,
                    // read and write phase gets 120 seconds from makeOkHttpClient.
                    val response = makeV2Service().addPaymentCard(card).execute()
                    if (!response.isSuccessful) {
                        // With a null error body, fromJson returns null and reading longMessage
                        // throws. The generic Exception catch then sends the unexpected-error
                        // message.
                        val errResponse = Gson().fromJson(response.errorBody()?.string(), ErrorResponse::class.java)
                        listener.error(errResponse.longMessage)
                        return
                    }

                    // Each of these returns ends the method without any listener call. So a 2xx
                    // reply with a missing body, element or item produces no result for the
                    // caller.
                    val responseBody = response.body() ?: return
                    val addCardResponse = responseBody[0] ?: return
                    val items = addCardResponse.items ?: return
                    val addCardItem = items[0] ?: return

                    resetDefaultCard()

                    val paymentCard = PaymentCard(card, addCardItem)
                    // A card without billingId is stored under the empty key, replacing any card
                    // already kept there.
                    SharingManager.paymentCardMap[addCardItem.billingId ?: ""] = paymentCard
                    listener.success(paymentCard)
                } catch (e: IOException) {
                    // IOException covers network and timeout failures, and its message may be
                    // null.
                    listener.error(e.message)
                } catch (e: Exception) {
                    listener.error("An unexpected error occurred. Please try again later.")
                }

            }
        }

    }

    /**
     * listener is optional. Without it, the cards are still written to
     * SharingManager.paymentCardMap and failures are only logged.
     */
    fun getPaymentCards(listener: CallbackListener? = null) {
        when (SharingManager.paymentProvider.lowercase()) {
            "worldpay" -> {
                // PaymentAccountReferenceNumber is four values joined by "|" in the order shown.
                // Its last part comes from selectedPractice's custId, not from
                // SharingManager.custId.
                val requestBody = mapOf(
                    "request_key" to SharingManager.unencryptedAuthToken,
                    "PaymentAccountReferenceNumber" to SharingManager.guarantorId +
                            "|" +
                            SharingManager.guarantorId +
                            "|" +
                            SharingManager.practiceId +
                            "|" +
                            SharingManager.selectedPractice?.custId
                )

                V2Api.create().getWpPaymentAccountsV2(requestBody).enqueue(object : Callback<JsonElement> {

                    override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {

                        // body() is null for a non-2xx reply. In that case the callback ends with
                        // no listener call and paymentCardMap left untouched.
                        response.body()?.let { data ->

                            val tempPaymentCards = HashMap<String, Any>()

                            // Accepts the same two reply shapes as addPaymentCard: a single card
                            // object, or an array whose first element holds an items array.
                            if (data.isJsonObject) {
                                val card = Gson().fromJson(data.asJsonObject, WpPaymentAccount::class.java)
                                card.paymentAccountID?.let {
                                    tempPaymentCards[it] = card
                                }
                            } else {
                                try {
                                    val items = data.asJsonArray[0].asJsonObject["items"]
                                        .asJsonArray

                                    val size = items.size()

                                    for (i in 0 until size) {
                                        val card = Gson().fromJson(
                                            items[i].asJsonObject.toString(),
                                            WpPaymentAccount::class.java
                                        )
                                        card.paymentAccountID?.let {
                                            tempPaymentCards[it] = card
                                        }
                                    }
                                } catch (e: Exception) {
                                    // A parse failure is only logged. The map is still replaced
                                    // with the cards read so far, which may be none, and success
                                    // is reported.
                                    Log.e(RetrofitFactory::class.java.simpleName, "getPaymentCard: ${e.message}")
                                }

                            }

                            // The whole map is swapped, not merged, so cards missing from the
                            // reply disappear. This branch uses a HashMap, so the cards have no
                            // defined order.
                            SharingManager.paymentCardMap = tempPaymentCards
                            listener?.success()
                        }
                    }

                    override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                        Log.e(RetrofitFactory::class.java.simpleName, "getPaymentCard: ${t.message}")
                        // t.message may be null, so the listener can receive a null error.
                        listener?.error(t.message)
                    }
                })

            }
            else -> {
                makeV2Service().getPaymentCards(
                    SharingManager.guarantorId,
                    SharingManager.guarantorId,
                    SharingManager.practiceId,
                    SharingManager.selectedPractice?.custId,
                ).enqueue(object : Callback<Array<GetCardsResponse?>?> {

                    override fun onResponse(
                        call: Call<Array<GetCardsResponse?>?>,
                        response: Response<Array<GetCardsResponse?>?>,
                    ) {
                        val data = response.body()
                        // An empty array from a 2xx reply also lands here. With no error body,
                        // fromJson yields null and longMessage throws, so the listener gets
                        // ERROR_MESSAGE_INTERNAL_ERROR.
                        if (data.isNullOrEmpty()) {
                            try {
                                val errResponse = Gson().fromJson(response.errorBody()?.string(), ErrorResponse::class.java)
                                Log.e(RetrofitFactory::class.java.simpleName, "getPaymentCards: ${errResponse.longMessage}")
                                listener?.error(errResponse.longMessage)
                            } catch (e: Exception) {
                                Log.e(RetrofitFactory::class.java.simpleName, "getPaymentCards: ${e.message}")
                                listener?.error(ERROR_MESSAGE_INTERNAL_ERROR)
                            }
                        } else {
                            // If body[0] or its items is null, no listener call is made and the
                            // map is left as it was.
                            response.body()?.let { body ->
                                body[0]?.let { getCardsResponse ->
                                    getCardsResponse.items?.let { items ->
                                        val paymentCards: MutableList<PaymentCard> = ArrayList()
                                        // Only cards whose isActive equals "true" in any letter
                                        // case are kept. A null isActive drops the card.
                                        for (card in items) {
                                            if (card != null) {
                                                card.isActive?.let {
                                                    if (it.equals("true", ignoreCase = true)) {
                                                        paymentCards.add(card)
                                                    }
                                                }
                                            }
                                        }
                                        // The LinkedHashMap keeps the order of the reply. Two
                                        // cards without billingId share the empty key, and the
                                        // later one wins.
                                        val copy = LinkedHashMap<String, Any>()
                                        for (card in paymentCards) {
                                            copy[card.billingId ?: ""] = card
                                        }
                                        SharingManager.paymentCardMap = copy
                                        listener?.success()
                                    }
                                }
                            }
                        }
                    }

                    override fun onFailure(call: Call<Array<GetCardsResponse?>?>, t: Throwable) {
                        Log.e(RetrofitFactory::class.java.simpleName, "getPaymentCards: ${t.message}")
                        listener?.error(t.message)
                    }
                })
            }
        }

    }

    fun getPaymentRequests() {

        // This call blocks, so callers have to be on a background thread, as the coroutines below
        // are. A network failure leaves the stored lists as they are.
        val response = try {
            makeV2Service().getPaymentRequests().execute()
        } catch (e: IOException) {
            Log.e(RetrofitFactory::class.java.simpleName, "getPaymentRequests: ${e.message}")
            return
        }

        // A non-2xx reply also leaves both lists and paymentRequestCount unchanged.
        if (response.isSuccessful) {

            val pendingPaymentRequests = java.util.ArrayList<PaymentRequestItem>()
            val historicalPaymentRequests = java.util.ArrayList<PaymentRequestItem>()

            // Only the first element's items are read. A null body, an empty array or null items
            // gives two empty lists, which then replace the stored ones.
            response.body()?.firstOrNull()?.items?.forEach {

                // A pending request is kept only when isDateStringLessThanXDaysAgo(7) accepts its
                // insertDatetime. Older pending requests, and any status other than completed or
                // declined, go into neither list.
                if (it.transactionStatus.equals("pending", true) && it.insertDatetime.isDateStringLessThanXDaysAgo(7)) {
                    pendingPaymentRequests.add(it)
                } else if (it.transactionStatus.equals("completed", true) || it.transactionStatus.equals("declined", true)) {
                    historicalPaymentRequests.add(it)
                }
            }

            // The count is the number of pending requests kept by the filter above; reversing
            // below does not change it.
            SharingManager.paymentRequestCount = pendingPaymentRequests.size
            // Both lists are stored in the reverse of the order the server sent.
            pendingPaymentRequests.reverse()
            historicalPaymentRequests.reverse()

            SharingManager.pendingPaymentRequests = pendingPaymentRequests
            SharingManager.historicalPaymentRequests = historicalPaymentRequests
        }
    }

    /**
     * In the Wp branch, payment must be a WpPaymentAccount; otherwise it is expected to be a
     * PaymentCard. The non-Wp branch blocks on execute(), so it needs a background thread.
     */
    fun makePayment(
        paymentRequest: PaymentRequestItem,
        payment: Any,
        listener: CallbackListener,
    ) {

        // Only the Wp branch uses this lookup, and only to fill providerFullName when a provider
        // is found.
        val provider = SharingManager.getProviderById(paymentRequest.providerId)

        when (SharingManager.paymentProvider.lowercase()) {
            "worldpay" -> {

                // The cast throws ClassCastException for any other type, before any request is
                // sent. After it, payment is smart-cast to WpPaymentAccount for the rest of the
                // branch.
                payment as WpPaymentAccount
                val paymentDetail = WpPaymentV2(
                    SharingManager.guarantorId,
                    SharingManager.patientId,
                    SharingManager.practiceId,
                    paymentRequest.providerId ?: "",
                    payment.paymentAccountID,
                    paymentRequest.transactionAmount,
                    "Mobile payment",
                    SharingManager.custId,
                )

                provider?.let {
                    paymentDetail.providerFullName = it.getFullName()
                }

                // The token travels in the body as requestKey. When it is non-empty,
                // makeV2Service's interceptor also sends it as the request_key query parameter.
                paymentDetail.requestKey = SharingManager.unencryptedAuthToken

                makeV2Service().createWpPaymentV2(paymentDetail).enqueue(object : Callback<JsonElement> {

                    override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {

                        var paymentDetailResponse: WpTransactionV2? = null

                        // A 2xx body is either one transaction object or [ { items: [transaction,
                        // ...] } ], and only the first item is used. An empty items array leaves
                        // paymentDetailResponse null, and the flow continues with an empty
                        // transactionId.
                        response.body()?.let { data ->
                            if (data.isJsonObject) {
                                paymentDetailResponse = Gson().fromJson(data.asJsonObject, WpTransactionV2::class.java)
                            } else {
                                try {
                                    val items = data.asJsonArray[0].asJsonObject["items"]
                                        .asJsonArray

                                    if (items.size() > 0) {
                                        paymentDetailResponse = Gson().fromJson(
                                            items[0].asJsonObject.toString(),
                                            WpTransactionV2::class.java
                                        )
                                    }
                                } catch (e: Exception) {
                                    Log.e(RetrofitFactory::class.java.simpleName, "callCreateWpPaymentRequestV2: ${e.message}")
                                    // No update or success follows an unreadable payment response.
                                    listener.error(null)
                                    return
                                }
                            }
                        } ?: run {
                            // Falls back to ERROR_MESSAGE_INTERNAL_ERROR when the error body is
                            // absent, unreadable or has no longMessage. After the error is
                            // reported, the flow stops.
                            val longMessage = try {
                                val errResponse = Gson().fromJson(response.errorBody()?.string(), ErrorResponse::class.java)
                                Log.e(RetrofitFactory::class.java.simpleName, "callCreateWpPaymentRequestV2: ${errResponse.longMessage}")
                                errResponse.longMessage ?: ERROR_MESSAGE_INTERNAL_ERROR
                            } catch (e: Exception) {
                                Log.e(RetrofitFactory::class.java.simpleName, "callCreateWpPaymentRequestV2: ${e.message}")
                                ERROR_MESSAGE_INTERNAL_ERROR
                            }
                            listener.error(longMessage)
                            return
                        }

                        // A fresh IO scope that is not tied to any lifecycle, so the work
                        // continues even if the caller goes away. Listener calls from here on
                        // arrive on an IO thread, not the main thread.
                        CoroutineScope(Dispatchers.IO).launch {

                            // Copies the captured var into a val, so the coroutine reads it once.
                            val postedPayment = paymentDetailResponse

                            // A network failure of the update is reported as an error, and ends here.
                            val postPaymentResponse = try {
                                // takeLast(4) sends the last four characters of
                                // truncatedCardNumber. A value shorter than four characters is
                                // sent whole.
                                updatePaymentRequestResponse(
                                    postedPayment?.transactionId ?: "",
                                    payment.billingZipcode ?: "",
                                    payment.truncatedCardNumber?.takeLast(4) ?: "",
                                    payment.cardType ?: "",
                                    paymentRequest,
                                )
                            } catch (e: IOException) {
                                listener.error(e.message)
                                return@launch
                            }

                            // A failed update reports an error in place of success; the refresh
                            // and receipt steps still run afterwards.
                            if (postPaymentResponse.isSuccessful.not()) {
                                listener.error(postPaymentResponse.errorBody()?.string())
                            } else {
                                // getPaymentRequests below replaces the pending list whenever its
                                // request succeeds. So this removal only stands when that refresh
                                // fails or returns non-2xx.
                                SharingManager.pendingPaymentRequests.remove(paymentRequest)
                            }

                            // get latest payment requests
                            withContext(Dispatchers.IO) {
                                getPaymentRequests()
                            }

                            // notify success of payment update response
                            if (postPaymentResponse.isSuccessful) withContext(Dispatchers.IO) {
                                listener.success()
                            }

                            withContext(Dispatchers.IO) {

                                // Runs even after a failed update, so the write-back and the
                                // receipt are still sent.
                                payment.let { card ->
                                    // write back the payment and send the transaction receipt
                                    onPaymentSuccess(
                                        card,
                                        postedPayment?.approvedAmount,
                                        postedPayment?.transactionId,
                                        paymentRequest.providerId,
                                        paymentDetail.providerFullName,
                                        stringToBase64(postedPayment?.toJson().toString()),
                                        listener
                                    )
                                }
                            }

                        }

                    }

                    override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                        // Network and conversion failures both end here, and no update, refresh or
                        // receipt follows.
                        Log.e(RetrofitFactory::class.java.simpleName, "callCreateWpPaymentRequestV2: ${t.message}")
                        listener.error(t.message)
                    }
                })

            }
            else -> {

                // as? yields null for any other type. Every card field below then falls back to an
                // empty string or null instead of throwing.
                val card = payment as? PaymentCard

                try {
                    val authToken = SharingManager.unencryptedAuthToken ?: ""
                    val patientId = SharingManager.patientId ?: ""
                    val guarantorId = SharingManager.guarantorId ?: ""
                    val practiceId = SharingManager.practiceId ?: ""
                    val custId = SharingManager.custId ?: ""
                    val providerId = paymentRequest.providerId ?: ""
                    val cardName = card?.name ?: ""
                    val cardZipCode = card?.zipcode ?: ""
                    val amount = paymentRequest.transactionAmount ?: ""
                    val billingId = card?.billingId ?: ""
                    val fromEmail = paymentRequest.fromEmail ?: ""

                    val paymentData = CreateSaleBody(
                        authToken,
                        "billing_id",
                        patientId,
                        guarantorId,
                        practiceId,
                        custId,
                        providerId,
                        cardName,
                        cardZipCode,
                        amount,
                        billingId,
                        fromEmail,
                    )

                    // Blocks the calling thread. A 2xx reply hands over to onMakePaymentSuccess,
                    // which does the remaining steps in an IO coroutine.
                    val response = makeV2Service().makePayment(paymentData).execute()
                    if (response.isSuccessful) {
                        // Takes the first item of the first element. Any missing level gives a
                        // null transactionId, which is sent as an empty string in the update.
                        val transactionId = response.body()?.firstOrNull()?.items?.firstOrNull()?.transactionId
                        onMakePaymentSuccess(
                            transactionId,
                            card?.cardNumberMasked?.takeLast(4),
                            card?.cardLogo,
                            card?.address1,
                            card?.city,
                            card?.state,
                            card?.zipcode,
                            card?.email,
                            card?.name,
                            card?.phone,
                            paymentRequest,
                            listener,
                        )
                        return
                    } else {
                        // As in addPaymentCard, a missing error body makes longMessage throw, and
                        // the generic-exception message is sent instead.
                        val errResponse = Gson().fromJson(response.errorBody()?.string(), ErrorResponse::class.java)
                        listener.error(errResponse.longMessage)
                        return
                    }
                } catch (e: IOException) {
                    listener.error(e.message)
                } catch (e: Exception) {
                    listener.error("An unexpected error occurred while attempting to make your payment. Please try again later.")
                }
            }
        }
    }

    /**
     * Does for the non-Wp provider what the Wp branch does inline: update the request, refresh the
     * lists, report success, then post PaymentDetails and a receipt. Here cardNumber is already
     * the last four characters.
     */
    fun onMakePaymentSuccess(
        transactionId: String?,
        cardNumber: String?,
        cardLogo: String?,
        address1: String?,
        city: String?,
        state: String?,
        zipcode: String?,
        email: String?,
        name: String?,
        phone: String?,
        paymentRequest: PaymentRequestItem,
        listener: CallbackListener,
    ) {

        val paymentDetails = PaymentDetails(
            SharingManager.guarantorId,
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()),
            paymentRequest.transactionAmount,
            "",
            "",
            SharingManager.patientId ?: "",
            SharingManager.practiceId ?: "",
            paymentRequest.providerId,
            "true",
            "",
            "true",
            paymentRequest.providerName,
            SharingManager.getSikkaUser()?.fullName ?: "",
            transactionId,
        ).apply {
            this.requestKey = SharingManager.unencryptedAuthToken
        }

        // Runs the same steps in the same order as the Wp flow, but directly in the launched
        // coroutine without withContext. Listener calls therefore arrive on an IO thread.
        CoroutineScope(Dispatchers.IO).launch {

            // A network failure of the update is reported as an error, and ends here.
            val postPaymentResponse = try {
                updatePaymentRequestResponse(
                    transactionId ?: "",
                    zipcode ?: "",
                    cardNumber ?: "",
                    cardLogo ?: "",
                    paymentRequest,
                )
            } catch (e: IOException) {
                listener.error(e.message)
                return@launch
            }

            // A failed update reports an error in place of success.
            if (postPaymentResponse.isSuccessful.not()) {
                listener.error(postPaymentResponse.errorBody()?.string())
            } else {
                SharingManager.pendingPaymentRequests.remove(paymentRequest)
            }

            // Runs even after a failed update, so the stored lists are reloaded whichever way the
            // update went.
            getPaymentRequests()

            // notify success of payment update response
            if (postPaymentResponse.isSuccessful) listener.success()

            // The write-back and the receipt come after the outcome was reported, so a network
            // failure of either is only logged.
            try {
                // write to sikka
                makeV2Service().postPaymentDetails(paymentDetails).execute()

                // send transaction receipt
                val requestBody = TransactionReceiptBody(
                    SharingManager.unencryptedAuthToken ?: "",
                    SharingManager.patientId ?: "",
                    SharingManager.selectedPractice,
                    paymentRequest.transactionAmount,
                    transactionId ?: "",
                    cardNumber,
                    cardLogo,
                    address1,
                    city,
                    state,
                    zipcode,
                    email,
                    name,
                    phone,
                )
                // The receipt result is ignored.
                makeV2Service().sendTransactionReceipt(requestBody).execute()
            } catch (e: IOException) {
                // The write-back and the receipt share one try, so an IOException from the
                // write-back skips the receipt. Non-2xx replies from either call pass silently,
                // and other exception types are not caught here.
                Log.e(RetrofitFactory::class.java.simpleName, "onMakePaymentSuccess: ${e.message}")
            }
        }
    }

    // retried up to three times until the update succeeds
    internal fun updatePaymentRequestResponse(
        transactionId: String,
        zipcode: String,
        cardNumberMasked: String,
        cardLogo: String,
        paymentRequest: PaymentRequestItem,
    ): Response<JsonElement> {

        // Marks the request completed and attaches the card details. The same JsonObject is reused
        // for every attempt below.
        val jsonObject = JsonObject().apply {
            addProperty("request_key", SharingManager.unencryptedAuthToken)
            addProperty("transaction_status", "completed")
            addProperty("transaction_id", transactionId)
            addProperty("zipcode", zipcode)
            addProperty("card_number_masked", cardNumberMasked)
            addProperty("card_type", cardLogo)
        }

        // Makes at most three attempts in total, each later one only after a non-2xx reply and
        // with no delay between them. An IOException from any attempt propagates to the caller,
        // and the last response is returned even when unsuccessful.
        var response = makeV2Service().updatePaymentRequest(paymentRequest.id ?: "", jsonObject).execute()
        if (response.isSuccessful.not()) {
            response = makeV2Service().updatePaymentRequest(paymentRequest.id ?: "", jsonObject).execute()
        }
        if (response.isSuccessful.not()) {
            response = makeV2Service().updatePaymentRequest(paymentRequest.id ?: "", jsonObject).execute()
        }
        return response
    }

    /**
     * Returns the builder rather than a client, so each make*Service can add its interceptor
     * before build(). Connect, read and write each allow 120 seconds.
     */
    private fun makeOkHttpClient(): OkHttpClient.Builder {
        return OkHttpClient.Builder()
            .connectTimeout(120L, TimeUnit.SECONDS)
            .readTimeout(120L, TimeUnit.SECONDS)
            .writeTimeout(120L, TimeUnit.SECONDS)
    }

    /**
     * Starts the write-back and the receipt as two independent coroutines, each with its own Job.
     * They run concurrently, neither waits for the other, and a failure in one does not cancel the
     * other. Results are only logged, and listener is never called.
     */
    internal fun onPaymentSuccess(
        wpPaymentAccount: WpPaymentAccount,
        amount: String?,
        transactionId: String?,
        providerId: String?,
        providerFullName: String?,
        data: String,
        listener: CallbackListener,
    ) {

        // Dated today in yyyy-MM-dd with Locale.US, the same way as onMakePaymentSuccess; the
        // description text is fixed.
        val details = WpPaymentDetailsV2(
            SharingManager.guarantorId,
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()),
            amount,
            "",
            "",
            "Payment from Collections",
            SharingManager.patientId,
            SharingManager.practiceId,
            providerId,
            "true",
            "",
            "true",
            providerFullName,
            SharingManager.getSikkaUser()?.fullName,
            transactionId,
        ).apply {
            requestKey = SharingManager.unencryptedAuthToken
        }

        CoroutineScope(Dispatchers.IO + Job()).launch {
            try {
                // Only an IOException is caught. A non-2xx reply is logged as false and is not
                // retried.
                val response = V2Api.create().createWpPaymentDetailsV2(details).execute()
                Log.d("onPaymentSuccess: ", "Writeback: ${response.isSuccessful}")
            } catch (e: IOException) {
                Log.e("onPaymentSuccess: ", "Writeback: ${e.message}")
            }
        }

        CoroutineScope(Dispatchers.IO + Job()).launch {
            try {
                // The card's last four characters come from cardNumber, while the address, zip
                // code and phone come from SharingManager rather than from the payment account.
                val response = V2Api.create().sendTransactionReceipt(
                    TransactionReceiptBody(
                        SharingManager.unencryptedAuthToken,
                        SharingManager.patientId,
                        SharingManager.selectedPractice,
                        amount,
                        transactionId,
                        wpPaymentAccount.cardNumber?.takeLast(4),
                        wpPaymentAccount.cardType,
                        SharingManager.getAddress(),
                        SharingManager.getCity(),
                        SharingManager.getState(),
                        SharingManager.getZipcode(),
                        SharingManager.getSikkaUser()?.email,
                        wpPaymentAccount.billingName,
                        SharingManager.getPhone(),
                    )
                ).execute()
                Log.d("onPaymentSuccess: ", "Send email receipt: ${response.isSuccessful}")
            } catch (e: IOException) {
                Log.e("onPaymentSuccess: ", "Send email receipt: ${e.message}")
            }
        }
    }

    /**
     * V2 hosts. makeV2Service picks the QA one when the version name contains "uat", and serverUrl
     * can replace either.
     */
    private const val V2_BASE_URL_QA = "https://qaapi.sikkasoft.com"
    private const val V2_BASE_URL = "https://api.sikkasoft.com"

    /**
     * V3 hosts. makeV3Service picks the UAT one by the same version-name test, and serverUrl can
     * replace either.
     */
    private const val V3_BASE_URL = "https://secure-api3.sikkasoftware.com"
    private const val V3_BASE_URL_UAT = "https://uat-secure-api3.sikkasoftware.com"
}
