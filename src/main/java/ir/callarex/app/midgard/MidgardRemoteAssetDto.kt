/*
 * Describes one remote asset; every field is nullable and defaults to null, so absent values
 * arrive as null.
 */
package ir.callarex.app.midgard

data class MidgardRemoteAssetDto(
    val key: String? = null,
    val version: String? = null,
    val scope: String? = null,
    val mime_type: String? = null,
    val url: String? = null,
    val sha256: String? = null,
    val size_bytes: Long? = null,
    val download_policy: String? = null,
    val ephemeral: Boolean? = null,
)
