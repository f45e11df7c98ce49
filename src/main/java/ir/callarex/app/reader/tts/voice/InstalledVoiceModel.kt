/*
 * Installed voice model record that pairs its metadata with the local model and config files.
 */
package ir.callarex.app.reader.tts.voice

import java.io.File

data class InstalledVoiceModel(
    val id: String,
    val displayName: String,
    val version: String,
    val sampleRate: Int,
    val modelFile: File,
    val configFile: File
)
