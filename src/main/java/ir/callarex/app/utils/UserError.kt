/*
 * Wraps a message for the user, given as a string resource, a plurals resource or plain text, with
 * an optional underlying Error kept for the logs. The secondary constructors build a Content
 * through the companion's invoke operators, and Content turns it into text against a Context. show
 * puts that text in a long Snackbar on the activity's content view and logs it with Timber. When
 * the cause yields a debug description, show also adds a Details action whose dialog can share the
 * combined text.
 */
package ir.callarex.app.utils

import android.app.Activity
import android.content.Context
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import ir.callarex.app.R
import ir.callarex.app.utils.extensions.createShareIntent
import java.text.DateFormat
import java.util.Date
import org.joda.time.DateTime
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.toDebugDescription
import timber.log.Timber

/**
 * User-readable error with a single user message.
 *
 * @param cause Wrapped root cause for the logs.
 */
class UserError private constructor(
    val content: Content,
    val cause: Error?,
) {

    constructor(@StringRes userMessageId: Int, vararg args: Any, cause: Error? = null) : this(
        Content(userMessageId, *args),
        cause,
    )

    /**
     * A null quantity makes the message resolve through getString instead of the plurals lookup.
     */
    constructor(@PluralsRes userMessageId: Int, quantity: Int?, vararg args: Any, cause: Error? = null) : this(
        Content(userMessageId, quantity, *args),
        cause,
    )

    constructor(message: String, cause: Error? = null) : this(Content(message), cause)

    fun getUserMessage(context: Context): String =
        content.getUserMessage(context)

    fun show(activity: Activity) {
        val userMessage = getUserMessage(activity)

        val snackbar = Snackbar.make(
            activity.findViewById(android.R.id.content),
            userMessage,
            Snackbar.LENGTH_LONG
        )

        // This string is built before the details check so that the dialog, the share intent and
        // the log all carry the same text, with the debug description appended when there is one.
        var debugDetails = "UserError: $userMessage"

        cause?.also {
            val details = it.toDebugDescription()
            // With a cause but no debug description, the snackbar gets no action and the log holds
            // only the user message.
            if (details != null) {
                debugDetails += "\n$details"
                snackbar.setAction(R.string.details) {
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.details)
                        .setMessage(debugDetails)
                        .setPositiveButton(R.string.share) { _, _ ->
                            activity.startActivity(
                                createShareIntent(activity, debugDetails)
                            )
                        }
                        .setNegativeButton(R.string.close, null)
                        .show()
                }
            }
        }

        Timber.e(debugDetails)
        snackbar.show()
    }

    sealed class Content {

        companion object {
            operator fun invoke(@StringRes userMessageId: Int, vararg args: Any): Content =
                LocalizedString(userMessageId, args, null)

            operator fun invoke(@PluralsRes userMessageId: Int, quantity: Int?, vararg args: Any): Content =
                LocalizedString(userMessageId, args, quantity)

            operator fun invoke(message: String): Content =
                Message(message)
        }

        abstract fun getUserMessage(context: Context): String

        class LocalizedString(
            @PluralsRes @StringRes private val userMessageId: Int,
            private val args: Array<out Any>,
            private val quantity: Int?,
        ) : Content() {

            override fun getUserMessage(context: Context): String {
                // Both java.util.Date and Joda DateTime arguments are formatted with the default
                // locale's date format before they fill the placeholders. All other arguments pass
                // through unchanged.
                val args = args.map { arg ->
                    when (arg) {
                        is Date ->
                            DateFormat.getDateInstance().format(arg)
                        is DateTime ->
                            DateFormat.getDateInstance().format(arg.toDate())
                        else ->
                            arg
                    }
                }
                // The quantity picks the plural entry, so 1 and 5 can yield different wording,
                // while the args still fill that entry's format placeholders.
                return if (quantity != null)
                    context.resources.getQuantityString(userMessageId, quantity, *args.toTypedArray())
                else
                    context.getString(userMessageId, *args.toTypedArray())
            }
        }

        class Message(private val message: String) : Content() {

            override fun getUserMessage(context: Context): String =
                message
        }
    }
}
