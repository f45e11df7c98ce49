/*
 * Calls the device-binding API from ApiProvider against StubServer. A freshly signed-up phone
 * checks its device, binds it and checks again, and a second device on the account reports a
 * conflict. A made-up session token is refused with HTTP 401 and a message written by the server.
 */
package ir.callarex.app.remote

import ir.callarex.app.AppTestRunner
import ir.callarex.app.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.HttpException

@RunWith(AppTestRunner::class)
class DeviceApiTest {
    private val api = ApiProvider.deviceApi

    @Test
    fun checkThenBindThisDevice() = runBlocking {
        val phone = StubServer.newPhone()
        // Fresh device ids each run: the server keeps its bindings between runs.
        val device = "device-" + phone
        val token = StubServer.signUp(phone, device)

        // Before binding, the call succeeds but the device is not allowed, and the status is
        // "empty".
        val first = api.check(phone, device, token)
        assertTrue(first.success)
        assertFalse(first.allowed)
        assertEquals("empty", first.status)

        // Arguments are phone, device id, device name, OS, app version and session token.
        assertTrue(api.bind(phone, device, "Robolectric", "Android 15", "3.2.4 (12)", token).success)
        val bound = api.check(phone, device, token)
        assertTrue(bound.allowed)
        assertEquals(device, bound.bound_device_id)

        // Another device on the same account is a conflict, not a new binding.
        assertEquals("conflict", api.check(phone, device + "-b", token).status)
    }

    @Test
    fun unknownSessionIsRefusedWithTheServersMessage() = runBlocking {
        try {
            // A well-formed 64-character token that no sign-up issued.
            api.check(StubServer.newPhone(), "device-a", "x".repeat(64))
            fail("a forged session must be refused")
        } catch (e: HttpException) {
            assertEquals(401, e.code())
            assertTrue(e.apiErrorMessage("fallback").isNotBlank())
            // The message comes from the error body, not from the fallback passed in.
            assertFalse(e.apiErrorMessage("fallback") == "fallback")
        }
    }
}
