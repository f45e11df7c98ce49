/*
 * Keeps the client's copy of a staged reading game in one private SharedPreferences file and
 * exposes each value as a typed property whose getter reads the file and whose setter writes it at
 * once with apply(). updateFrom merges a MidgardResponse into these properties: a section that is
 * present rewrites its group of fields, and an absent section leaves the stored values alone. Most
 * string getters turn a blank stored value into null, and many setters remove the key instead of
 * storing a blank. Numeric setters clamp to a floor. The two claim tokens are cleared after every
 * merge once their phase state ranks at or past its claimed stage.
 */
package ir.callarex.app.midgard

import android.content.Context
import android.content.SharedPreferences

/**
 * Every instance opens the same preferences file by name, so separate instances read and write one
 * shared set of values, and a write made through one is seen by the others.
 */
class MidgardLocalStore(context: Context) {
    /**
     * Going through applicationContext means the store never holds the caller's Context, which may
     * be an Activity with a shorter life than the store.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The stored text is the enum constant's name, and it is parsed again on every read. When the
     * key is missing, from receives null, so the starting state is whatever from returns for null.
     */
    var state: MidgardPhase1State
        get() = MidgardPhase1State.from(prefs.getString(KEY_STATE, null))
        set(value) = prefs.edit().putString(KEY_STATE, value.name).apply()

    /**
     * The setter writes the value as given, blank included, but the getter hides a stored blank
     * string by returning null.
     */
    var boundPublicationIdentifier: String?
        get() = prefs.getString(KEY_BOUND_IDENTIFIER, null).takeUnless { it.isNullOrBlank() }
        set(value) = prefs.edit().putString(KEY_BOUND_IDENTIFIER, value).apply()

    var boundBookTitle: String?
        get() = prefs.getString(KEY_BOUND_TITLE, null).takeUnless { it.isNullOrBlank() }
        set(value) = prefs.edit().putString(KEY_BOUND_TITLE, value).apply()

    /**
     * The Double is kept as text because SharedPreferences has no double type, and a float would
     * lose precision. For example, 0.75 is stored as "0.75" and read back as 0.75, while text that
     * does not parse reads as null.
     */
    var targetProgression: Double?
        get() = prefs.getString(KEY_TARGET, null)?.toDoubleOrNull()
        set(value) = prefs.edit().run {
            // A null is written by removing the key, so a later read gives null and no earlier
            // target survives.
            if (value == null) remove(KEY_TARGET) else putString(KEY_TARGET, value.toString())
            apply()
        }

    /**
     * Blank and null tokens are removed on write, so the getter's blank filter and the setter
     * agree that "no token" means the key is absent.
     */
    var claimToken: String?
        get() = prefs.getString(KEY_CLAIM_TOKEN, null).takeUnless { it.isNullOrBlank() }
        set(value) = prefs.edit().run {
            if (value.isNullOrBlank()) remove(KEY_CLAIM_TOKEN) else putString(KEY_CLAIM_TOKEN, value)
            apply()
        }

    var fragmentTitle: String?
        get() = prefs.getString(KEY_FRAGMENT_TITLE, null).takeUnless { it.isNullOrBlank() }
        set(value) = prefs.edit().putString(KEY_FRAGMENT_TITLE, value).apply()

    /**
     * Unlike the other strings, this getter does not filter blanks, so an empty fragment text
     * reads back as an empty string rather than null.
     */
    var fragmentText: String?
        get() = prefs.getString(KEY_FRAGMENT_TEXT, null)
        set(value) = prefs.edit().putString(KEY_FRAGMENT_TEXT, value).apply()

    /**
     * Defaults to false, so the feature counts as off until a response sets the flag.
     */
    var featureEnabled: Boolean
        get() = prefs.getBoolean(KEY_FEATURE_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_FEATURE_ENABLED, value).apply()

    var starterReady: Boolean
        get() = prefs.getBoolean(KEY_STARTER_READY, false)
        set(value) = prefs.edit().putBoolean(KEY_STARTER_READY, value).apply()

