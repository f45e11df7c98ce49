/*
 * Produces a device id that stays the same across calls and process restarts. It is cached in
 * memory, mirrored to a no-backup file and to private preferences, and tied to the Android ID.
 * id() picks the first usable source in priority order, writes the winner back to both stores, and
 * then caches it. The descriptor functions build the same strings as DeviceManagerActivity.
 */
package ir.callarex.app.profile

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.util.UUID

object DeviceUtils {
    /**
     * Set only at the end of id(), so later calls skip all file, preference and settings reads.
     */
    @Volatile private var cachedId: String? = null

    @Synchronized
    fun id(ctx: Context): String {
        cachedId?.let { return it }
        val appContext = ctx.applicationContext
        val idFile = File(appContext.noBackupFilesDir, DEVICE_ID_FILE)
        val prefs = appContext.getSharedPreferences(DEVICE_ID_PREFS, Context.MODE_PRIVATE)
        // A blank value or the listed invalid constant counts as having no Android ID (null).
        val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            ?.trim()
            ?.takeIf { it.isNotBlank() && it != INVALID_ANDROID_ID }
        // A missing or unreadable file yields an empty string, so the choice falls through to the
        // next source.
        val fileId = runCatching { idFile.readText().trim() }.getOrDefault("")
        val prefsId = prefs.getString(KEY_DEVICE_ID, null)?.trim().orEmpty()
        val previousAndroidId = prefs.getString(KEY_ANDROID_ANCHOR, null)?.trim().orEmpty()

        // The stored file wins; a stored id is kept only while its Android ID anchor still matches.
        val deviceId = when {
            fileId.isNotBlank() -> fileId
            // For example, if the file is gone and prefs hold X with anchor A: X is kept while the
            // Android ID is still A, but if it is now B, then B becomes the id.
            prefsId.isNotBlank() && androidId != null && androidId == previousAndroidId -> prefsId
            androidId != null -> androidId
            else -> UUID.randomUUID().toString()
        }
        // Write failures are swallowed, so the preferences below still record the chosen id.
        if (fileId != deviceId) {
            runCatching {
                idFile.parentFile?.mkdirs()
                idFile.writeText(deviceId)
            }
        }
        // commit() writes synchronously. A missing Android ID is stored as an empty anchor, which
        // never matches because the prefs branch needs a non-null Android ID.
        prefs.edit()
            .putString(KEY_DEVICE_ID, deviceId)
            .putString(KEY_ANDROID_ANCHOR, androidId.orEmpty())
            .commit()
        cachedId = deviceId
        return deviceId
    }

    fun name(): String = "${Build.MANUFACTURER} ${Build.MODEL}"
    fun os(): String = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
    fun app(ctx: Context): String {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        val longVer = PackageInfoCompat.getLongVersionCode(pi)
        return "${pi.versionName ?: "-"} ($longVer)"
    }

    fun deviceId(ctx: Context): String = id(ctx)
    fun deviceName(): String = name()
    fun osVersion(): String = os()
    fun appVersion(ctx: Context): String = app(ctx)

    private const val DEVICE_ID_PREFS = "ketabestan_device_identity"
    private const val DEVICE_ID_FILE = "ketabestan_device_id"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_ANDROID_ANCHOR = "android_anchor"
    private const val INVALID_ANDROID_ID = "9774d56d682e549c"
}
