/*
 * Describes how ReaderActivity is launched for a book and how a book id is read back from either
 * the launch intent or a result intent. The id travels as a Long extra under "bookId".
 */
package ir.callarex.app.reader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.os.bundleOf

class ReaderActivityContract : ActivityResultContract<ReaderActivityContract.Arguments, ReaderActivityContract.Arguments?>() {

    data class Arguments(
        val bookId: Long
    )

    override fun createIntent(context: Context, input: Arguments): Intent {
        return Intent(context, ReaderActivity::class.java).apply {
            putExtras(bundleOf("bookId" to input.bookId))
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Arguments? {
        // A missing result intent yields null whatever the result code is.
        if (intent == null) return null
        // requireNotNull throws IllegalArgumentException if the intent carries no extras.
        return parseExtras(requireNotNull(intent.extras))
    }

    companion object {
        fun parseIntent(activity: Activity): Arguments =
            requireNotNull(activity.intent.extras).let { parseExtras(it) }

        private fun parseExtras(extras: Bundle): Arguments {
            // getLong returns 0 for a missing key, so an absent id and an id of 0 both end in
            // IllegalStateException.
            val bookId = extras.getLong("bookId").takeIf { it != 0L }
                ?: error("Check failed.")
            return Arguments(bookId)
        }
    }

}
