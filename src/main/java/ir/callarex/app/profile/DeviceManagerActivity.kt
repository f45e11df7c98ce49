/*
 * Supplies device and app descriptors as plain strings. The id comes from DeviceUtils, and the
 * name, OS and app version are built from Build and the package info. The longer-named functions
 * only forward to the short ones.
 */
package ir.callarex.app.profile

import android.content.Context
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat

object DeviceManagerActivity {
    fun id(ctx: Context): String = DeviceUtils.id(ctx)

    fun name(): String = "${Build.MANUFACTURER} ${Build.MODEL}"
    fun os(): String = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
    fun app(ctx: Context): String {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        val longVer = PackageInfoCompat.getLongVersionCode(pi)
        // A null versionName shows as a dash, followed by the long version code in parentheses.
        return "${pi.versionName ?: "-"} ($longVer)"
    }

    fun deviceId(ctx: Context): String = id(ctx)
    fun deviceName(): String = name()
    fun osVersion(): String = os()
    fun appVersion(ctx: Context): String = app(ctx)
}