    var starterPublicationIdentifier: String?
        get() = prefs.getString(KEY_STARTER_IDENTIFIER, null).takeUnless { it.isNullOrBlank() }
        set(value) = prefs.edit().run {
            if (value.isNullOrBlank()) remove(KEY_STARTER_IDENTIFIER) else putString(KEY_STARTER_IDENTIFIER, value)
            apply()
        }

    var starterBookTitle: String?
        get() = prefs.getString(KEY_STARTER_TITLE, null).takeUnless { it.isNullOrBlank() }
        set(value) = prefs.edit().run {
            if (value.isNullOrBlank()) remove(KEY_STARTER_TITLE) else putString(KEY_STARTER_TITLE, value)
            apply()
        }

    var playerCodename: String?
        get() = prefs.getString(KEY_PLAYER_CODENAME, null).takeUnless { it.isNullOrBlank() }
        set(value) = prefs.edit().putString(KEY_PLAYER_CODENAME, value).apply()

    /**
     * Reads default to phase 1, and writes clamp to at least 1; for example, setting 0 or -3
     * stores 1.
     */
    var playerCurrentPhase: Int
        get() = prefs.getInt(KEY_PLAYER_PHASE, 1)
        set(value) = prefs.edit().putInt(KEY_PLAYER_PHASE, value.coerceAtLeast(1)).apply()

    /**
     * Writes clamp at zero; for example, -2 is stored as 0.
     */
    var fragmentCount: Int
        get() = prefs.getInt(KEY_FRAGMENT_COUNT, 0)
        set(value) = prefs.edit().putInt(KEY_FRAGMENT_COUNT, value.coerceAtLeast(0)).apply()

    var fragmentLoreStatus: String?
        get() = prefs.getString(KEY_FRAGMENT_LORE_STATUS, null).takeUnless { it.isNullOrBlank() }
        set(value) = prefs.edit().run {
            if (value.isNullOrBlank()) remove(KEY_FRAGMENT_LORE_STATUS) else putString(KEY_FRAGMENT_LORE_STATUS, value)
            apply()
        }

    var factionCode: String?
        get() = prefs.getString(KEY_FACTION_CODE, null).takeUnless { it.isNullOrBlank() }
        set(value) = prefs.edit().run {
            if (value.isNullOrBlank()) remove(KEY_FACTION_CODE) else putString(KEY_FACTION_CODE, value)
            apply()
        }

    var factionTitle: String?
        get() = prefs.getString(KEY_FACTION_TITLE, null).takeUnless { it.isNullOrBlank() }
        set(value) = prefs.edit().run {
            if (value.isNullOrBlank()) remove(KEY_FACTION_TITLE) else putString(KEY_FACTION_TITLE, value)
            apply()
        }

    var teamObjectiveTitle: String?
        get() = prefs.getString(KEY_TEAM_TITLE, null).takeUnless { it.isNullOrBlank() }
        set(value) = prefs.edit().run {
            if (value.isNullOrBlank()) remove(KEY_TEAM_TITLE) else putString(KEY_TEAM_TITLE, value)
            apply()
        }

    /**
     * Writes clamp at zero. Nothing here keeps progress at or below teamObjectiveTarget.
     */
    var teamObjectiveProgress: Int
        get() = prefs.getInt(KEY_TEAM_PROGRESS, 0)
        set(value) = prefs.edit().putInt(KEY_TEAM_PROGRESS, value.coerceAtLeast(0)).apply()

    /**
     * Writes clamp at zero, and a target of 0 is also what a read returns before any value has
     * been stored.
     */
    var teamObjectiveTarget: Int
        get() = prefs.getInt(KEY_TEAM_TARGET, 0)
        set(value) = prefs.edit().putInt(KEY_TEAM_TARGET, value.coerceAtLeast(0)).apply()

