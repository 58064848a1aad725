package com.cysalin.network

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.cysalin.model.AddCardBody
import com.cysalin.model.AddCardResponse
import com.cysalin.model.CreateSaleBody
import com.cysalin.model.CreateSaleByCCBody
import com.cysalin.model.CreateSaleResponse
import com.cysalin.model.GetCardsResponse
import com.cysalin.model.PaymentDetails
import com.cysalin.model.PaymentRequest
import com.cysalin.model.TransactionReceiptResponse
import com.cysalin.model.UpdateDefaultCardBody
import com.cysalin.model.UpdateWpPaymentAccountBody
import com.cysalin.model.UpdateWpPaymentAccountResponse
import com.cysalin.model.WpPaymentAccount
import com.cysalin.model.WpPaymentDetailsV2
import com.cysalin.model.WpPaymentV2
import com.cysalin.model.body.DeactivateAccountBody
import com.cysalin.model.body.TransactionReceiptBody
import io.reactivex.Observable
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * The V2 REST API. The auth token travels as the request_key query parameter: the service from
 * RetrofitFactory.makeV2Service adds it to every URL, and the methods that take requestKey also
 * send it themselves. Lists come back as [{"offset", "limit", "total_count", "items": [...]}].
 * The "/wp/" paths are the Worldpay payment provider's, the others the other provider's.
 */
interface V2Api {

    /**
     * No requestKey parameter; the key reaches this call only as the query parameter the service
     * adds.
     */
    @POST("/v2/accounts/deactivate")
    fun deactivateAccount(@Body body: DeactivateAccountBody): Observable<Response<JsonElement>>

    /**
     * With Response as the item, an HTTP error status still arrives through onNext; only a failed
     * connection errors the Observable.
     */
    @GET("/v2/providers")
    fun getProvidersV2(@Query("request_key") requestKey: String?): Observable<Response<JsonElement>>

    /**
     * As with getProvidersV2, the caller has to check the status itself.
     */
    @GET("/v2/patients")
    fun getPatientsV2(@Query("request_key") requestKey: String?): Observable<Response<JsonElement>>

    // Answers with the guarantor's patient as a single object.
    @GET("/v2/vet_patients")
    fun getVetPatientsV2(
        @Query("request_key") requestKey: String?,
        @Query("guarantor_id") guarantorId: String?
    ): Observable<Response<JsonObject?>>

    /**
     * Parsed as a bare JSON array, not the offset/limit list wrapper.
     */
    @GET("/v2/payment_requests")
    fun getPaymentRequests(): Call<Array<PaymentRequest>>

    // The body carries the new transaction_status and, for a payment, the transaction details.
    @PUT("/v2/payment_requests/{id}")
    fun updatePaymentRequest(@Path("id") id: String, @Body body: JsonObject): Call<JsonElement>

    @POST("/v2/transaction_receipts")
    fun sendTransactionReceipt(@Body body: TransactionReceiptBody): Call<TransactionReceiptResponse>

    @POST("/v2/payment_details")
    fun postPaymentDetails(@Body body: PaymentDetails): Call<JsonElement>

    @POST("/v2/wp/payment_details")
    fun createWpPaymentDetailsV2(@Body body: WpPaymentDetailsV2): Call<JsonElement>

    @POST("/v2/wp/payment_accounts")
    fun createWpPaymentAccountV2(@Body body: WpPaymentAccount): Call<JsonElement>

    // Takes request_key and PaymentAccountReferenceNumber.
    @GET("/v2/wp/payment_accounts")
    fun getWpPaymentAccountsV2(@QueryMap params: Map<String, String?>): Call<JsonElement>

    /**
     * Answers with a JSON array whose entries may be null.
     */
    @POST("/v2/payment_cards")
    fun addPaymentCard(@Body body: AddCardBody): Call<Array<AddCardResponse?>>

    /**
     * Retrofit leaves a null argument out of the query, so any of the four filters may be omitted.
     */
    @GET("/v2/payment_cards")
    fun getPaymentCards(
        @Query("guarantor_id") guarantorId: String?,
        @Query("patient_id") patientId: String?,
        @Query("practice_id") practiceId: String?,
        @Query("cust_id") custId: String?
    ): Call<Array<GetCardsResponse?>?>

    // A sale on a saved Worldpay account.
    @POST("/v2/wp/payments")
    fun createWpPaymentV2(@Body body: WpPaymentV2): Call<JsonElement>

    // A sale on a saved card, by billing_id.
    @POST("/v2/sales")
    fun makePayment(@Body body: CreateSaleBody): Call<Array<CreateSaleResponse>>

    // A one-time sale on a card that is not saved.
    @POST("/v2/sales/card")
    fun makePaymentByCC(@Body body: CreateSaleByCCBody): Call<Array<CreateSaleResponse>>

    @PUT("/v2/payment_cards/default")
    fun updateDefaultPaymentCard(@Body body: UpdateDefaultCardBody): Call<JsonElement>

    @PUT("/v2/wp/payment_accounts/default")
    fun updateWpPaymentAccountDefault(@Body body: UpdateWpPaymentAccountBody): Call<UpdateWpPaymentAccountResponse>

    /**
     * Retrofit URL-encodes the id into the path, so a slash in it cannot reach another path.
     */
    @DELETE("/v2/payment_cards/{billing_id}")
    fun deletePaymentCard(@Path("billing_id") billingId: String): Call<JsonElement>

    @DELETE("/v2/wp/payment_accounts/{id}")
    fun deleteWpPaymentAccount(@Path("id") paymentAccountId: String): Call<JsonElement>

    companion object {
        fun create(): V2Api = RetrofitFactory.makeV2Service()
    }
}
