/*
 * Saves a report of an uncaught exception to a private file and later shows it in a dialog.
 * install wraps the existing default handler: it writes header lines and each cause's class with
 * its stack frames to the file, then passes the error on. show reads that same file and offers to
 * copy it.
 */
package ir.callarex.app.diagnostics

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Looper
import android.os.Process
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.util.Collections
import java.util.Date
import java.util.IdentityHashMap

object CrashReports {
    private const val CRASH_FILE = "last_crash.txt"

    /**
     * Set on the first install so a later call does not wrap this handler inside itself.
     */
    @Volatile private var installed = false

    fun install(app: Application) {
        if (installed) return
        installed = true
        // Captured before replacement so the earlier handler still receives the error after the
        // report is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                val report = buildString {
                    appendLine("Ketabestan crash")
                    appendLine("Time: ${Date()}")
                    appendLine("Android API: ${Build.VERSION.SDK_INT}")
                    appendLine("Main thread: ${thread === Looper.getMainLooper().thread}")
                    // Walk the cause chain, stopping at cycles by identity
                    var depth = 0
                    // Identity-based, so throwables whose equals treats them as the same still
                    // count as distinct, and a chain that loops back ends.
                    val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
                    var current: Throwable? = error
                    // For an error whose cause's cause is the error itself, two entries are
                    // written and then add returns false; chains stop after twelve entries of at
                    // most 80 frames each.
                    while (depth < 12 && current != null && seen.add(current)) {
                        appendLine(if (depth == 0) "Exception: " + current.javaClass.name else "Caused by: " + current.javaClass.name)
                        current.stackTrace.take(80).forEach { frame -> appendLine("  at $frame") }
                        current = current.cause
                        depth++
                    }
                }.take(48_000)
                // Overwrites any earlier report, so only the latest crash is kept.
                File(app.filesDir, CRASH_FILE).writeText(report, Charsets.UTF_8)
            } catch (e: Throwable) {
            } finally { previous?.uncaughtException(thread, error) ?: Process.killProcess(Process.myPid()).also { System.exit(10) } }
        }
    }

    fun show(activity: AppCompatActivity) {
        // A missing file or a failed read gives null, which selects the placeholder message.
        val report = try { File(activity.filesDir, CRASH_FILE).takeIf { it.isFile }?.readText(Charsets.UTF_8)?.take(48_000) } catch (e: Throwable) { null }
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle("آخرین خطای برنامه")
            .setMessage(report ?: "هنوز خطای متوقف‌کننده‌ای با این نسخه ثبت نشده است.")
            .setNegativeButton("بستن", null)
        // The copy button is added only when a report was read.
        if (report != null) dialog.setPositiveButton("کپی گزارش") { _, _ ->
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("Ketabestan crash", report))
            Toast.makeText(activity, "گزارش خطا کپی شد.", Toast.LENGTH_SHORT).show()
        }
        dialog.show()
    }
}
