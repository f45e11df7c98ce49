/*
 * Copies the bundled eSpeak-NG data asset tree into app storage and checks that the Persian files
 * it needs are present. installIfNeeded drives the work on the IO dispatcher. For each of two
 * target roots, installOne decides whether to reuse the existing copy or to wipe it and recopy it
 * through copyAssetTree. createCompatibilityAliases then duplicates Persian files under alternate
 * paths, and finally the primary copy is validated and logged. Both roots share the same asset
 * source, marker format and alias rules, but only the filesDir copy is validated and returned.
 */
package ir.callarex.app.tts

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object EspeakAssetInstaller {

    private const val TAG = "EspeakInstaller"

    private const val ASSET_ROOT = "espeak-ng-data"
    /**
     * Written into each install marker. An existing install whose marker lacks this exact value is
     * wiped and recopied, so changing it forces a reinstall on the next call.
     */
    private const val INSTALLER_VERSION = "ubuntu-espeak-data-v2"

    /**
     * Paths relative to the data root that must be regular files. A missing one makes installOne
     * reinstall and makes validateHardRequirements throw.
     */
    private val hardRequiredFiles = listOf(
        "phondata",
        "phonindex",
        "phontab",
        "fa_dict",
        "lang/ira/fa"
    )

    /**
     * These paths are only reported; their absence logs a warning and never blocks installation.
     */
    private val recommendedFiles = listOf(
        "version",
        "intonations",
        "en_dict",
        "phondata-manifest",
        "lang/ira/fa-Latn",
        "voices/ira/fa",
        "voices/fa"
    )

    /**
     * Returns the primary data root after installing both copies. Throws IllegalStateException if
     * the primary copy still lacks a hard-required file after aliasing.
     */
    suspend fun installIfNeeded(context: Context): File = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext

        val filesDirRoot = File(appContext.filesDir, ASSET_ROOT)
        val appVoicesRoot = File(appContext.getDir("voices", Context.MODE_PRIVATE), ASSET_ROOT)

        // The filesDir copy is the primary one; the app-voices copy is a mirror.
        installOne(appContext, filesDirRoot, label = "primary-filesDir")
        installOne(appContext, appVoicesRoot, label = "mirror-appVoices")

        // Create compatibility aliases in both roots.
        createCompatibilityAliases(filesDirRoot)
        createCompatibilityAliases(appVoicesRoot)

        // Only the primary root is validated; an incomplete mirror is not reported here.
        validateHardRequirements(filesDirRoot)
        logRecommendedWarnings(filesDirRoot)
        logTreeSummary(filesDirRoot)

        return@withContext filesDirRoot
    }

    /**
     * Reuses outDir only when it exists, has every hard-required file, is not judged stale and its
     * marker names the current installer version. Otherwise the directory is deleted and the whole
     * asset tree is recopied.
     */
    private fun installOne(
        context: Context,
        outDir: File,
        label: String
    ) {
        val marker = File(outDir, ".installed_by_readium_tts")
        // A missing or unreadable marker yields no version line, so the check below fails and
        // forces a reinstall.
        val oldMarkerText = runCatching { marker.readText() }.getOrDefault("")

        val markerHasCurrentVersion =
            oldMarkerText.contains("installerVersion=$INSTALLER_VERSION")

        val alreadyInstalled =
            outDir.exists() &&
                hasHardRequired(outDir) &&
                !isProbablyStale(outDir) &&
                markerHasCurrentVersion

        if (alreadyInstalled) {
            Log.d(TAG, "✅ $label eSpeak-NG data already installed: ${outDir.absolutePath}")
            return
        }

        Log.d(TAG, "📦 Installing $label eSpeak-NG data → ${outDir.absolutePath}")

        // Clears any partial or older tree so that files absent from the current assets do not
        // survive; the old marker is deleted with it.
        outDir.deleteRecursively()

        copyAssetTree(context.assets, ASSET_ROOT, outDir)
        createCompatibilityAliases(outDir)

        // The marker is written last, so an install interrupted during copying leaves no current
        // marker and is redone on the next call.
        marker.writeText(
            buildString {
                appendLine("assetRoot=$ASSET_ROOT")
                appendLine("installerVersion=$INSTALLER_VERSION")
                appendLine("installedAt=${System.currentTimeMillis()}")
            }
        )
    }

    private fun hasHardRequired(dir: File): Boolean {
        return hardRequiredFiles.all { relPath ->
            File(dir, relPath).isFile
        }
    }

    private fun missingHardRequired(dir: File): List<String> {
        return hardRequiredFiles.filterNot { relPath ->
            File(dir, relPath).isFile
        }
    }

    private fun missingRecommended(dir: File): List<String> {
        return recommendedFiles.filterNot { relPath ->
            File(dir, relPath).isFile
        }
    }

    /**
     * Flags two layouts as stale: fa_dict absent while fa_list_dict is present, or voices/ira/fa
     * present without lang/ira/fa. A missing directory also counts as stale.
     */
    private fun isProbablyStale(dir: File): Boolean {
    if (!dir.exists()) return true

    // fa_dict missing but fa_list_dict exists.
    val hasFaDict = File(dir, "fa_dict").isFile
    val hasV1FaListDict = File(dir, "fa_list_dict").isFile

    if (!hasFaDict && hasV1FaListDict) {
        return true
    }

    // Persian voice file only under voices/, not under lang/.
    val hasLangFa = File(dir, "lang/ira/fa").isFile
    val hasVoicesFa = File(dir, "voices/ira/fa").isFile

    if (!hasLangFa && hasVoicesFa) {
        return true
    }

    return false
}

    /**
     * Logs each missing path and then throws. For example, a missing fa_dict produces a message
     * ending in "Missing hard-required files=[fa_dict]".
     */
    private fun validateHardRequirements(dir: File) {
        val missing = missingHardRequired(dir)

        if (missing.isNotEmpty()) {
            Log.e(TAG, "❌ eSpeak data is incomplete at ${dir.absolutePath}")
            missing.forEach { rel ->
                Log.e(TAG, "❌ Missing hard-required file: $rel")
            }

            throw IllegalStateException(
                "Incomplete espeak-ng-data at ${dir.absolutePath}. " +
                    "Missing hard-required files=$missing"
            )
        }

        Log.d(TAG, "✅ Hard-required Persian eSpeak files exist at ${dir.absolutePath}")
    }

    private fun logRecommendedWarnings(dir: File) {
        val missing = missingRecommended(dir)

        if (missing.isEmpty()) {
            Log.d(TAG, "✅ Recommended upstream runtime files also exist.")
        } else {
            Log.w(
                TAG,
                "⚠️ Recommended upstream files are missing, but not blocking this bundle: $missing"
            )
        }
    }

    private fun logTreeSummary(dir: File) {
        Log.d(TAG, "📁 eSpeak data ready at: ${dir.absolutePath}")

        // Merges both lists with extra Persian dictionary-source paths and removes duplicates so
        // each path is logged once. Size is reported as -1 for a path that does not exist.
        val interesting = (
            hardRequiredFiles +
                recommendedFiles +
                listOf(
                    "fa_list_dict",
                    "dictsource/fa_list",
                    "dictsource/fa_rules",
                    "lang/fa_list",
                    "rules/fa_rules"
                )
            ).distinct()

        interesting.forEach { rel ->
            val file = File(dir, rel)
            Log.d(
                TAG,
                "🔎 $rel → exists=${file.isFile} size=${if (file.exists()) file.length() else -1L}"
            )
        }
    }

    /**
     * AssetManager.list returns no children for a file, so an empty listing is treated as a file
     * to copy. Otherwise outFile becomes a directory and each child recurses. For example,
     * espeak-ng-data/lang/ira/fa lists nothing and is streamed to outDir/lang/ira/fa.
     */
    private fun copyAssetTree(
        assetManager: AssetManager,
        assetPath: String,
        outFile: File
    ) {
        val children = assetManager.list(assetPath)

        if (children.isNullOrEmpty()) {
            outFile.parentFile?.mkdirs()

            assetManager.open(assetPath).use { input ->
                outFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }

            Log.d(TAG, "♻️ Copied: $assetPath → ${outFile.absolutePath}")
            return
        }

        outFile.mkdirs()

        for (child in children) {
            copyAssetTree(
                assetManager = assetManager,
                assetPath = "$assetPath/$child",
                outFile = File(outFile, child)
            )
        }
    }

    /**
     * Each copy runs only when its source is a file and its target is absent. Existing files are
     * never overwritten, and repeated calls change nothing once the targets exist.
     */
    private fun createCompatibilityAliases(root: File) {
        copyIfMissing(
            src = File(root, "lang/ira/fa"),
            dst = File(root, "voices/ira/fa")
        )

        copyIfMissing(
            src = File(root, "lang/ira/fa-Latn"),
            dst = File(root, "voices/ira/fa-Latn")
        )

        copyIfMissing(
            src = File(root, "lang/ira/fa"),
            dst = File(root, "voices/fa")
        )

        // Fallback for voices/fa. It takes effect only when lang/ira/fa was absent, because
        // otherwise the earlier call already created voices/fa.
        copyIfMissing(
            src = File(root, "voices/ira/fa"),
            dst = File(root, "voices/fa")
        )

        copyIfMissing(
            src = File(root, "dictsource/fa_list"),
            dst = File(root, "lang/fa_list")
        )

        copyIfMissing(
            src = File(root, "dictsource/fa_rules"),
            dst = File(root, "rules/fa_rules")
        )

        // Supplies fa_dict from fa_list_dict when only that file is bundled, which also lets the
        // hard-required check pass.
        copyIfMissing(
            src = File(root, "fa_list_dict"),
            dst = File(root, "fa_dict")
        )
    }

    /**
     * Copy failures are logged and swallowed so that one alias cannot abort installation. A
     * hard-required target that is still missing is caught later by validateHardRequirements.
     */
    private fun copyIfMissing(src: File, dst: File) {
        if (!src.isFile || dst.exists()) return

        runCatching {
            dst.parentFile?.mkdirs()
            src.copyTo(dst)
            Log.d(TAG, "🪞 Alias created: ${src.absolutePath} → ${dst.absolutePath}")
        }.onFailure { e ->
            Log.w(TAG, "⚠️ Could not create alias ${dst.absolutePath}: ${e.message}")
        }
    }
}
