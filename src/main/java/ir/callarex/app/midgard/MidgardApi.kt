/*
 * Declares the Retrofit calls the client makes to the Midgard backend. Every call is a suspending
 * form-encoded POST that carries the phone, device_id and session_token fields. All calls but one
 * go to the same midgard_api.php script, where only the action field tells the server which
 * handler to run. Those calls decode the reply into MidgardResponse. assetManifest instead posts
 * to its own script without an action field and returns a MidgardAssetManifestResponse.
 */
package ir.callarex.app.midgard

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface MidgardApi {
    /**
     * The action parameter defaults to the string the server routes on, so callers leave it out.
     * Passing another value sends the same fields to a different handler on the shared path.
     */
    @FormUrlEncoded
    @POST("midgard_api.php")
    suspend fun acceptEntryIntro(
        @Field("action") action: String = "entry_accept",
        @Field("phone") phone: String,
        @Field("device_id") deviceId: String,
        @Field("session_token") sessionToken: String,
    ): MidgardResponse

    /**
     * Sends only the three identity fields, so the server's reply is decided by the session and
     * device alone.
     */
    @FormUrlEncoded
    @POST("midgard_api.php")
    suspend fun status(
        @Field("action") action: String = "status",
        @Field("phone") phone: String,
        @Field("device_id") deviceId: String,
        @Field("session_token") sessionToken: String,
    ): MidgardResponse

    /**
     * The caller's event string goes in its own field beside the fixed "advance" action; the
     * client does not check it against any list.
     */
    @FormUrlEncoded
    @POST("midgard_api.php")
    suspend fun advance(
        @Field("action") action: String = "advance",
        @Field("event") event: String,
        @Field("phone") phone: String,
        @Field("device_id") deviceId: String,
        @Field("session_token") sessionToken: String,
    ): MidgardResponse

    @FormUrlEncoded
    @POST("midgard_api.php")
    suspend fun startStageOne(
        @Field("action") action: String = "stage_one_start",
        @Field("phone") phone: String,
        @Field("device_id") deviceId: String,
        @Field("session_token") sessionToken: String,
    ): MidgardResponse

    /**
     * currentProgression is a Double that Retrofit writes as its string form, so 0.25 is sent as
     * "0.25".
     */
    @FormUrlEncoded
    @POST("midgard_api.php")
    suspend fun bindBook(
        @Field("action") action: String = "bind_book",
        @Field("publication_identifier") publicationIdentifier: String,
        @Field("book_title") bookTitle: String,
        @Field("current_progression") currentProgression: Double,
        @Field("phone") phone: String,
        @Field("device_id") deviceId: String,
        @Field("session_token") sessionToken: String,
    ): MidgardResponse

    /**
     * The claim_token is posted together with the publication and progression. Its origin and any
     * one-time use are not set by this client.
     */
    @FormUrlEncoded
    @POST("midgard_api.php")
    suspend fun claimFragment(
        @Field("action") action: String = "claim_fragment",
        @Field("publication_identifier") publicationIdentifier: String,
        @Field("progression") progression: Double,
        @Field("claim_token") claimToken: String,
        @Field("phone") phone: String,
        @Field("device_id") deviceId: String,
        @Field("session_token") sessionToken: String,
    ): MidgardResponse

    @FormUrlEncoded
    @POST("midgard_api.php")
    suspend fun joinFaction(
        @Field("action") action: String = "join_faction",
        @Field("faction_code") factionCode: String,
        @Field("phone") phone: String,
        @Field("device_id") deviceId: String,
        @Field("session_token") sessionToken: String,
    ): MidgardResponse

    /**
     * Takes no extra parameters; the server decides the reply from the session fields alone.
     */
    @FormUrlEncoded
    @POST("midgard_api.php")
    suspend fun competitionStatus(
        @Field("action") action: String = "competition_status",
        @Field("phone") phone: String,
        @Field("device_id") deviceId: String,
        @Field("session_token") sessionToken: String,
    ): MidgardResponse

    /**
     * Sends the stage and choice codes as separate fields, so both must be given on every call.
     */
    @FormUrlEncoded
    @POST("midgard_api.php")
    suspend fun competitionAct(
        @Field("action") action: String = "competition_act",
        @Field("stage_code") stageCode: String,
        @Field("choice_code") choiceCode: String,
        @Field("phone") phone: String,
        @Field("device_id") deviceId: String,
        @Field("session_token") sessionToken: String,
    ): MidgardResponse

    @FormUrlEncoded
    @POST("midgard_api.php")
    suspend fun phase2Start(
        @Field("action") action: String = "phase2_start",
        @Field("phone") phone: String,
        @Field("device_id") deviceId: String,
        @Field("session_token") sessionToken: String,
    ): MidgardResponse

    @FormUrlEncoded
    @POST("midgard_api.php")
    suspend fun phase2NextWitness(
        @Field("action") action: String = "phase2_next_witness",
        @Field("phone") phone: String,
        @Field("device_id") deviceId: String,
        @Field("session_token") sessionToken: String,
    ): MidgardResponse

    /**
     * Posts the same fields as bindBook and differs only in the default action string.
     */
    @FormUrlEncoded
    @POST("midgard_api.php")
    suspend fun bindPhase2Book(
        @Field("action") action: String = "bind_phase2_book",
        @Field("publication_identifier") publicationIdentifier: String,
        @Field("book_title") bookTitle: String,
        @Field("current_progression") currentProgression: Double,
        @Field("phone") phone: String,
        @Field("device_id") deviceId: String,
        @Field("session_token") sessionToken: String,
    ): MidgardResponse

    @FormUrlEncoded
    @POST("midgard_api.php")
    suspend fun claimPhase2Witness(
        @Field("action") action: String = "claim_phase2_witness",
        @Field("publication_identifier") publicationIdentifier: String,
        @Field("progression") progression: Double,
        @Field("claim_token") claimToken: String,
        @Field("phone") phone: String,
        @Field("device_id") deviceId: String,
        @Field("session_token") sessionToken: String,
    ): MidgardResponse

    /**
     * Unlike claimPhase2Witness, this call names no publication or progression and sends only the
     * claim token.
     */
    @FormUrlEncoded
    @POST("midgard_api.php")
    suspend fun completePhase2WorldWitness(
        @Field("action") action: String = "phase2_complete_world_witness",
        @Field("claim_token") claimToken: String,
        @Field("phone") phone: String,
        @Field("device_id") deviceId: String,
        @Field("session_token") sessionToken: String,
    ): MidgardResponse
    @FormUrlEncoded
    @POST("midgard_asset_manifest.php")
    suspend fun assetManifest(
        @Field("phase") phase: Int,
        @Field("faction_code") factionCode: String?,
        @Field("phone") phone: String,
        @Field("device_id") deviceId: String,
        @Field("session_token") sessionToken: String,
    ): MidgardAssetManifestResponse

    @FormUrlEncoded
    @POST("midgard_api.php")
    suspend fun phase2MilestoneSeen(
        @Field("action") action: String = "phase2_milestone_seen",
        @Field("phone") phone: String,
        @Field("device_id") deviceId: String,
        @Field("session_token") sessionToken: String,
    ): MidgardResponse

    @FormUrlEncoded
    @POST("midgard_api.php")
    suspend fun phase2WitnessVisible(
        @Field("action") action: String = "phase2_witness_visible",
        @Field("phone") phone: String,
        @Field("device_id") deviceId: String,
        @Field("session_token") sessionToken: String,
    ): MidgardResponse

    /**
     * Holds a full absolute URL, so it is not built from this interface's base URL and must be
     * requested outside these Retrofit methods.
     */
    companion object {
        /** The card centre and market post to this script beside midgard_api.php and read plain JSON. */
        const val CARDS_URL = "https://app-backend.example/api/midgard_cards_api.php"
    }
}
