/*
 * Prepares the narration media for the last-soldier sequence: fixed sets of intro and stage-one
 * images held by MidgardAssetCache and, when the server config selects the legacy mode, the
 * halilrud voice model installed through VoiceModelManager. The ready methods only check what is
 * already on disk and return null if anything is absent. The download methods fetch the asset
 * manifest, download what is required and report progress on one byte scale. Every public method
 * runs on Dispatchers.IO and reads the narration mode before doing anything else. Stage-one
 * download expects the voice model to have been installed earlier by downloadAll.
 */
package ir.callarex.app.midgard

import android.content.Context
import ir.callarex.app.reader.tts.voice.InstalledVoiceModel
import ir.callarex.app.reader.tts.voice.VoiceModelManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LastSoldierMediaCoordinator(
    context: Context,
    private val repository: MidgardRepository,
    private val assetCache: MidgardAssetCache,
) {
    private val appContext = context.applicationContext

    /**
     * Returns intro image files keyed by image key, or null when legacy mode has no installed
     * model or any intro image is not cached. The return inside buildMap discards the partial map.
     * In legacy mode it also selects the installed model as a side effect.
     */
    suspend fun readyMedia(): Map<String, File>? = withContext(Dispatchers.IO) {
        val recorded = usesRecordings()
        val model = installedHalilrud()
        if (!recorded && model == null) return@withContext null
        buildMap {
            for (key in REQUIRED_IMAGE_KEYS) put(key, assetCache.resolve(key) ?: return@withContext null)
            if (!recorded && model != null) VoiceModelManager.get(appContext).selectInstalled(model)
        }
    }

    /**
     * Installs the voice model only in legacy mode when none is installed, then syncs the intro
     * images. Model bytes fill the first part of the progress scale and images are offset after
     * them. For example, a 40 MB model plus a 1 MB config and 9 MB of images gives a total of 50
     * MB, so 5 MB of images reports 46 MB.
     */
    suspend fun downloadAll(
        onProgress: (Progress) -> Unit,
    ): Map<String, File> = withContext(Dispatchers.IO) {
        val manager = VoiceModelManager.get(appContext)
        val recorded = usesRecordings()
        var installedModel = if (recorded) null else installedHalilrud()
        val descriptor = if (recorded || installedModel != null) null else manager.fetchCatalog()
            .firstOrNull { it.id == REQUIRED_VOICE_ID }
            ?: error("مدل صوتی هلیل‌رود در پنل سرور فعال یا کامل نشده است.")
        val manifest = repository.assetManifest(1).getOrThrow()
        val images = manifest.assets.orEmpty().filter { it.key in REQUIRED_IMAGE_KEYS }
        val foundKeys = images.mapNotNull { it.key }.toSet()
        val missing = REQUIRED_IMAGE_KEYS - foundKeys
        // This runs before any model download, so an incomplete image set on the server aborts
        // without fetching the model.
        if (missing.isNotEmpty()) error("بستهٔ تصویری آخرین سرباز روی سرور کامل نیست: ${missing.joinToString()}")

        val modelTotal = if (descriptor == null) 0L else descriptor.modelSize + descriptor.configSize
        // The descriptor is null in recorded mode or when a model is already installed, which
        // skips this size check.
        if (descriptor != null && descriptor.modelSize <= 0L || descriptor?.configSize.let { it != null && it <= 0L }) {
            error("اندازهٔ فایل‌های مدل هلیل‌رود در کاتالوگ سرور معتبر نیست.")
        }
        val imageTotal = images.sumOf { it.size_bytes ?: 0L }
        // Clamped to at least 1 so the total is never zero, for example in recorded mode when the
        // manifest entries lack size_bytes.
        val total = (modelTotal + imageTotal).coerceAtLeast(1L)
        if (descriptor != null) {
            onProgress(Progress(0L, total, "در حال دانلود مدل صوتی هلیل‌رود…"))
            // The callback's own total is ignored, and clamping to modelTotal keeps model progress
            // out of the image range.
            installedModel = manager.install(descriptor) { downloaded, _ ->
                onProgress(Progress(downloaded.coerceAtMost(modelTotal), total, "در حال دانلود مدل صوتی هلیل‌رود…"))
            }
        }
        // Selects either the model found earlier or the one just installed. It does nothing in
        // recorded mode.
        installedModel?.let { manager.selectInstalled(it) }
        val updated = assetCache.synchronize(manifest.copy(assets = images), setOf("phase1")) { downloaded, _ ->
            onProgress(Progress((modelTotal + downloaded).coerceAtMost(total), total, "در حال دریافت تصاویر روایت…"))
        }.getOrThrow()
        // Prefers the freshly synchronized file and falls back to the cache, throwing if neither
        // has the key.
        REQUIRED_IMAGE_KEYS.associateWith { key ->
            updated[key] ?: assetCache.resolve(key) ?: error("تصویر $key پس از دانلود در دسترس نیست.")
        }.also { onProgress(Progress(total, total, "رسانه‌های روایت آماده‌اند.")) }
    }

    suspend fun readyStageOneMedia(): Map<String, File>? = withContext(Dispatchers.IO) {
        val recorded = usesRecordings()
        val model = installedHalilrud()
        if (!recorded && model == null) return@withContext null
        buildMap {
            for (key in STAGE_ONE_IMAGE_KEYS) put(key, assetCache.resolve(key) ?: return@withContext null)
            if (!recorded && model != null) VoiceModelManager.get(appContext).selectInstalled(model)
        }
    }

    /**
     * Downloads only the stage-one images and never the voice model. In legacy mode it throws if
     * the model is missing, and otherwise selects it before fetching.
     */
    suspend fun downloadStageOneMedia(
        onProgress: (Progress) -> Unit,
    ): Map<String, File> = withContext(Dispatchers.IO) {
        val recorded = usesRecordings()
        val model = installedHalilrud()
        if (!recorded && model == null) {
            error("مدل صوتی هلیل‌رود نصب نشده است؛ ابتدا رسانه‌های ورود را آماده کنید.")
        }
        if (!recorded && model != null) VoiceModelManager.get(appContext).selectInstalled(model)
        val manifest = repository.assetManifest(1).getOrThrow()
        val images = manifest.assets.orEmpty().filter { it.key in STAGE_ONE_IMAGE_KEYS }
        val foundKeys = images.mapNotNull { it.key }.toSet()
        val missing = STAGE_ONE_IMAGE_KEYS - foundKeys
        if (missing.isNotEmpty()) {
            error("تصاویر مرحلهٔ نخست روی سرور کامل نیست: ${missing.joinToString()}")
        }

        val total = images.sumOf { it.size_bytes ?: 0L }.coerceAtLeast(1L)
        val updated = assetCache.synchronize(manifest.copy(assets = images), setOf("phase1")) { downloaded, _ ->
            onProgress(Progress(downloaded.coerceAtMost(total), total, "در حال دریافت شش پردهٔ مأموریت نخست…"))
        }.getOrThrow()
        STAGE_ONE_IMAGE_KEYS.associateWith { key ->
            updated[key] ?: assetCache.resolve(key) ?: error("تصویر $key پس از دانلود در دسترس نیست.")
        }.also { onProgress(Progress(total, total, "پردهٔ نخست آماده است.")) }
    }

    /**
     * When several installs share the id, it picks the one whose model file was modified most
     * recently.
     */
    private fun installedHalilrud(): InstalledVoiceModel? = VoiceModelManager.get(appContext)
        .installedVoices()
        .filter { it.id == REQUIRED_VOICE_ID }
        .maxByOrNull { it.modelFile.lastModified() }

    // Recorded narration is used unless the server config switches to the legacy voice model.
    private suspend fun usesRecordings(): Boolean =
        GameRuntimeClient(appContext).request("config").optString("narration_mode", "recorded") != "legacy"

    /**
     * In every value built here, downloaded never exceeds total.
     */
    data class Progress(val downloaded: Long, val total: Long, val label: String)

    companion object {
        const val REQUIRED_VOICE_ID = "halilrud"
        /**
         * Adding a key makes both readyMedia and downloadAll require it from the manifest and the
         * cache.
         */
        val REQUIRED_IMAGE_KEYS = listOf(
            "last_soldier_intro_01",
            "last_soldier_intro_02",
            "last_soldier_intro_03",
            "last_soldier_intro_04",
            "last_soldier_intro_05",
            "last_soldier_intro_06",
        )
        val STAGE_ONE_IMAGE_KEYS = listOf(
            "last_soldier_stage1_01",
            "last_soldier_stage1_02",
            "last_soldier_stage1_03",
            "last_soldier_stage1_04",
            "last_soldier_stage1_05",
            "last_soldier_stage1_06",
        )
    }
}
