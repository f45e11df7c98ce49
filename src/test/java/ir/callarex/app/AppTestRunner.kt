package ir.callarex.app

import ir.callarex.stubs.keystore.AndroidKeyStoreStandIn
import org.robolectric.RobolectricTestRunner

/** Robolectric with the device key store stand-in in place, as the app's start needs it. */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    companion object {
        init {
            AndroidKeyStoreStandIn.install()
            // The app's crash handler (CrashReports) chains to the handler it finds, or else ends
            // the process; this one does what the JVM does with none, so a stray background
            // exception cannot end the test run.
            if (Thread.getDefaultUncaughtExceptionHandler() == null) {
                Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.print("Exception in thread \"${t.name}\" "); e.printStackTrace() }
            }
        }
    }
}