    var teamObjectiveUnit: String?
        get() = prefs.getString(KEY_TEAM_UNIT, null).takeUnless { it.isNullOrBlank() }
        set(value) = prefs.edit().run {
            if (value.isNullOrBlank()) remove(KEY_TEAM_UNIT) else putString(KEY_TEAM_UNIT, value)
            apply()
        }

    var phase2Enabled: Boolean
        get() = prefs.getBoolean(KEY_PHASE2_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_PHASE2_ENABLED, value).apply()

    var phase2State: MidgardPhase2State
        get() = MidgardPhase2State.from(prefs.getString(KEY_PHASE2_STATE, null))
        set(value) = prefs.edit().putString(KEY_PHASE2_STATE, value.name).apply()

    var phase2WitnessType: String?
        get() = prefs.getString(KEY_PHASE2_WITNESS_TYPE, null).takeUnless { it.isNullOrBlank() }
        set(value) = prefs.edit().run {
            if (value.isNullOrBlank()) remove(KEY_PHASE2_WITNESS_TYPE) else putString(KEY_PHASE2_WITNESS_TYPE, value)
            apply()
        }

    var phase2WitnessTitle: String?
        get() = prefs.getString(KEY_PHASE2_WITNESS_TITLE, null).takeUnless { it.isNullOrBlank() }
        set(value) = prefs.edit().run {
            if (value.isNullOrBlank()) remove(KEY_PHASE2_WITNESS_TITLE) else putString(KEY_PHASE2_WITNESS_TITLE, value)
            apply()
        }

    var phase2MissionTitle: String?
        get() = prefs.getString(KEY_PHASE2_MISSION_TITLE, null).takeUnless { it.isNullOrBlank() }
        set(value) = prefs.edit().run {
            if (value.isNullOrBlank()) remove(KEY_PHASE2_MISSION_TITLE) else putString(KEY_PHASE2_MISSION_TITLE, value)
            apply()
        }

    var phase2MissionBody: String?
        get() = prefs.getString(KEY_PHASE2_MISSION_BODY, null).takeUnless { it.isNullOrBlank() }
        set(value) = prefs.edit().run {
            if (value.isNullOrBlank()) remove(KEY_PHASE2_MISSION_BODY) else putString(KEY_PHASE2_MISSION_BODY, value)
            apply()
        }

    var phase2SourceKind: String?
        get() = prefs.getString(KEY_PHASE2_SOURCE_KIND, null).takeUnless { it.isNullOrBlank() }
        set(value) = prefs.edit().run {
            if (value.isNullOrBlank()) remove(KEY_PHASE2_SOURCE_KIND) else putString(KEY_PHASE2_SOURCE_KIND, value)
            apply()
        }

    var phase2BoundPublicationIdentifier: String?
        get() = prefs.getString(KEY_PHASE2_BOUND_IDENTIFIER, null).takeUnless { it.isNullOrBlank() }
        set(value) = prefs.edit().run {
            if (value.isNullOrBlank()) remove(KEY_PHASE2_BOUND_IDENTIFIER) else putString(KEY_PHASE2_BOUND_IDENTIFIER, value)
            apply()
        }

    var phase2BoundBookTitle: String?
        get() = prefs.getString(KEY_PHASE2_BOUND_TITLE, null).takeUnless { it.isNullOrBlank() }
        set(value) = prefs.edit().run {
            if (value.isNullOrBlank()) remove(KEY_PHASE2_BOUND_TITLE) else putString(KEY_PHASE2_BOUND_TITLE, value)
            apply()
        }

    /**
     * Stored as text for the same precision reason as targetProgression, and a null write removes
     * the key.
     */
    var phase2TargetProgression: Double?
        get() = prefs.getString(KEY_PHASE2_TARGET, null)?.toDoubleOrNull()
        set(value) = prefs.edit().run {
            if (value == null) remove(KEY_PHASE2_TARGET) else putString(KEY_PHASE2_TARGET, value.toString())
            apply()
        }

