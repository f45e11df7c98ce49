/*
 * Runs the voice model manager against the served catalogue: it fetches the catalogue, downloads
 * and checks a voice's files, installs and selects the voice, and loads the installed model for
 * inference. Each test takes the catalogued voice "halilrud" and varies its version, sizes or
 * checksum with copy.
 */
package ir.callarex.app.reader.tts

import ir.callarex.app.AppTestRunner
import ir.callarex.app.reader.tts.voice.VoiceModelManager
import ir.callarex.app.tts.PhonemeMapper
import ir.callarex.app.tts.PiperOnnxModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class VoiceModelManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = VoiceModelManager.get(app)

    @Test
    fun downloadsChecksInstallsAndSelectsTheCataloguedVoice() = runBlocking {
        val voice = manager.fetchCatalog().single { it.id == "halilrud" }

        val installed = manager.install(voice)
        // The model sits at <root>/<id>/<version>/model.onnx, so three parents up is the root, and
        // the test rebuilds the version directory from it.
        val dir = File(installed.modelFile.parentFile!!.parentFile!!.parentFile, "halilrud/1.0.0")
        // Exactly the model, its config and an installed.json record, with no leftover download
        // files.
        assertEquals(setOf("model.onnx", "config.json", "installed.json"), dir.list()!!.toSet())
        assertEquals(voice.modelSize, installed.modelFile.length())
        assertTrue(manager.isInstalled(voice))
        manager.selectInstalled(installed)
        assertEquals(installed, manager.selectedInstalledVoice())

        // The installed voice's model turns phoneme ids into PCM.
        assertTrue(PhonemeMapper.initialize(installed.configFile))
        // A short fixed id sequence must come out as non-empty PCM that is not all silence.
        val pcm = PiperOnnxModel(installed.modelFile, installed.sampleRate).infer(intArrayOf(1, 0, 12, 0, 30, 0, 2))
        assertTrue(pcm.isNotEmpty() && pcm.any { it != 0.toShort() })
    }

    @Test
    fun installsAndSelectsAVoiceCataloguedWithoutSizes() = runBlocking {
        // No size in the catalogue means an unknown size, which the download accepts.
        val voice = manager.fetchCatalog().single { it.id == "halilrud" }.copy(modelSize = 0, configSize = 0)
        manager.install(voice)
        // Selecting by catalogue entry records the voice's id.
        manager.select(voice)
        assertEquals("halilrud", manager.selectedVoiceId())
    }

    @Test
    fun refusesAFileWhoseChecksumDiffersFromTheCatalogue() = runBlocking {
        // A version that is not otherwise installed, paired with a checksum the downloaded model
        // does not match.
        val voice = manager.fetchCatalog().single { it.id == "halilrud" }
            .copy(version = "0.9.0", modelSha256 = "0".repeat(64))
        try {
            manager.install(voice)
            fail("a file that does not match its checksum must not be installed")
        } catch (e: IllegalStateException) {
            // The refusal is an IllegalStateException that carries the user-facing message.
            assertEquals("امضای SHA-256 فایل صدا معتبر نیست.", e.message)
        }
        // Nothing of the refused version is left among the installed voices.
        assertTrue(manager.installedVoices().none { it.version == "0.9.0" })
    }
}
