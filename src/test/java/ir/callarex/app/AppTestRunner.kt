package ir.callarex.app

import ir.callarex.stubs.keystore.AndroidKeyStoreStandIn
import org.robolectric.RobolectricTestRunner

/** Robolectric with the device key store stand-in in place, as the app's start needs it. */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    companion object {
        init {
            AndroidKeyStoreStandIn.install()
        }
    }
}
