/*
 * Keeps one RSA key pair in the Android Keystore. It uses the pair to sign payloads and to wrap
 * and unwrap 32-byte content keys, which are stored per keyId in a private SharedPreferences file.
 * The constructor runs ensureKeyPair, so every later call can rely on the alias existing. Each
 * license is four entries that share a keyId suffix: the wrapped key, the owner phone, the wrap
 * scheme and the expiry in epoch seconds. saveWrappedLicense writes these entries, and
 * unwrapContentKey checks the owner and the expiry before it decrypts. sign,
 * wrapAndSaveLocalContentKey and unwrapContentKey each call assertEnvironmentTrusted first.
 */
package ir.callarex.app.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import ir.callarex.app.utils.SessionManager
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

class DeviceKeyManager(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The Android Keystore has to be loaded with null before aliases, keys or certificates can be
     * read from it.
     */
    private val keyStore: KeyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
    private val licensePreferences = appContext.getSharedPreferences(LICENSE_PREFERENCES, Context.MODE_PRIVATE)

    init {
        ensureKeyPair()
    }

    /**
     * Takes the first 32 hex characters of the SHA-256 of the public key's DER, so the id stays
     * the same for as long as the keystore key does, and the result is always 36 characters long.
     */
    val deviceKeyId: String
        get() = "rsa-" + sha256Hex(publicKeyDer()).take(32)

    fun publicKeyBase64(): String = Base64.encodeToString(publicKeyDer(), Base64.NO_WRAP)

    /**
     * Returns a Base64 SHA256withRSA signature over the payload's UTF-8 bytes. The environment
     * check runs before the private key is fetched.
     */
    fun sign(payload: String): String {
        assertEnvironmentTrusted()
        val privateKey = keyStore.getKey(KEY_ALIAS, null) as PrivateKey
        val signature = Signature.getInstance("SHA256withRSA").apply {
            initSign(privateKey)
            update(payload.toByteArray(StandardCharsets.UTF_8))
        }
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    /**
     * All four entries go through one editor and are written with apply(), which persists them
     * asynchronously. Saving the same keyId again overwrites the earlier license.
     */
    fun saveWrappedLicense(
        keyId: String,
        ownerPhone: String,
        wrappedKey: String,
        expiresAtEpochSeconds: Long,
        keyWrap: String = KEY_WRAP_SHA256_MGF1_SHA1
    ) {
        require(keyId.isNotBlank())
        require(wrappedKey.isNotBlank())
        licensePreferences.edit()
            .putString(LICENSE_PREFIX + keyId, wrappedKey)
            .putString(OWNER_PREFIX + keyId, ownerPhone)
            .putString(KEY_WRAP_PREFIX + keyId, keyWrap)
            .putLong(EXPIRY_PREFIX + keyId, expiresAtEpochSeconds)
            .apply()
    }

    fun wrapAndSaveLocalContentKey(keyId: String, ownerPhone: String, contentKey: ByteArray) {
        assertEnvironmentTrusted()
        require(contentKey.size == CONTENT_KEY_BYTES)
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
            // Encrypts with a public key rebuilt from the certificate's DER, using OAEP SHA-256
            // with MGF1-SHA1, which matches the scheme recorded below.
            init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicKeyDer())), oaepParameters(KEY_WRAP_SHA256_MGF1_SHA1))
        }
        val wrapped = cipher.doFinal(contentKey)
        try {
            saveWrappedLicense(
                keyId = keyId,
                ownerPhone = ownerPhone,
                wrappedKey = Base64.encodeToString(wrapped, Base64.NO_WRAP),
                expiresAtEpochSeconds = Long.MAX_VALUE,
                keyWrap = KEY_WRAP_SHA256_MGF1_SHA1
            )
        } finally {
            // Only the ciphertext buffer is zeroed; clearing contentKey is left to the caller.
            wrapped.fill(0)
        }
    }

    fun unwrapContentKey(keyId: String): ByteArray {
        assertEnvironmentTrusted()
        val owner = licensePreferences.getString(OWNER_PREFIX + keyId, null)
        // A missing owner entry fails this check just as a different phone would.
        check(owner != null && owner == SessionManager.currentPhone) { "مجوز آفلاین این کتاب به حساب فعال تعلق ندارد." }
        // Expiry is compared in seconds. A missing entry reads as 0, so such a license counts as
        // expired.
        check(licensePreferences.getLong(EXPIRY_PREFIX + keyId, 0L) > System.currentTimeMillis() / 1000L) { "اعتبار مجوز آفلاین کتاب تمام شده است؛ برای تمدید به اینترنت متصل شوید." }
        val wrappedB64 = licensePreferences.getString(LICENSE_PREFIX + keyId, null)
            ?: error("مجوز آفلاین این کتاب روی دستگاه موجود نیست.")
        val wrapped = Base64.decode(wrappedB64, Base64.DEFAULT)
        val privateKey = keyStore.getKey(KEY_ALIAS, null)
        val preferredWrap = licensePreferences.getString(KEY_WRAP_PREFIX + keyId, null)
        // The stored scheme is tried first and the other one second; a missing or unknown scheme
        // starts with MGF1-SHA256. For example, a stored MGF1-SHA1 gives the order [SHA1, SHA256].
        val candidates = when (preferredWrap) {
            KEY_WRAP_SHA256_MGF1_SHA1 -> listOf(KEY_WRAP_SHA256_MGF1_SHA1, KEY_WRAP_SHA256_MGF1_SHA256)
            KEY_WRAP_SHA256_MGF1_SHA256 -> listOf(KEY_WRAP_SHA256_MGF1_SHA256, KEY_WRAP_SHA256_MGF1_SHA1)
            else -> listOf(KEY_WRAP_SHA256_MGF1_SHA256, KEY_WRAP_SHA256_MGF1_SHA1)
        }
        try {
            var unwrapped: ByteArray? = null
            var lastError: Exception? = null
            for (candidate in candidates) {
                try {
                    val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
                        init(Cipher.DECRYPT_MODE, privateKey, oaepParameters(candidate))
                    }
                    val decrypted = cipher.doFinal(wrapped)
                    // A result that is not 32 bytes counts as a failure, so the loop moves on to
                    // the next scheme.
                    check(decrypted.size == CONTENT_KEY_BYTES) { "اندازه کلید محتوای کتاب معتبر نیست." }
                    unwrapped = decrypted
                    break
                } catch (error: Exception) {
                    lastError = error
                }
            }
            // Both lists have two entries, so whenever unwrapped is still null, lastError holds
            // the failure from the final attempt.
            return unwrapped ?: throw checkNotNull(lastError)
        } finally {
            // Clears the decoded ciphertext; the returned content key is not cleared here.
            wrapped.fill(0)
        }
    }

    /**
     * 24 random bytes encode to exactly 32 URL-safe Base64 characters without padding.
     */
    fun randomRequestNonce(): String {
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /** Moves cached offline licenses from the old phone identity to the new one. */
    fun migrateOwnerPhone(oldPhone: String, newPhone: String) {
        if (oldPhone == newPhone || oldPhone.isBlank() || newPhone.isBlank()) return
        val editor = licensePreferences.edit()
        // Only entries with the owner prefix whose value equals oldPhone are rewritten. commit()
        // runs synchronously, and a false result is raised as an IllegalStateException.
        licensePreferences.all.forEach { (key, value) ->
            if (key.startsWith(OWNER_PREFIX) && value == oldPhone) {
                editor.putString(key, newPhone)
            }
        }
        check(editor.commit()) { "به‌روزرسانی مجوزهای آفلاین پس از تغییر شماره ناموفق بود." }
    }

    fun clearCachedLicenses() {
        // Removes every entry in the file, including other owners' licenses.
        licensePreferences.edit().clear().apply()
    }

    private fun ensureKeyPair() {
        // A key is generated only when the alias is missing, so licenses wrapped earlier can still
        // be decrypted.
        if (keyStore.containsAlias(KEY_ALIAS)) return
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE)
        val specBuilder = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        )
            .setKeySize(3072)
            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(false)
        generator.initialize(specBuilder.build())
        generator.generateKeyPair()
    }

    /**
     * Throws IllegalStateException if the alias has no certificate.
     */
    private fun publicKeyDer(): ByteArray = checkNotNull(keyStore.getCertificate(KEY_ALIAS)).publicKey.encoded

    /**
     * Both schemes use SHA-256 as the main OAEP digest and differ only in the MGF1 digest.
     */
    private fun oaepParameters(keyWrap: String): OAEPParameterSpec = when (keyWrap) {
        KEY_WRAP_SHA256_MGF1_SHA1 -> OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)
        KEY_WRAP_SHA256_MGF1_SHA256 -> OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
        else -> throw IllegalArgumentException("روش بسته‌بندی کلید پشتیبانی نمی‌شود.")
    }

    private fun assertEnvironmentTrusted() {
        // When TamperDetector.detect() returns a value, it is placed into the SecurityException
        // message.
        TamperDetector.detect()?.let { throw SecurityException("محیط اجرای برنامه امن نیست: $it") }
    }

    /**
     * Each byte becomes two lowercase hex digits, giving 64 characters in all.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "ketabestan-publication-device-key-v1"
        private const val LICENSE_PREFERENCES = "protected_publication_licenses"
        private const val LICENSE_PREFIX = "wrapped_key:"
        private const val OWNER_PREFIX = "owner:"
        private const val EXPIRY_PREFIX = "expires_at:"
        private const val KEY_WRAP_PREFIX = "key_wrap:"
        private const val KEY_WRAP_SHA256_MGF1_SHA1 = "RSA-OAEP-SHA256-MGF1-SHA1"
        private const val KEY_WRAP_SHA256_MGF1_SHA256 = "RSA-OAEP-SHA256-MGF1-SHA256"
        /**
         * Content keys must be exactly 32 bytes, both when wrapping and after unwrapping.
         */
        private const val CONTENT_KEY_BYTES = 32
    }
}
