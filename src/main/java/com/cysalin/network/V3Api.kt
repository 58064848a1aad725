/*
 * Declares the v3 REST endpoints as a Retrofit interface, and create() builds the working client
 * for it. create() picks the host from the build's version name, sets 60-second read and connect
 * timeouts, and registers an RxJava2 call adapter and two body converters, so each method can
 * return either an Observable or a Call. Most calls that touch a user's data send the session
 * token in the X-Auth-Token header, while sign-in, sign-up, password and code requests and several
 * form and photo calls send none. Observable methods send their request when subscribed, and Call
 * methods when executed or enqueued.
 */
package com.cysalin.network

import com.google.gson.JsonObject
import com.cysalin.BuildConfig
import com.cysalin.model.AddPhotoResponse
import com.cysalin.model.ConnectionsResponse
import com.cysalin.model.DefaultV3Response
import com.cysalin.model.GetV3CardsResponse
import com.cysalin.model.ResetPasswordResponse
import com.cysalin.model.SendEmailBody
import com.cysalin.model.SignInResponse
import com.cysalin.model.UpdateConnectionsResponse
import com.cysalin.model.UpdateIntakeFormBody
import com.cysalin.model.UpdateIntakeFormResponse
import com.cysalin.model.UpdateIntakeFormsBody
import com.cysalin.model.UpdateIntakeFormsResponse
import com.cysalin.model.WpPaymentReceiptCard
import com.cysalin.model.body.BirthdateSignUpBody
import com.cysalin.model.body.CreateSikkaMessageBody
import com.cysalin.model.body.CreateSikkaMessageWithIdsBody
import com.cysalin.model.body.PostConsultationStatusBody
import com.cysalin.model.body.SendConsentEmailBody
import com.cysalin.model.body.SignInBody
import com.cysalin.utils.StringConverterFactory
import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import java.util.concurrent.TimeUnit

interface V3Api {
    /**
     * Because the result is wrapped in Response, a non-2xx status arrives as a normal emission
     * with a null body and a filled errorBody, not as an error in the stream; the map's entries
     * become URL query parameters.
     */
    @GET("/api/v3/users/logout")
    fun logoutV3(@QueryMap logoutV3Map: Map<String, String>): Observable<Response<JsonObject>>

    /**
     * Both sign-in and sign-up parse into SignInResponse so callers can handle them alike; an HTTP
     * error status reaches the subscriber's onError as an HttpException.
     */
    @POST("/api/v3/users/signin")
    fun signIn(@Body signInBody: SignInBody): Observable<SignInResponse>

    @POST("/api/v3/users/patient_birthdate_signup")
    fun signUp(@Body signUpBody: BirthdateSignUpBody): Observable<SignInResponse>

    /**
     * Both createMessage overloads post to the same route, and Kotlin picks one by the body's type
     * at the call site; Gson serializes whichever body is passed.
     */
    @POST("/api/v3/messages")
    fun createMessage(
        @Header("X-Auth-Token") token: String?,
        @Body createSikkaMessageBody: CreateSikkaMessageBody
    ): Observable<Response<JsonObject>>

    @POST("/api/v3/messages")
    fun createMessage(
        @Header("X-Auth-Token") token: String?,
        @Body createSikkaMessageWithIdsBody: CreateSikkaMessageWithIdsBody
    ): Observable<Response<JsonObject>>

    @Multipart
    @POST("/api/v3/messages")
    fun createMediaMessage(@Header("X-Auth-Token") token: String?,
                               @QueryMap createImageMessageMap: Map<String, String?>,
                               @PartMap requestBodyMap: Map<String, @JvmSuppressWildcards RequestBody>): Observable<Response<JsonObject>>

    @GET("/api/v3/messages")
    fun getMessages(@Header("X-Auth-Token") token: String?,
                    @QueryMap messageV3Map: Map<String, String?>): Observable<Response<JsonObject>>

    @GET("/api/v3/cards")
    fun getCards(@Header("X-Auth-Token") token: String?,
                 @Query("account_id") accountId: String): Observable<GetV3CardsResponse>


    /**
     * A Call sends nothing until the caller runs execute() on a worker thread or enqueue() with a
     * callback.
     */
    @POST("/api/v3/cards")
    fun createPaymentReceipt(@Header("X-Auth-Token") token: String?,
                             @Body awsPaymentCard: WpPaymentReceiptCard): Call<JsonObject>

    @POST("/api/v3/send_email")
    fun sendEmail(@Body body: SendEmailBody):
            Call<DefaultV3Response>

