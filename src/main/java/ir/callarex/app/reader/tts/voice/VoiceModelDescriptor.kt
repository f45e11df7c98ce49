/*
 * Downloadable voice model description, with remote URLs, expected SHA-256 digests and sizes for
 * both files.
 */
package ir.callarex.app.reader.tts.voice

data class VoiceModelDescriptor(
    val id: String,
    val displayName: String,
    val version: String,
    val sampleRate: Int,
    val modelUrl: String,
    val configUrl: String,
    val modelSha256: String,
    val configSha256: String,
    val modelSize: Long,
    val configSize: Long
)