    var phase2ClaimToken: String?
        get() = prefs.getString(KEY_PHASE2_CLAIM_TOKEN, null).takeUnless { it.isNullOrBlank() }
        set(value) = prefs.edit().run {
            if (value.isNullOrBlank()) remove(KEY_PHASE2_CLAIM_TOKEN) else putString(KEY_PHASE2_CLAIM_TOKEN, value)
            apply()
        }

    var phase2RoyalBookIdentifier: String?
        get() = prefs.getString(KEY_PHASE2_ROYAL_IDENTIFIER, null).takeUnless { it.isNullOrBlank() }
        set(value) = prefs.edit().run {
            if (value.isNullOrBlank()) remove(KEY_PHASE2_ROYAL_IDENTIFIER) else putString(KEY_PHASE2_ROYAL_IDENTIFIER, value)
            apply()
        }

    var phase2RoyalBookTitle: String?
        get() = prefs.getString(KEY_PHASE2_ROYAL_TITLE, null).takeUnless { it.isNullOrBlank() }
        set(value) = prefs.edit().run {
            if (value.isNullOrBlank()) remove(KEY_PHASE2_ROYAL_TITLE) else putString(KEY_PHASE2_ROYAL_TITLE, value)
            apply()
        }

    var phase2MilestoneReached: Boolean
        get() = prefs.getBoolean(KEY_PHASE2_MILESTONE, false)
        set(value) = prefs.edit().putBoolean(KEY_PHASE2_MILESTONE, value).apply()

    /**
     * The counter defaults to 0 and clamps at 0 on write.
     */
    var guideSeenVersion: Int
        get() = prefs.getInt(KEY_GUIDE_SEEN_VERSION, 0)
        set(value) = prefs.edit().putInt(KEY_GUIDE_SEEN_VERSION, value.coerceAtLeast(0)).apply()

    /**
     * This is the only flag that defaults to true, so sound is on until it is turned off.
     */
    var soundEnabled: Boolean
        get() = prefs.getBoolean(KEY_SOUND_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_SOUND_ENABLED, value).apply()

    var entryIntroAccepted: Boolean
        get() = prefs.getBoolean(KEY_ENTRY_INTRO_ACCEPTED, false)
        set(value) = prefs.edit().putBoolean(KEY_ENTRY_INTRO_ACCEPTED, value).apply()

    /**
     * Defaults to 0 and never stores a negative value.
     */
    var lastSoldierIntroVersion: Int
        get() = prefs.getInt(KEY_LAST_SOLDIER_INTRO_VERSION, 0)
        set(value) = prefs.edit().putInt(KEY_LAST_SOLDIER_INTRO_VERSION, value.coerceAtLeast(0)).apply()

    /**
     * Defaults to 0 and never stores a negative value.
     */
    var lastSoldierStageOneVersion: Int
        get() = prefs.getInt(KEY_LAST_SOLDIER_STAGE_ONE_VERSION, 0)
        set(value) = prefs.edit().putInt(KEY_LAST_SOLDIER_STAGE_ONE_VERSION, value.coerceAtLeast(0)).apply()

    var entryAccessGranted: Boolean
        get() = prefs.getBoolean(KEY_ENTRY_ACCESS_GRANTED, false)
        set(value) = prefs.edit().putBoolean(KEY_ENTRY_ACCESS_GRANTED, value).apply()

    /**
     * The price is held as a Long, defaults to 0 and is clamped at 0 on write.
     */
    var entryPriceToman: Long
        get() = prefs.getLong(KEY_ENTRY_PRICE_TOMAN, 0L)
        set(value) = prefs.edit().putLong(KEY_ENTRY_PRICE_TOMAN, value.coerceAtLeast(0L)).apply()

