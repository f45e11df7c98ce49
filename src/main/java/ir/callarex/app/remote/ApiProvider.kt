/*
 * Lazily builds one shared OkHttp client and Retrofit instance on first use, and hands out the
 * service interfaces created from them. Both interfaces therefore share one connection pool, the
 * same timeouts and the same Gson converter.
 */
package ir.callarex.app.remote

import ir.callarex.app.midgard.MidgardApi
import ir.callarex.app.network.KetabestanDns
import ir.callarex.app.network.TrafficStatsSocketFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiProvider {
    private val httpClient: OkHttpClient by lazy {
        // The 45 s call timeout limits the whole call, retries included, so it can end a call
        // before a 35 s read limit runs out.
        OkHttpClient.Builder()
            .dns(KetabestanDns)
            .socketFactory(TrafficStatsSocketFactory())
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl("https://app-backend.example/api/")
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Each service proxy is created once, on first access, and reused afterwards.
     */
    val deviceApi: DeviceApi by lazy { retrofit.create(DeviceApi::class.java) }

    val midgardApi: MidgardApi by lazy { retrofit.create(MidgardApi::class.java) }
}
