package ir.callarex.app.drm

import android.os.Bundle

/** The licence screen's answer to the reader: whether the book was returned. */
object DrmManagementContract {

    private const val HAS_RETURNED_KEY = "hasReturned"

    val REQUEST_KEY: String = DrmManagementContract::class.java.name

    data class Result(val hasReturned: Boolean)

    fun parseResult(result: Bundle): Result = Result(result.getBoolean(HAS_RETURNED_KEY))
}
