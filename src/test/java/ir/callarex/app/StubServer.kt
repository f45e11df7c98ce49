package ir.callarex.app

import android.os.Looper
import ir.callarex.app.network.KetabestanFormClient
import java.io.File
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** What the tests read from the stand-in backend (stubs/server), and a signed-up account. */
object StubServer {
    val dir = File(System.getProperty("stub.server.dir", "stubs/server/run"))

    /** The last code the server "sent" to [to] (phone or e-mail), from its outbox. */
    fun lastCode(to: String): String = File(dir, "outbox.jsonl").readLines()
        .map { JSONObject(it) }.last { it.getString("to") == to }.getString("code")

    fun newPhone(): String = "0912" + (1_000_000 + (Math.random() * 8_999_999).toLong())

    /** Posts as the app's form client does and waits on the main looper for the answer. */
    fun post(url: String, fields: Map<String, String>): JSONObject {
        var result: Result<String>? = null
        KetabestanFormClient.post(url, fields) { result = it }
        val deadline = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return JSONObject(result!!.getOrThrow())
    }

    /** Signs up [phone] through send_otp/verify_otp and returns its session token. */
    fun signUp(phone: String, deviceId: String): String {
        post("https://app.example/api/send_otp.php", mapOf("phone" to phone))
        val answer = post(
            "https://app.example/api/verify_otp.php",
            mapOf("phone" to phone, "otp" to lastCode(phone), "device_id" to deviceId)
        )
        return answer.getString("session_token")
    }
}
