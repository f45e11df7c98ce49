/*
 * Wraps each Midgard server request in a Result and passes the saved login session with it. The
 * phone number and session token come from the "user_session" preferences, and the device id comes
 * from DeviceUtils. Most methods run through call, which turns an unsuccessful response or any
 * thrown exception into Result.failure and passes only successful responses to MidgardLocalStore.
 * assetManifest follows the same failure rules but never touches the local store. No method calls
 * another, so callers can use them in any order; the server decides which ones are valid at each
 * stage.
 */
package ir.callarex.app.midgard

import android.content.Context
import android.content.SharedPreferences
import ir.callarex.app.profile.DeviceUtils
import ir.callarex.app.remote.ApiProvider

/**
 * A Context is kept for DeviceUtils, which asks for it again on every request, and for building
 * the local store.
 */
class MidgardRepository(private val context: Context) {
    /**
     * This class only reads these preferences; the phone and token values must be written
     * somewhere else first.
     */
    private val session = context.applicationContext.getSharedPreferences("user_session", Context.MODE_PRIVATE)
    /**
     * Kept in sync with the server state: call hands it every response whose success flag is true.
     */
    private val store = MidgardLocalStore(context)

    /**
     * Holds the three values that every Midgard endpoint here needs to identify the user and the
     * device.
     */
    private data class Credentials(val phone: String, val deviceId: String, val token: String)

    /**
     * Reads the values again on every request, so a later login or logout takes effect at once.
     * Both values are trimmed, so a phone of "  " becomes empty and the result is null. A missing
     * phone or token also gives null, and each caller then fails before any network request is
     * made.
     */
    private fun credentials(): Credentials? {
        val phone = session.getString("phone", null)?.trim().orEmpty()
        val token = session.getString("session_token", null)?.trim().orEmpty()
        return if (phone.isBlank() || token.isBlank()) null else Credentials(phone, DeviceUtils.deviceId(context), token)
    }

    /**
     * When there is no session, error throws an IllegalStateException with that method's own
     * localized message inside call's try. The caller gets it as Result.failure, not as a thrown
     * exception. Every wrapper below follows the same pattern.
     */
    suspend fun status(): Result<MidgardResponse> = call {
        val creds = credentials() ?: error("برای ورود به میدگارد ابتدا وارد حساب کاربری شو.")
        ApiProvider.midgardApi.status(
            phone = creds.phone,
            deviceId = creds.deviceId,
            sessionToken = creds.token
        )
    }

    /**
     * The event string is sent as given, and the server decides whether it is valid.
     */
    suspend fun advance(event: String): Result<MidgardResponse> = call {
        val creds = credentials() ?: error("برای ادامه مسیر، نشست ورود لازم است.")
        ApiProvider.midgardApi.advance(
            event = event,
            phone = creds.phone,
            deviceId = creds.deviceId,
            sessionToken = creds.token
        )
    }

    suspend fun acceptEntryIntro(): Result<MidgardResponse> = call {
        val creds = credentials() ?: error("برای ورود به نبرد، نشست ورود لازم است.")
        ApiProvider.midgardApi.acceptEntryIntro(
            phone = creds.phone,
            deviceId = creds.deviceId,
            sessionToken = creds.token
        )
    }

    suspend fun startStageOne(): Result<MidgardResponse> = call {
        val creds = credentials() ?: error("برای آغاز مأموریت نخست، نشست ورود لازم است.")
        ApiProvider.midgardApi.startStageOne(
            phone = creds.phone,
            deviceId = creds.deviceId,
            sessionToken = creds.token
        )
    }

    /**
     * The book's progression is sent unchanged; no range check is done here.
     */
    suspend fun bindBook(publicationIdentifier: String, bookTitle: String, currentProgression: Double): Result<MidgardResponse> = call {
        val creds = credentials() ?: error("برای ادامه مسیر، نشست ورود لازم است.")
        ApiProvider.midgardApi.bindBook(
            publicationIdentifier = publicationIdentifier,
            bookTitle = bookTitle,
            currentProgression = currentProgression,
            phone = creds.phone,
            deviceId = creds.deviceId,
            sessionToken = creds.token
        )
    }

    /**
     * The claim token is passed straight through to the server.
     */
    suspend fun claimFragment(publicationIdentifier: String, progression: Double, claimToken: String): Result<MidgardResponse> = call {
        val creds = credentials() ?: error("برای ثبت پاره پیشگویی، نشست ورود لازم است.")
        ApiProvider.midgardApi.claimFragment(
            publicationIdentifier = publicationIdentifier,
            progression = progression,
            claimToken = claimToken,
            phone = creds.phone,
            deviceId = creds.deviceId,
            sessionToken = creds.token
        )
    }

    suspend fun joinFaction(factionCode: String): Result<MidgardResponse> = call {
        val creds = credentials() ?: error("برای بستن پیمان، نشست ورود لازم است.")
        ApiProvider.midgardApi.joinFaction(
            factionCode = factionCode,
            phone = creds.phone,
            deviceId = creds.deviceId,
            sessionToken = creds.token
        )
    }


    /**
     * The phase-two methods follow the same credential and Result pattern as the methods above.
     */
    suspend fun phase2Start(): Result<MidgardResponse> = call {
        val creds = credentials() ?: error("برای ورود به پرونده سه شاهد، نشست ورود لازم است.")
        ApiProvider.midgardApi.phase2Start(
            phone = creds.phone,
            deviceId = creds.deviceId,
            sessionToken = creds.token
        )
    }