    /**
     * The order of the steps matters. Sections are applied in sequence, so the fragment step can
     * raise the phase 1 state that the phase1 section just wrote, and the token clean-up at the
     * end sees the final states.
     */
    fun updateFrom(response: MidgardResponse) {
        // The flag is written only when the response carries it, so a null keeps the stored value.
        response.enabled?.let { featureEnabled = it }
        // When phase1 is present, all four fields are written even where the response field is
        // null, so a null identifier or target clears the stored one instead of keeping it.
        response.phase1?.let { phase ->
            state = MidgardPhase1State.from(phase.state)
            boundPublicationIdentifier = phase.bound_publication_identifier
            boundBookTitle = phase.bound_book_title
            targetProgression = phase.target_progression
        }
        response.starter?.let { starter ->
            starterReady = starter.ready == true
            starterPublicationIdentifier = starter.publication_identifier
            starterBookTitle = starter.book_title
        }
        response.player?.let { player ->
            playerCodename = player.codename
            // The codename is written even when null, but a null phase or count falls back to the
            // stored value; for example, a current_phase of null keeps a stored 3 as 3.
            playerCurrentPhase = player.current_phase ?: playerCurrentPhase
            fragmentCount = player.prophecy_fragment_count ?: fragmentCount
        }
        // This value and the claim token below are replaced only when present, so a response
        // without them keeps the previous ones.
        response.fragment_lore_status?.let { fragmentLoreStatus = it }
        response.claim_token?.let { claimToken = it }
        // When a fragment arrives, its title and text replace the stored ones, nulls included.
        response.fragment?.let { fragment ->
            fragmentTitle = fragment.title
            fragmentText = fragment.fragment_text
            // The comparison uses rank, so the state is only raised to P1_FRAGMENT_CLAIMED and
            // never lowered. A state that already ranks higher than P1_FRAGMENT_CLAIMED stays as
            // it is.
            if (state.rank < MidgardPhase1State.P1_FRAGMENT_CLAIMED.rank) {
                state = MidgardPhase1State.P1_FRAGMENT_CLAIMED
            }
        }
        // The faction setters remove the key for a null or blank value, so a present faction with
        // missing fields clears the stored ones.
        response.faction?.let { faction ->
            factionCode = faction.code
            factionTitle = faction.title
        }
        response.team_objective?.let { objective ->
            teamObjectiveTitle = objective.title
            // A null progress or target keeps the stored number, while the title and unit are
            // written through and cleared when null.
            teamObjectiveProgress = objective.progress_value ?: teamObjectiveProgress
            teamObjectiveTarget = objective.target_value ?: teamObjectiveTarget
            teamObjectiveUnit = objective.unit_label
        }
        response.phase2?.let { phase2 ->
            phase2Enabled = phase2.enabled == true
            phase2State = MidgardPhase2State.from(phase2.state)
            phase2WitnessType = phase2.witness_type
            phase2WitnessTitle = phase2.witness?.title
            phase2MissionTitle = phase2.witness?.mission_title
            phase2MissionBody = phase2.witness?.mission_body
            phase2SourceKind = phase2.witness?.source_kind
            phase2BoundPublicationIdentifier = phase2.bound_publication_identifier
            phase2BoundBookTitle = phase2.bound_book_title
            // The phase 2 target and claim token are written directly from the section. The token
            // may be removed again at the end of this method.
            phase2TargetProgression = phase2.target_progression
            phase2ClaimToken = phase2.claim_token
            phase2RoyalBookIdentifier = phase2.royal_book?.publication_identifier
            phase2RoyalBookTitle = phase2.royal_book?.book_title
            // A missing team_matrix or milestone value stores false, so the flag only holds true
            // while the server keeps reporting it.
            phase2MilestoneReached = phase2.team_matrix?.milestone_reached == true
        }
        // Each entry field changes storage only when non-null, so a partial entry section updates
        // only the fields it carries.
        response.entry?.let { entry ->
            entry.intro_accepted?.let { entryIntroAccepted = it }
            entry.access_granted?.let { entryAccessGranted = it }
            entry.price_toman?.let { entryPriceToman = it }
        }
        // Claim tokens are no longer needed once the reward for that phase has been claimed
        if (state.rank >= MidgardPhase1State.P1_FRAGMENT_CLAIMED.rank) claimToken = null
        // This runs after the phase2 section, so a token written from that same response is
        // dropped at once if its state already ranks at or past P2_WITNESS_CLAIMED.
        if (phase2State.rank >= MidgardPhase2State.P2_WITNESS_CLAIMED.rank) phase2ClaimToken = null
    }

