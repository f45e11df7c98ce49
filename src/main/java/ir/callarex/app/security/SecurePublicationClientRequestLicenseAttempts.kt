/*
 * Obtains a download license for an e-book or for one audiobook chapter. It first resolves the
 * book's canonical numeric id with a GET lookup, then posts a form signed by the device key, for
 * up to 30 attempts for audio or 3 otherwise. Each attempt makes a fresh timestamp and nonce, and
 * a successful reply must match the requested book, canonical id and chapter before it becomes a
 * LicenseResponse. Rejections the code treats as permanent throw NonRetryableLicenseException at
 * once, while transient failures wait and try again.
 */
package ir.callarex.app.security

import android.net.Uri
import android.util.Log
import ir.callarex.app.profile.DeviceManagerActivity
import ir.callarex.app.security.SecurePublicationClient.LicenseResponse
import ir.callarex.app.security.SecurePublicationClient.NonRetryableLicenseException
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.delay
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

internal suspend fun SecurePublicationClient.requestLicenseAttempts(
    bookId: String,
    isAudiobook: Boolean,
    phone: String,
    chapterNumber: Int,
    sessionToken: String
): LicenseResponse {
    // The Uri builder percent-encodes bookId as the book_id query value.
    val identityRequest = Request.Builder()
        .url(
            Uri.parse("https://app.example/api/book_identity.php").buildUpon()
                .appendQueryParameter("book_id", bookId).build().toString()
        )
        .get().build()
    // The lookup runs once and is not retried, and every failure in it is non-retryable; the
    // block's value is the canonical id used later to check the license reply.
    val canonicalBookId = httpClient.newCall(identityRequest).execute().use { response ->
        if (!response.isSuccessful) throw NonRetryableLicenseException("بررسی شناسه اثر ناموفق بود؛ دوباره تلاش کنید.")
        val document = JSONObject(response.body?.string().orEmpty())
        // The server must echo the exact reference that was sent, so a lookup for another book is
        // rejected.
        if (!document.optBoolean("success") || document.optString("reference") != bookId) {
            throw NonRetryableLicenseException("شناسه اثر با درخواست مطابقت ندارد.")
        }
        // A missing canonical_book_id reads as 0 through optLong, so absent, zero and negative ids
        // all fail here.
        document.optLong("canonical_book_id").takeIf { it > 0L }
            ?: throw NonRetryableLicenseException("شناسه قطعی اثر دریافت نشد.")
    }
    val maxAttempts = if (isAudiobook) 30 else 3
    var lastError: IOException? = null
    repeat(maxAttempts) { licenseAttempt ->
        val attempt = licenseAttempt + 1
        // Reset on each attempt and set only when the response handling decides a retry is normal;
        // it controls the warning log and the stop after attempt 3 in the IOException handler.
        var retryIsExpected = false
        val deviceId = DeviceManagerActivity.deviceId(appContext)
        // Unix time in whole seconds.
        val timestamp = (System.currentTimeMillis() / 1000L).toString()
        val nonce = deviceKeyManager.randomRequestNonce()
        val deviceKeyId = deviceKeyManager.deviceKeyId
        // The tag, the order of the values and the newline separator make up the signed text. For
        // an e-book it reads as the tag, phone, bookId, deviceId, deviceKeyId, timestamp and
        // nonce, one per line, and audio adds the chapter after bookId.
        val signedData = if (isAudiobook) listOf("EXAMPLE-AUDIO-CHAPTER-LICENSE-V1", phone, bookId, chapterNumber.toString(), deviceId, deviceKeyId, timestamp, nonce).joinToString("\n")
        else listOf("EXAMPLE-LICENSE-V1", phone, bookId, deviceId, deviceKeyId, timestamp, nonce).joinToString("\n")
        val formBuilder = FormBody.Builder()
            .add("phone", phone)
            .add("book_id", bookId)
        // Only audiobook requests send the chapter and the flag for plain audio.
        if (isAudiobook) {
            formBuilder
                .add("chapter_number", chapterNumber.toString())
                .add("plain_audio_supported", "1")
        }
        val formBody = formBuilder
            .add("device_id", deviceId)
            .add("device_key_id", deviceKeyId)
            .add("public_key", deviceKeyManager.publicKeyBase64())
            .add("timestamp", timestamp)
            .add("nonce", nonce)
            .add("signature", deviceKeyManager.sign(signedData))
            .add("session_token", sessionToken)
            .build()

        val request = Request.Builder()
            .url(if (isAudiobook) "https://app.example/api/audio_secure_license.php" else "https://app.example/api/crypto/license.php")
            .post(formBody)
            .header("Accept", "application/json")
            .build()
        // IllegalStateException and the JSONException thrown by the get calls are not
        // IOExceptions, so they leave the function without a retry.
        try {
            executeTagged(request).use { response ->
                val bodyText = response.body?.string().orEmpty()
                // A body that is not JSON gives a null json here instead of throwing, which leaves
                // message null and responseCode empty.
                val json = runCatching { JSONObject(bodyText) }.getOrNull()
                val message = json?.optString("message")?.takeIf { it.isNotBlank() }
                val responseCode = json?.optString("code").orEmpty()
                val responseSuccess = json?.optBoolean("success") == true
                Log.i("EXAMPLE_AUDIO_DL", "license attempt=$attempt type=${if (isAudiobook) "audio" else "epub"} book=${bookId.take(80)} http=${response.code} success=$responseSuccess code=${responseCode.take(80)} message=${message.orEmpty().take(240)}")
                if (response.isSuccessful && json?.optBoolean("success") == true) {
                    val downloadUrl = json.getString("download_url")
                    if (!downloadUrl.startsWith("https://"))
                        throw IllegalStateException("سرور نشانی دانلود امن HTTPS برنگرداند.")
                    // Plain audio needs an audiobook and both protection and algorithm set to
                    // "none". It skips the key-wrap check and returns an empty wrappedKey.
                    val plainAudio =
                        isAudiobook &&
                            json.optString("protection") == "none" &&
                            json.optString("algorithm") == "none"
                    // An absent key_wrap defaults to the SHA-256 MGF1 variant, which passes the
                    // check below.
                    val keyWrap = json.optString(
                        "key_wrap",
                        "RSA-OAEP-SHA256-MGF1-SHA256"
                    )
                    val validKeyWrap = keyWrap == "RSA-OAEP-SHA256-MGF1-SHA1" ||
                        keyWrap == "RSA-OAEP-SHA256-MGF1-SHA256"
                    if (!plainAudio && !validKeyWrap)
                        throw IllegalStateException("روش بسته‌بندی کلید سرور پشتیبانی نمی‌شود.")
                    val responseIdentityVersion =
                        json.optInt("identity_version")
                    val responseBookMatches =
                        json.optString("book_id") == bookId
                    val responseCanonicalMatches =
                        json.optLong("canonical_book_id") == canonicalBookId
                    val responseChapterMatches =
                        !isAudiobook ||
                            json.optInt("chapter_number", 1) == chapterNumber
                    // A missing identity_version reads as 0 and fails the minimum of 43. For
                    // e-books the chapter check always passes.
                    if (
                        responseIdentityVersion < 43 ||
                        !responseBookMatches ||
                        !responseCanonicalMatches ||
                        !responseChapterMatches
                    ) {
                        throw NonRetryableLicenseException(
                            "مجوز به اثر یا فصل انتخاب‌شده تعلق ندارد؛ دریافت متوقف شد."
                        )
                    }
                    // repeat and use are inline, so this return leaves the whole function.
                    return LicenseResponse(
                        bookId = bookId,
                        canonicalBookId = canonicalBookId,
                        keyId = json.getString("key_id"),
                        wrappedKey = if (plainAudio) "" else json.getString("wrapped_key"),
                        keyWrap = keyWrap,
                        downloadUrl = downloadUrl,
                        sha256 = json.getString("file_sha256").lowercase(Locale.ROOT),
                        fileSize = json.getLong("file_size"),
                        expiresAtEpochSeconds = json.getLong("license_expires_at"),
                        watermarkLabel = json.optString("watermark_label", "نسخه اختصاصی"),
                        forcedWatermarksJson = json.optJSONArray("forced_watermarks")?.toString() ?: "[]",
                        isAudiobook = isAudiobook,
                        isPlain = plainAudio,
                        chapterNumber = json.optInt("chapter_number", chapterNumber).coerceAtLeast(1)
                    )
                }
                val error = IOException(message ?: "صدور مجوز دانلود ناموفق بود (کد ${response.code}).")
                // For example, 503 or any status with AUDIO_GENERATING is transient, while 500
                // with AUDIO_LICENSE_FAILED, 403 and 404 are not.
                val transient = response.code in setOf(429, 502, 503, 504) || (response.code == 500 && responseCode != "AUDIO_LICENSE_FAILED") || responseCode == "AUDIO_GENERATING"
                if (!transient) throw NonRetryableLicenseException(error.message ?: "صدور مجوز دانلود رد شد.")
                // Retried without a warning before the third attempt or while the audio is still being generated.
                if (attempt != maxAttempts && (attempt < 3 || responseCode == "AUDIO_GENERATING")) retryIsExpected = true
                throw error
            }
        } catch (error: NonRetryableLicenseException) {
            // Rethrown unchanged, so the IOException handler below never retries it.
            throw error
        } catch (error: IOException) {
            lastError = error
            // Network errors and unexpected transient failures are logged and retried on attempts
            // 1 and 2, then thrown from attempt 3. For e-books, attempts 1 and 2 retry quietly and
            // attempt 3 throws. For audio, only AUDIO_GENERATING keeps retrying up to attempt 30.
            if (!retryIsExpected) {
                if (attempt >= 3) throw error
                Log.w("EXAMPLE_AUDIO_DL", "license attempt=$attempt transient failure: ${error.message}")
            }
        }
        // The wait grows linearly and is capped: 1200 ms, then 2400 ms, then 3000 ms from attempt
        // 3 on.
        delay((1200L * attempt).coerceAtMost(3_000L))
    }
    // Reports the most recent transient error once the attempts run out.
    throw lastError ?: IOException("صدور مجوز دانلود ناموفق بود.")
}
