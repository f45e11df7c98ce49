/*
 * Checks the device key manager's local content keys, licence checks and signing. signIn puts a
 * current phone into SessionManager before each test. The tests show unwrapContentKey refusing
 * with IllegalStateException when the session phone differs from the licence's phone or the
 * licence has expired, and show a signature verifying against the exported public key.
 */
package ir.callarex.app.security

import android.util.Base64
import ir.callarex.app.AppTestRunner
import ir.callarex.app.utils.SessionManager
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class DeviceKeyManagerTest {
    /**
     * A getter, so each use fetches the application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        SessionManager.init(app)
        SessionManager.currentPhone = "09120000000"
    }

    @Test
    fun localContentKeyUnwrapsOnlyForItsOwner() {
        val keys = DeviceKeyManager(app)
        // 32 bytes holding 0 to 31, so a round trip can be compared byte for byte.
        val contentKey = ByteArray(32) { it.toByte() }
        keys.wrapAndSaveLocalContentKey("book-1", "09120000000", contentKey)
        assertArrayEquals(contentKey, keys.unwrapContentKey("book-1"))

        // The same stored key, but another account is signed in now.
        SessionManager.currentPhone = "09129999999"
        val refused = runCatching { keys.unwrapContentKey("book-1") }.exceptionOrNull()
        assertTrue(refused is IllegalStateException)
    }

    @Test
    fun expiredLicenceIsRefused() {
        val keys = DeviceKeyManager(app)
        // The expiry lies one second after the epoch, long past, so it is refused whatever the
        // wrapped data holds.
        keys.saveWrappedLicense("book-2", "09120000000", "AAAA", expiresAtEpochSeconds = 1)
        val refused = runCatching { keys.unwrapContentKey("book-2") }.exceptionOrNull()
        assertTrue(refused is IllegalStateException)
    }

    @Test
    fun signatureVerifiesWithTheDevicePublicKey() {
        val keys = DeviceKeyManager(app)
        // The public key is exported as Base64 of its X.509 encoding, and sign returns Base64 of a
        // SHA256withRSA signature.
        val publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(keys.publicKeyBase64(), Base64.DEFAULT)))
        val verifier = Signature.getInstance("SHA256withRSA").apply {
            initVerify(publicKey)
            update("payload".toByteArray())
        }
        assertTrue(verifier.verify(Base64.decode(keys.sign("payload"), Base64.DEFAULT)))
        assertEquals(36, keys.deviceKeyId.length)
    }
}
