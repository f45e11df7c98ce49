/*
 * Declares the POST endpoints that Retrofit turns into suspend calls. Each sends a form-encoded
 * body to a path relative to the base URL set in ApiProvider.
 */
package ir.callarex.app.remote

import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface DeviceApi {
    @FormUrlEncoded
    @POST("account_security.php")
    suspend fun account(
        @FieldMap fields: Map<String, @JvmSuppressWildcards String>
    ): AccountRes

    @FormUrlEncoded
    @POST("device_check.php")
    suspend fun check(
        @Field("phone") phone: String,
        @Field("device_id") deviceId: String,
        @Field("session_token") sessionToken: String
    ): CheckRes

    /**
     * Retrofit leaves null fields out of the form body, so bind works with only phone, device_id
     * and session_token.
     */
    @FormUrlEncoded
    @POST("device_bind.php")
    suspend fun bind(
        @Field("phone") phone: String,
        @Field("device_id") deviceId: String,
        @Field("device_name") deviceName: String? = null,
        @Field("os_version") osVersion: String? = null,
        @Field("app_version") appVersion: String? = null,
        @Field("session_token") sessionToken: String
    ): BaseRes

    @FormUrlEncoded
    @POST("device_unbind.php")
    suspend fun unbind(
        @Field("phone") phone: String,
        @Field("device_id") deviceId: String,
        @Field("session_token") sessionToken: String
    ): BaseRes

    /**
     * profile and profileAccess take the same arguments and share the ProfileRes reply; only the
     * path differs.
     */
    @FormUrlEncoded
    @POST("profile.php")
    suspend fun profile(
        @Field("phone") phone: String,
        @Field("device_id") deviceId: String,
        @Field("session_token") sessionToken: String
    ): ProfileRes

    @FormUrlEncoded
    @POST("profile_access.php")
    suspend fun profileAccess(
        @Field("phone") phone: String,
        @Field("device_id") deviceId: String,
        @Field("session_token") sessionToken: String
    ): ProfileRes
}
