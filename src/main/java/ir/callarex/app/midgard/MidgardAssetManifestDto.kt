/*
 * Holds a decoded asset manifest; every field is null when absent.
 */
package ir.callarex.app.midgard

data class MidgardAssetManifestDto(
    val manifest_version: Int? = null,
    val expires_at: Long? = null,
    val assets: List<MidgardRemoteAssetDto>? = null
)
