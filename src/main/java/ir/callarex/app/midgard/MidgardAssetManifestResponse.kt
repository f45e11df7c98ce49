/*
 * Holds a manifest reply: a success flag defaulting to false, plus an optional message and
 * manifest.
 */
package ir.callarex.app.midgard

data class MidgardAssetManifestResponse(
    val success: Boolean = false,
    val message: String? = null,
    val manifest: MidgardAssetManifestDto? = null
)
