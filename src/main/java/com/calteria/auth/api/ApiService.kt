/*
 * Declares the Retrofit contract for the SDK's HTTP calls and builds the client that sends them.
 * Token calls post form fields to a token URL the caller supplies, and each returns a Token.
 * Data-point, quest, payment, profile and game-item calls take a full URL plus an Authorization
 * value. Registration, access-key authentication and the white-label list use paths relative to
 * the base URL read from resources. create builds an OkHttp client with the error interceptor and
 * a version-header interceptor, plus a JSON converter for request bodies and responses.
 */
package com.calteria.auth.api

import android.content.Context
import com.calteria.auth.R
import com.calteria.auth.model.BaseStatusResp
import com.calteria.auth.model.DataPointModel
import com.calteria.auth.model.GameItemsResp
import com.calteria.auth.model.JwtTokenResp
import com.calteria.auth.model.PaymentInfo
import com.calteria.auth.model.QuestData
import com.calteria.auth.model.RegisterUserResp
import com.calteria.auth.model.Token
import com.calteria.auth.model.UserResp
import com.calteria.auth.model.WhiteLabelsResp
import com.calteria.auth.util.Constants
import com.calteria.auth.util.InjectorUtil
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.ExperimentalSerializationApi
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Url

/**
 * Describes all the requests to API
 */
interface ApiService {

    /**
     * This is an authorization-code exchange with a code verifier. codeVerifier must be the
     * verifier used when the code was requested, and redirectUri must match that request.
     * grantType has a default, so callers normally omit it.
     */
    @FormUrlEncoded
    @POST
    suspend fun getToken(
            @Url tokenUrl: String,
            @Field("client_id") clientId: String,
            @Field("code") code: String,
            @Field("grant_type") grantType: String = "authorization_code",
            @Field("redirect_uri") redirectUri: String,
            @Field("code_verifier") codeVerifier: String
    ): Token

    /**
     * This is a password grant: login and password are sent as plain form fields in the POST body.
     */
    @FormUrlEncoded
    @POST
    suspend fun getTokenByPassword(
            @Url tokenUrl: String,
            @Field("client_id") clientId: String,
            @Field("grant_type") grantType: String = "password",
            @Field("login") login: String,
            @Field("password") password: String): Token

    @FormUrlEncoded
    @POST
    suspend fun refreshToken(
            @Url tokenUrl: String,
            @Field("client_id") clientId: String,
            @Field("grant_type") grantType: String = "refresh_token",
            @Field("refresh_token") refreshToken: String): Token

    /**
     * accessToken is sent as-is as the Authorization header value, so the caller must add any
     * scheme prefix. The same holds for every call that takes an Authorization header.
     */
    @PUT
    suspend fun addDataPoints(
            @Url dataPointsUrl: String,
            @Header("Authorization") accessToken: String,
            @Body dataPoints: DataPointModel
    ): BaseStatusResp

    @GET
    suspend fun getCurrentQuestData(
            @Url url: String,
            @Header("Authorization") accessToken: String
    ): QuestData

    @GET
    suspend fun getPaymentInfo(
            @Url url: String,
            @Header("Authorization") accessToken: String
    ): PaymentInfo

    @FormUrlEncoded
    @POST
    suspend fun proceedPayment(
            @Url paymentUrl: String,
            @Header("Authorization") accessToken: String,
            @Field("paymentId") paymentId: String,
            @Field("amount") amount: Int?
    ): BaseStatusResp

    @GET
    suspend fun getUser(
            @Url profileUrl: String,
            @Header("Authorization") accessToken: String
    ): UserResp

    /**
     * The relative path resolves against the base URL, which Retrofit requires to end with "/".
     * checkTermsOfUse is encoded as "true" or "false".
     */
    @FormUrlEncoded
    @POST("api/v1/register")
    suspend fun registerUser(
            @Field("client_id") clientId: String,
            @Field("client_secret") clientSecret: String,
            @Field("username") username: String,
            @Field("password") password: String,
            @Field("passwordConfirmation") passwordConfirmation: String,
            @Field("email") email: String,
            @Field("checkTermsOfUse") checkTermsOfUse: Boolean = false
    ): RegisterUserResp

    // Fetches an access token by an access key.
    @FormUrlEncoded
    @POST("api/v1/authenticate")
    suspend fun getJwtToken(@Field("access_key") accessKey: String): JwtTokenResp

    // Multi white label endpoint
    @GET("api/v1/whitelabels")
    suspend fun getWhitelabels(
            @Header("Authorization") jwtToken: String
    ): WhiteLabelsResp

    // Fetches game items.
    @GET
    suspend fun getGameItems(
            @Url url: String,
            @Header("Authorization") jwtToken: String
    ): GameItemsResp

    /* *************************************************************************
     *  Implement a static function to create an instance of the service
     * ************************************************************************/
    companion object {
        /**
         * This annotation requires callers to opt in to ExperimentalSerializationApi.
         */
        @ExperimentalSerializationApi
        @JvmStatic
        fun create(ctx: Context): ApiService {

            val clientBuilder = OkHttpClient.Builder()
            // Interceptors run in the order they are added, so this one wraps the header
            // interceptor below. Requests it forwards still get X-SDK-VERSION, and it sees the
            // final response.
            clientBuilder.addInterceptor(ErrorInterceptor())

            // Adds "X-SDK-VERSION" header to the request (SDK version header value)
            clientBuilder.addInterceptor(Interceptor { chain ->
                val modifiedRequest = chain.request().newBuilder()
                        .addHeader("X-SDK-VERSION", Constants.X_SDK_VERSION)
                        .build()
                return@Interceptor chain.proceed(modifiedRequest)
            })

            // The converter uses this as the content type of encoded bodies such as
            // DataPointModel.
            val contentType = "application/json".toMediaType()

            val retrofit = Retrofit.Builder()
                    .baseUrl(ctx.getString(R.string.com_calteria_sdk_base_url))
                    .addConverterFactory(InjectorUtil.myJson.asConverterFactory(contentType))
                    .client(clientBuilder.build())
                    .build()

            // Each call to create builds a new OkHttpClient and Retrofit instance.
            return retrofit.create(ApiService::class.java)
        }
    }
}
