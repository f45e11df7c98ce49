package ir.callarex.app.security

import android.os.Build
import android.os.Debug
import java.io.File

/**
 * In-process anti-tamper checks (debugger, tracer, injection frameworks in
 * /proc/self/maps, test-keys ROM, root binaries). Returns a human-readable
 * reason for the first check that fails, or null when nothing suspicious is
 * detected. These are cheap, best-effort checks, not a guarantee.
 */
object TamperDetector {

    private val suspiciousMapTokens = listOf(
        "frida", "gum-js-loop", "gmain", "linjector", "xposed", "substrate", "riru", "zygisk"
    )

    /**
     * Checks run in this order and the first hit is returned, so reordering changes which reason
     * is reported when several apply.
     */
    fun detect(): String? {
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            return "اشکال‌زدای فعال"
        }
        // A null TracerPid, from an unreadable file or a missing field, counts as no tracer.
        tracerPid()?.let { if (it > 0) return "ردیاب پردازش فعال" }
        loadedInjectionFramework()?.let { return "چارچوب تزریق کد ($it)" }
        // Build.TAGS may be null, which counts as not test-keys.
        if (Build.TAGS?.contains("test-keys") == true) {
            return "رام با کلید آزمایشی"
        }
        if (rootBinaryExists()) {
            return "دسترسی روت"
        }
        return null
    }

    /** Non-zero TracerPid in /proc/self/status means an external tracer is attached. */
    private fun tracerPid(): Int? = runCatching {
        File("/proc/self/status").useLines { lines ->
            lines.firstOrNull { it.startsWith("TracerPid:") }
                ?.substringAfter(':')?.trim()?.toIntOrNull()
        }
    }.getOrNull()

    /** Returns the first suspicious token found in the process memory map, if any. */
    private fun loadedInjectionFramework(): String? = runCatching {
        // Lines are lowercased before matching, so every token must stay lowercase. A read error
        // yields null instead of throwing.
        File("/proc/self/maps").useLines { lines ->
            lines.map { it.lowercase() }
                .mapNotNull { line -> suspiciousMapTokens.firstOrNull { line.contains(it) } }
                .firstOrNull()
        }
    }.getOrNull()

    private fun rootBinaryExists(): Boolean = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/data/local/su",
        "/data/local/bin/su", "/data/local/xbin/su", "/data/adb/magisk", "/sbin/.magisk"
    ).any { File(it).exists() }
}
