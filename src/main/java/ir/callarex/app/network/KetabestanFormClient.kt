/*
 * Sends form-encoded POST requests asynchronously through one shared OkHttp client that resolves
 * hosts via KetabestanDns. post enqueues the call and returns it, OkHttp does the network work on
 * its own threads, and deliver passes each result to the caller on the Android main thread.
 */
package ir.callarex.app.network

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object KetabestanFormClient {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * callTimeout caps the whole call at 30 s, covering the slower DNS fallbacks as well as
     * connect, write and read.
     */
    private val client = OkHttpClient.Builder()
        .dns(KetabestanDns)
        .connectTimeout(12L, TimeUnit.SECONDS)
        .readTimeout(20L, TimeUnit.SECONDS)
        .writeTimeout(12L, TimeUnit.SECONDS)
        .callTimeout(30L, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    fun post(
        url: String,
        fields: Map<String, String>,
        callback: (Result<String>) -> Unit
    ): Call {
        val form = FormBody.Builder().apply {
            fields.forEach { (key, value) -> add(key, value) }
        }.build()

        val request = Request.Builder()
            .url(url)
            .post(form)
            .build()

        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                deliver(callback, Result.failure(error))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response once the body has been read into a string. A 2xx status
                // yields success with the body; anything else yields a failure whose message
                // carries the code and at most 300 body characters, e.g. "HTTP 500: ...".
                response.use { r ->
                    val body = r.body?.string().orEmpty()
                    when {
                        r.isSuccessful -> deliver(callback, Result.success(body))
                        else -> deliver(
                            callback,
                            Result.failure(IOException("HTTP ${r.code}: ${body.take(300)}"))
                        )
                    }
                }
            }
        })

        return call
    }

    /**
     * Posting through the main-looper handler means callbacks run on the main thread and never on
     * OkHttp worker threads.
     */
    private fun deliver(callback: (Result<String>) -> Unit, result: Result<String>) {
        mainHandler.post {
            callback(result)
        }
    }
}