    /**
     * These strings are the keys in the stored file. Renaming one makes its earlier value
     * unreachable, and the property falls back to its default.
     */
    companion object {
        /**
         * The name of the preferences file that every instance opens.
         */
        private const val PREFS = "ketabestan_midgard"
        private const val KEY_STATE = "phase1_state"
        private const val KEY_BOUND_IDENTIFIER = "phase1_bound_identifier"
        private const val KEY_BOUND_TITLE = "phase1_bound_title"
        private const val KEY_TARGET = "phase1_target_progression"
        private const val KEY_CLAIM_TOKEN = "phase1_claim_token"
        private const val KEY_FRAGMENT_TITLE = "phase1_fragment_title"
        private const val KEY_FRAGMENT_TEXT = "phase1_fragment_text"
        private const val KEY_FEATURE_ENABLED = "feature_enabled"
        private const val KEY_STARTER_READY = "phase1_starter_ready"
        private const val KEY_STARTER_IDENTIFIER = "phase1_starter_identifier"
        private const val KEY_STARTER_TITLE = "phase1_starter_title"
        private const val KEY_PLAYER_CODENAME = "player_codename"
        private const val KEY_PLAYER_PHASE = "player_current_phase"
        private const val KEY_FRAGMENT_COUNT = "prophecy_fragment_count"
        private const val KEY_FRAGMENT_LORE_STATUS = "phase1_fragment_lore_status"
        private const val KEY_FACTION_CODE = "faction_code"
        private const val KEY_FACTION_TITLE = "faction_title"
        private const val KEY_TEAM_TITLE = "team_objective_title"
        private const val KEY_TEAM_PROGRESS = "team_objective_progress"
        private const val KEY_TEAM_TARGET = "team_objective_target"
        private const val KEY_TEAM_UNIT = "team_objective_unit"
        private const val KEY_PHASE2_ENABLED = "phase2_enabled"
        private const val KEY_PHASE2_STATE = "phase2_state"
        private const val KEY_PHASE2_WITNESS_TYPE = "phase2_witness_type"
        private const val KEY_PHASE2_WITNESS_TITLE = "phase2_witness_title"
        private const val KEY_PHASE2_MISSION_TITLE = "phase2_mission_title"
        private const val KEY_PHASE2_MISSION_BODY = "phase2_mission_body"
        private const val KEY_PHASE2_SOURCE_KIND = "phase2_source_kind"
        private const val KEY_PHASE2_BOUND_IDENTIFIER = "phase2_bound_identifier"
        private const val KEY_PHASE2_BOUND_TITLE = "phase2_bound_title"
        private const val KEY_PHASE2_TARGET = "phase2_target_progression"
        private const val KEY_PHASE2_CLAIM_TOKEN = "phase2_claim_token"
        private const val KEY_PHASE2_ROYAL_IDENTIFIER = "phase2_royal_identifier"
        private const val KEY_PHASE2_ROYAL_TITLE = "phase2_royal_title"
        private const val KEY_PHASE2_MILESTONE = "phase2_milestone_reached"
        private const val KEY_GUIDE_SEEN_VERSION = "experience_guide_seen_version"
        private const val KEY_SOUND_ENABLED = "sound_enabled"
        private const val KEY_ENTRY_INTRO_ACCEPTED = "entry_intro_accepted"
        private const val KEY_LAST_SOLDIER_INTRO_VERSION = "last_soldier_intro_version"
        private const val KEY_LAST_SOLDIER_STAGE_ONE_VERSION = "last_soldier_stage_one_version"
        private const val KEY_ENTRY_ACCESS_GRANTED = "entry_access_granted"
        private const val KEY_ENTRY_PRICE_TOMAN = "entry_price_toman"
    }
}
