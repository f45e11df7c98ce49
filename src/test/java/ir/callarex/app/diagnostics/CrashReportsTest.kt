/*
 * Checks that CrashReports.install writes an uncaught exception, with its cause, to last_crash.txt
 * in filesDir and passes the throwable on to the handler it found. It then checks that the profile
 * tab's crash report row shows that report and copies it to the clipboard. The default handler and
 * the private static installed flag are both changed for the test and restored in finally, so
 * later tests see them as before.
 */
package ir.callarex.app.diagnostics

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import ir.callarex.app.AppTestRunner
import ir.callarex.app.R
import ir.callarex.app.profile.ProfileFragment
import ir.callarex.app.profile.ProfileTestKit
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class CrashReportsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun uncaughtCrashIsWrittenAndShownWithCopy() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // The private installed flag is reached by reflection and set to false so install runs
        // again even if an earlier test already installed it.
        val installed = CrashReports::class.java.getDeclaredField("installed").apply { isAccessible = true }
        val wasInstalled = installed.getBoolean(null)
        var passedOn: Throwable? = null
        // The app's handler chains to the one it finds (or ends the process): a recording one in
        // its place keeps the test JVM alive; both are put back afterwards.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        installed.setBoolean(null, false)
        try {
            CrashReports.install(app)
            val crash = IllegalStateException("boom", IllegalArgumentException("cause"))
            // An exception thrown in a new thread goes to the default handler; join waits so
            // passedOn is set before the assertion.
            Thread { throw crash }.apply { start(); join() }
            // assertSame shows the app's handler passed on the very same throwable.
            assertSame(crash, passedOn)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
            installed.setBoolean(null, wasInstalled)
        }
        val report = File(app.filesDir, "last_crash.txt").readText()
        // The report text is the assertion message, so a failure prints what was written.
        assertTrue(report, report.contains("Exception: java.lang.IllegalStateException") && report.contains("Caused by: java.lang.IllegalArgumentException"))

        // The profile tab's "crash report" row opens it.
        ProfileTestKit.host(ProfileFragment()).findViewById<View>(R.id.profileCrashReport).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button's label is checked, then it is clicked to copy.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).apply { assertEquals("کپی گزارش", text.toString()) }.performClick()
        // Runs posted main-looper work so the copy and its toast have happened before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The clipboard must hold exactly the file's contents.
        assertEquals(report, clip.getItemAt(0).text.toString())
        assertEquals("گزارش خطا کپی شد.", ShadowToast.getTextOfLatestToast())
    }
}
