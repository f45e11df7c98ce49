// Stands in for Readium (the Readium toolkit API as this app calls it), for local runs and tests:
// results (Try), errors, URLs and languages.
package org.readium.r2.shared.util

import android.net.Uri
import java.io.File
import java.net.URI
import java.util.Locale

/** The result of an operation that may fail, with the failure as a value instead of an exception. */
sealed class Try<out S, out F> {
    class Success<out S, out F>(val value: S) : Try<S, F>() {
        override fun toString() = "Success($value)"
    }

    class Failure<out S, out F>(val value: F) : Try<S, F>() {
        override fun toString() = "Failure($value)"
    }

    companion object {
        fun <S> success(success: S): Try<S, Nothing> = Success(success)
        fun <F> failure(failure: F): Try<Nothing, F> = Failure(failure)
    }

    val isSuccess: Boolean get() = this is Success
    val isFailure: Boolean get() = this is Failure

    fun getOrNull(): S? = (this as? Success)?.value
    fun failureOrNull(): F? = (this as? Failure)?.value

    // Inline so the callbacks may suspend (the app sends to channels from them).
    inline fun onSuccess(action: (S) -> Unit): Try<S, F> {
        if (this is Success) action(value)
        return this
    }

    inline fun onFailure(action: (F) -> Unit): Try<S, F> {
        if (this is Failure) action(value)
        return this
    }

    inline fun <R> map(transform: (S) -> R): Try<R, F> = when (this) {
        is Success -> Success(transform(value))
        is Failure -> Failure(value)
    }

    inline fun <E> mapFailure(transform: (F) -> E): Try<S, E> = when (this) {
        is Success -> Success(value)
        is Failure -> Failure(transform(value))
    }

    inline fun <R> fold(onSuccess: (S) -> R, onFailure: (F) -> R): R = when (this) {
        is Success -> onSuccess(value)
        is Failure -> onFailure(value)
    }
}

inline fun <S, F, R> Try<S, F>.flatMap(transform: (S) -> Try<R, F>): Try<R, F> = when (this) {
    is Try.Success -> transform(value)
    is Try.Failure -> Try.failure(value)
}

inline fun <S, F> Try<S, F>.getOrElse(onFailure: (F) -> S): S = when (this) {
    is Try.Success -> value
    is Try.Failure -> onFailure(value)
}

/** Throws the failure wrapped in an [ErrorException] (or as is when it is a Throwable). */
fun <S, F> Try<S, F>.getOrThrow(): S = when (this) {
    is Try.Success -> value
    is Try.Failure -> when (val f = value) {
        is Throwable -> throw f
        is Error -> throw ErrorException(f)
        else -> throw IllegalStateException(f.toString())
    }
}

/** An error with a developer-readable message and an optional cause. */
interface Error {
    val message: String
    val cause: Error?
}

/** An error carrying only a message. toString gives the message so logs and snackbars stay readable. */
class DebugError(override val message: String, override val cause: Error? = null) : Error {
    override fun toString(): String = message
}

/** An error wrapping an exception. */
class ThrowableError<E : Throwable>(val throwable: E) : Error {
    override val message: String = throwable.message ?: throwable.javaClass.simpleName
    override val cause: Error? = null
    override fun toString(): String = "${throwable.javaClass.simpleName}: $message"
}

class ErrorException(val error: Error) : Exception(error.message)

/** The message of the error and of each cause, one per line. */
fun Error.toDebugDescription(): String {
    val lines = mutableListOf<String>()
    var current: Error? = this
    while (current != null && lines.size < 20) {
        val name = current.javaClass.name.removePrefix(current.javaClass.`package`?.name.orEmpty() + ".")
        lines += "$name: ${current.message}"
        if (current is ThrowableError<*>) lines += current.throwable.stackTraceToString().lines().take(8)
        current = current.cause
    }
    return lines.joinToString("\n")
}

/**
 * A URL, absolute ([AbsoluteUrl]) or relative ([RelativeUrl]). Two URLs are equal when they name the
 * same resource, whether their characters are percent-encoded or not.
 */
sealed class Url(internal val uri: URI) {

