/*
 * Dialog and intent helpers: a chooser for sharing plain text, and a yes/no dialog wrapped as a
 * suspending call.
 */
package ir.callarex.app.utils.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ir.callarex.app.R
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

fun createShareIntent(activity: Activity, text: String): Intent =
    Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
        activity.getString(R.string.share)
    )

/** Asks a yes/no question and resumes with the answer; dismissing counts as no. */
suspend fun Context.confirmDialog(message: String): Boolean =
    suspendCancellableCoroutine { continuation ->
        val dialog = MaterialAlertDialogBuilder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { _, _ -> if (continuation.isActive) continuation.resume(true) }
            .setNegativeButton(R.string.cancel) { _, _ -> if (continuation.isActive) continuation.resume(false) }
            .setOnDismissListener { if (continuation.isActive) continuation.resume(false) }
            .show()
        // Cancelling the caller dismisses the dialog. That dismissal fires the dismiss listener,
        // and so does the one after a button press; the isActive checks keep either from resuming
        // a second time.
        continuation.invokeOnCancellation { dialog.dismiss() }
    }