    suspend fun bindPhase2Book(publicationIdentifier: String, bookTitle: String, currentProgression: Double): Result<MidgardResponse> = call {
        val creds = credentials() ?: error("برای اتصال شاهد تاج، نشست ورود لازم است.")
        ApiProvider.midgardApi.bindPhase2Book(
            publicationIdentifier = publicationIdentifier,
            bookTitle = bookTitle,
            currentProgression = currentProgression,
            phone = creds.phone,
            deviceId = creds.deviceId,
            sessionToken = creds.token
        )
    }

    suspend fun phase2WitnessVisible(): Result<MidgardResponse> = call {
        val creds = credentials() ?: error("برای ثبت مشاهده شاهد، نشست ورود لازم است.")
        ApiProvider.midgardApi.phase2WitnessVisible(
            phone = creds.phone,
            deviceId = creds.deviceId,
            sessionToken = creds.token
        )
    }

    /**
     * The witness claim also carries the caller's progression and token without changing them.
     */
    suspend fun claimPhase2Witness(publicationIdentifier: String, progression: Double, claimToken: String): Result<MidgardResponse> = call {
        val creds = credentials() ?: error("برای ثبت شاهد کتابی، نشست ورود لازم است.")
        ApiProvider.midgardApi.claimPhase2Witness(
            publicationIdentifier = publicationIdentifier,
            progression = progression,
            claimToken = claimToken,
            phone = creds.phone,
            deviceId = creds.deviceId,
            sessionToken = creds.token
        )
    }

    suspend fun completePhase2WorldWitness(claimToken: String): Result<MidgardResponse> = call {
        val creds = credentials() ?: error("برای ثبت شاهد جهان، نشست ورود لازم است.")
        ApiProvider.midgardApi.completePhase2WorldWitness(
            claimToken = claimToken,
            phone = creds.phone,
            deviceId = creds.deviceId,
            sessionToken = creds.token
        )
    }

    suspend fun phase2NextWitness(): Result<MidgardResponse> = call {
        val creds = credentials() ?: error("برای دریافت شاهد بعدی، نشست ورود لازم است.")
        ApiProvider.midgardApi.phase2NextWitness(
            phone = creds.phone,
            deviceId = creds.deviceId,
            sessionToken = creds.token
        )
    }

    suspend fun phase2MilestoneSeen(): Result<MidgardResponse> = call {
        val creds = credentials() ?: error("برای ثبت گشایش پرونده، نشست ورود لازم است.")
        ApiProvider.midgardApi.phase2MilestoneSeen(
            phone = creds.phone,
            deviceId = creds.deviceId,
            sessionToken = creds.token
        )
    }

    suspend fun competitionStatus(): Result<MidgardResponse> = call {
        val creds = credentials() ?: error("برای دیدن وضعیت مسابقه، نشست ورود لازم است.")
        ApiProvider.midgardApi.competitionStatus(
            phone = creds.phone,
            deviceId = creds.deviceId,
            sessionToken = creds.token
        )
    }

    /**
     * Both codes go to the server as given.
     */
    suspend fun competitionAct(stageCode: String, choiceCode: String): Result<MidgardResponse> = call {
        val creds = credentials() ?: error("برای ثبت سهم مسابقه، نشست ورود لازم است.")
        ApiProvider.midgardApi.competitionAct(
            stageCode = stageCode,
            choiceCode = choiceCode,
            phone = creds.phone,
            deviceId = creds.deviceId,
            sessionToken = creds.token
        )
    }

    /**
     * Handles its own try/catch instead of using call, because the response wraps a manifest and
     * the store never sees it. A phase below 1 is raised to 1, so 0 or -3 both request phase 1. A
     * null factionCode is sent as an empty string.
     */
    suspend fun assetManifest(phase: Int, factionCode: String? = null): Result<MidgardAssetManifestDto> = try {
        val creds = credentials() ?: error("برای دریافت منابع میدگارد، نشست ورود لازم است.")
        val response = ApiProvider.midgardApi.assetManifest(
            phase = phase.coerceAtLeast(1),
            factionCode = factionCode.orEmpty(),
            phone = creds.phone,
            deviceId = creds.deviceId,
            sessionToken = creds.token
        )
        // A failed response becomes Result.failure, using the server message or, if that is null,
        // a default localized text.
        if (!response.success) error(response.message ?: "فهرست منابع میدگارد دریافت نشد.")
        // A successful response without a manifest is turned into an empty asset list, so callers
        // never get null.
        Result.success(response.manifest ?: MidgardAssetManifestDto(assets = emptyList()))
    } catch (exception: Throwable) {
        Result.failure(exception)
    }

    /**
     * The response is checked before the store is updated, so a failed response never changes the
     * local state. Any Throwable from the block, the check or the store ends up as Result.failure.
     */
    private suspend fun call(block: suspend () -> MidgardResponse): Result<MidgardResponse> = try {
        val response = block()
        if (!response.success) error(response.message ?: "ارتباط با میدگارد کامل نشد.")
        // Runs only after the success check has passed, so the store sees only accepted responses.
        store.updateFrom(response)
        Result.success(response)
    } catch (exception: Throwable) {
        Result.failure(exception)
    }
}
