/*
 * Holds one artifact decoded from server JSON. The snake_case property names match the JSON keys,
 * and every field defaults to null when its key is missing.
 */
package ir.callarex.app.midgard

data class MidgardArtifactDto(
    val campaign_code: String? = null,
    val faction_code: String? = null,
    val artifact_type_code: String? = null,
    val artifact_code: String? = null,
    val artifact_number: Long? = null,
    val artifact_title: String? = null,
    val source_type: String? = null,
    val source_key: String? = null,
    val source_publication_identifier: String? = null,
    val source_progression: Double? = null,
    val claimed_at: String? = null,
    val newly_contributed: Boolean? = null
)