    /**
     * Retrofit substitutes cardId into the path and URL-encodes it; card_type goes in the query
     * string.
     */
    @DELETE("/api/v3/cards/{card_id}")
    fun deleteCard(@Header("X-Auth-Token") token: String?,
                   @Path(value = "card_id") cardId: String?,
                   @Query("card_type") cardType: String): Observable<Response<JsonObject>>

    /**
     * Uses the same /cards/{...} route shape as deleteCard, but fills the segment with the account
     * id and adds a channel query parameter.
     */
    @DELETE("/api/v3/cards/{account_id}")
    fun deleteMessageCard(@Header("X-Auth-Token") token: String?,
                          @Path(value = "account_id") accountId: String,
                          @Query("card_type") cardType: String,
                          @Query("channel") channel: String): Observable<Response<JsonObject>>

    @GET("/api/v3/users/get_verification_code")
    fun verificationCode(@QueryMap verificationCodeMap: Map<String, String>):
            Observable<DefaultV3Response>

    // The password goes in a form body, not the URL, which servers and proxies log.
    @FormUrlEncoded
    @HTTP(method = "DELETE", path = "/api/v3/users/{account_id}", hasBody = true)
    fun deleteAccount(@Header("X-Auth-Token") token: String?,
                      @Path(value = "account_id") accountId: String,
                      @Query("un") username: String,
                      @Field("pw") password: String,
                      @Query("guarantor_id") guarantorId: String,
                      @Query("practice_id") practiceId: String): Observable<Response<JsonObject>>


    @GET("/api/v3/users/reset_password")
    fun resetPassword(@QueryMap resetPasswordMap: Map<String, String>): Observable<ResetPasswordResponse>


    //SOC related SEC-------------------------------------------------------------------------------
    @GET("/api/v3/connection")
    fun getConnection(@Header("X-Auth-Token") requestKey: String?,
                      @Query("account_id") accountId: String,
                      @Query(value = "connected_account_id") connectedAccountId: String): Call<ConnectionsResponse>

    @GET("/api/v3/connections")
    fun getConnections(@Header("X-Auth-Token") token: String?,
                       @Query("account_id") userId: String?): Call<ConnectionsResponse>

    @POST("/api/v3/consultation_status")
    fun postConsultationStatus(@Body body: PostConsultationStatusBody): Call<UpdateConnectionsResponse>

    @POST("/api/v3/send_consent_email")
    fun sendConsentEmail(@Body body: SendConsentEmailBody): Call<JsonObject>

    /**
     * updateIntakeForm and updateIntakeForms share one PUT route and differ only in the body they
     * send and the model the reply is parsed into.
     */
    @PUT("/api/v3/intake_forms/{id}")
    fun updateIntakeForm(
        @Path("id") id: String?,
        @Body body: UpdateIntakeFormBody
    ): Call<UpdateIntakeFormResponse>

    @PUT("/api/v3/intake_forms/{id}")
    fun updateIntakeForms(
        @Path("id") id: String?,
        @Body body: UpdateIntakeFormsBody
    ): Call<UpdateIntakeFormsResponse>

    @Multipart
    @POST("/api/v3/patients/photo")
    fun uploadPhoto(@QueryMap createPetMap: Map<String, String>,
                        @PartMap requestBodyMap: Map<String, @JvmSuppressWildcards RequestBody>): Call<AddPhotoResponse>

    @DELETE("/api/v3/patients/photo")
    fun deletePhoto(@Query("account_id") accountId: String,
                        @Query("patient_id") patientId: String): Call<JsonObject>

    companion object {
        private const val V3_BASE_URL_UAT = "https://uat-api3.vendor.example"
        private const val V3_BASE_URL = "https://api3.vendor.example"

        fun create(): V3Api {
            // The match ignores case, so a version name such as "2.1-UAT" selects the UAT host and
            // any name without "uat" selects the other host.
            val baseUrl = if(BuildConfig.VERSION_NAME.contains("uat", ignoreCase = true))
                V3_BASE_URL_UAT
            else V3_BASE_URL

            // Only read and connect timeouts are raised; the write timeout stays at OkHttp's
            // default.
            val okHttpClient = OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build()

            // Retrofit asks converters in the order they are added, so StringConverterFactory gets
            // the first chance at each type and Gson handles the rest. Gson must stay last because
            // it accepts every type.
            return Retrofit.Builder()
                .baseUrl(RetrofitFactory.serverUrl(baseUrl))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(StringConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build()
                .create(V3Api::class.java)
        }
    }
}
