/*
 * Writes a Readium audiobook package for tests: a zip holding manifest.json, whose readingOrder
 * lists one WAV per chapter, followed by the WAV files themselves. Each chapter is a sine tone
 * SECONDS long, generated in memory as 8 kHz, 16-bit mono PCM with a hand-built RIFF header. The
 * file name comes from the identifier's hashCode, so building the same identifier again in the
 * same directory overwrites the same file.
 */
package ir.callarex.app.reader.audio

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/** A small Readium audiobook package: manifest.json and one short WAV tone per chapter. */
object AudiobookKit {
    /**
     * The duration written in the manifest and the number of samples in every WAV both come from
     * this value.
     */
    const val SECONDS = 20

    fun make(dir: File, identifier: String, title: String = "صدای دریا", chapters: Int = 2): File {
        // mkdirs runs first, so the directory may be missing; a negative hashCode gives a name
        // starting with a minus sign.
        val file = File(dir.apply { mkdirs() }, "${identifier.hashCode()}.audiobook")
        val readingOrder = JSONArray()
        (1..chapters).forEach {
            // Chapter n is listed as chn.wav with a 20-second duration.
            readingOrder.put(JSONObject().put("href", "ch$it.wav").put("type", "audio/wav").put("duration", SECONDS).put("title", "بخش $it"))
        }
        val manifest = JSONObject()
            .put("metadata", JSONObject().put("identifier", identifier).put("title", title)
                .put("conformsTo", "https://readium.org/webpub-manifest/profiles/audiobook"))
            .put("readingOrder", readingOrder)
        ZipOutputStream(file.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json")); zip.write(manifest.toString().toByteArray())
            (1..chapters).forEach { zip.putNextEntry(ZipEntry("ch$it.wav")); zip.write(wav(220.0 * (it + 1))) }
        }
        return file
    }

    /** 8 kHz mono 16-bit PCM. */
    private fun wav(hertz: Double, rate: Int = 8000): ByteArray {
        // At the default rate this is 8000 × 20 = 160000 samples, or 320000 bytes of PCM.
        val samples = rate * SECONDS
        val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Amplitude 8000 keeps every sample well inside the signed 16-bit range.
        repeat(samples) { pcm.putShort((sin(2 * Math.PI * hertz * it / rate) * 8000).toInt().toShort()) }
        // The 44-byte header: RIFF size 36 plus the data length, a 16-byte fmt chunk with format 1
        // (PCM), one channel, the rate, rate × 2 bytes per second, a block align of 2 and 16 bits
        // per sample, then the data length.
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        return ByteArrayOutputStream().apply { write(head.array()); write(pcm.array()) }.toByteArray()
    }
}