    /** The decoded path, e.g. "META-INF/container.xml" or "/api/x.php". */
    val path: String? get() = uri.path

    val query: String? get() = uri.rawQuery

    val fragment: String? get() = uri.fragment

    /** The last path segment, decoded. */
    val filename: String? get() = path?.trimEnd('/')?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }

    val extension: String? get() = filename?.substringAfterLast('.', "")?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }

    fun resolve(url: Url): Url = when (url) {
        is AbsoluteUrl -> url
        // java.net.URI cannot resolve an empty path against a relative base; keep the base then.
        is RelativeUrl -> if (url.uri.toString().isEmpty()) this else wrap(uri.resolve(url.uri).normalize())
    }

    /** The URL relative to [url] when it lies under it, otherwise this URL. */
    fun relativize(url: Url): Url = wrap(url.uri.relativize(uri))

    fun removeFragment(): Url = if (uri.rawFragment == null) this else wrap(URI(uri.toString().substringBefore('#')))

    fun removeQuery(): Url = if (uri.rawQuery == null) this else {
        val s = uri.toString()
        val f = uri.rawFragment?.let { "#$it" }.orEmpty()
        wrap(URI(s.substringBefore('?') + f))
    }

    private val canonical: String by lazy {
        runCatching {
            URI(uri.scheme?.lowercase(Locale.ROOT), uri.authority, uri.path, uri.query, uri.fragment).toASCIIString()
        }.getOrDefault(uri.toString())
    }

    override fun equals(other: Any?): Boolean = other is Url && canonical == other.canonical
    override fun hashCode(): Int = canonical.hashCode()
    override fun toString(): String = uri.toString()

    companion object {
        /** Parses [url]; null when it is not a valid URL. Spaces are accepted and encoded. */
        operator fun invoke(url: String): Url? = parse(url)?.let(::wrap)

        /** A relative URL made from a decoded path, e.g. a ZIP entry name. */
        fun fromDecodedPath(path: String): RelativeUrl? =
            runCatching { RelativeUrl(URI(null, null, path, null)) }.getOrNull()

        internal fun parse(url: String): URI? {
            val s = url.trim()
            return runCatching { URI(s) }.recoverCatching { URI(s.replace(" ", "%20")) }.getOrNull()
        }

        internal fun wrap(uri: URI): Url = if (uri.isAbsolute) AbsoluteUrl(uri) else RelativeUrl(uri)
    }
}

class AbsoluteUrl internal constructor(uri: URI) : Url(uri) {

    val scheme: String get() = uri.scheme.lowercase(Locale.ROOT)

    val isFile: Boolean get() = scheme == "file"
    val isHttp: Boolean get() = scheme == "http" || scheme == "https"
    val isContent: Boolean get() = scheme == "content"

    /** The local file of a file:// URL, else null. */
    fun toFile(): File? = if (isFile) uri.path?.let(::File) else null

    companion object {
        operator fun invoke(url: String): AbsoluteUrl? = Url(url) as? AbsoluteUrl
    }
}

class RelativeUrl internal constructor(uri: URI) : Url(uri) {
    companion object {
        operator fun invoke(url: String): RelativeUrl? = Url(url) as? RelativeUrl
    }
}

fun File.toUrl(): AbsoluteUrl = AbsoluteUrl("file://" + absoluteFile.toURI().rawPath)!!

fun Url.toUri(): Uri = Uri.parse(toString())

fun Uri.toUrl(): Url? = Url(toString())

/** A BCP-47 language, e.g. "fa" or "en-US". Equal when the codes are equal (case-insensitive). */
class Language(code: String) {

    constructor(locale: Locale) : this(locale.toLanguageTag())

    val code: String = code.replace('_', '-')

    val locale: Locale get() = Locale.forLanguageTag(code)

    /** The language without its region, e.g. "en" for "en-US". */
    fun removeRegion(): Language = Language(code.substringBefore('-'))

    override fun equals(other: Any?): Boolean = other is Language && code.equals(other.code, ignoreCase = true)
    override fun hashCode(): Int = code.lowercase(Locale.ROOT).hashCode()
    override fun toString(): String = code
}
