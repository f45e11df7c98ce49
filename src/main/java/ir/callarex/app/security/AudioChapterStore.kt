/*
 * Keeps a SharedPreferences index linking local book ids to an audiobook reference and chapter
 * number, plus a set of hidden ids so only the lowest downloaded chapter of each reference stays
 * visible. register and unregister write both directions of the link (ref_/chapter_ keys per id, a
 * hashed local_ key per reference and chapter) and recompute the hidden set from
 * downloadedChapters. reconcileLocalBooks turns publication identifiers into registrations, then
 * prunes vanished ids.
 */
package ir.callarex.app.security

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

class AudioChapterStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("ketabestan_audio_chapters_r45", Context.MODE_PRIVATE)

    fun register(
        localBookId: Long,
        bookReference: String,
        chapterNumber: Int,
        hidden: Boolean,
    ) {
        val reference = bookReference.trim()
        if (localBookId <= 0L || reference.isEmpty() || chapterNumber <= 0) return

        // The prefs do not hold the new chapter yet, so it is added to the map by hand before the
        // root is chosen.
        val existingChapters = downloadedChapters(reference).toMutableMap()
        existingChapters[chapterNumber] = localBookId
        // This is read after the insertion, so it is the lowest chapter's id including the new
        // one. For example, with {2:20, 3:30} and chapter 4 as id 40 it is 20, which the else
        // branch unhides.
        val previousRoot = existingChapters.minByOrNull { it.key }?.value
        // Every chapter of the book is hidden except the lowest-numbered one.
        val hiddenIds = prefs.getStringSet(KEY_HIDDEN, emptySet()).orEmpty().toMutableSet()
        existingChapters.values.forEach { hiddenIds += it.toString() }
        val rootChapter = existingChapters.keys.minOrNull()
        // Example: adding chapter 1 as id 10 to {2:20, 3:30} with hidden false makes 1 the root,
        // so 10 is unhidden and 20 and 30 stay hidden.
        if (!hidden && rootChapter != null && chapterNumber == rootChapter) {
            hiddenIds -= localBookId.toString()
        } else {
            previousRoot?.let { hiddenIds -= it.toString() }
        }

        prefs.edit()
            .putString("ref_$localBookId", reference)
            .putInt("chapter_$localBookId", chapterNumber)
            .putLong(localKey(reference, chapterNumber), localBookId)
            .putStringSet(KEY_HIDDEN, hiddenIds)
            .apply()
    }

    fun unregister(localBookId: Long) {
        val reference = bookReferenceFor(localBookId)
        val chapter = chapterNumberFor(localBookId)
        val hidden = prefs.getStringSet(KEY_HIDDEN, emptySet()).orEmpty().toMutableSet()
        hidden -= localBookId.toString()
        val editor = prefs.edit()
            .remove("ref_$localBookId")
            .remove("chapter_$localBookId")
            .putStringSet(KEY_HIDDEN, hidden)
        if (!reference.isNullOrBlank() && chapter != null) {
            editor.remove(localKey(reference, chapter))
            // apply has not run yet, so this id's local_ entry is still stored and must be
            // filtered out here.
            val remaining = downloadedChapters(reference).filterValues { it != localBookId }
            remaining.values.forEach { hidden += it.toString() }
            // The remaining chapters are hidden again and the new lowest one is unhidden, as in
            // register.
            remaining.minByOrNull { it.key }?.let { hidden -= it.value.toString() }
            editor.putStringSet(KEY_HIDDEN, hidden)
        }
        editor.apply()
    }

    fun bookReferenceFor(localBookId: Long): String? = prefs.getString("ref_$localBookId", null)

    /**
     * A stored 0 and a missing key both give null.
     */
    fun chapterNumberFor(localBookId: Long): Int? = prefs.getInt("chapter_$localBookId", 0).takeIf { it > 0 }

    fun localBookIdFor(bookReference: String, chapterNumber: Int): Long? =
        prefs.getLong(localKey(bookReference, chapterNumber), 0L).takeIf { it > 0L }

    fun hiddenBookIds(): Set<Long> = prefs.getStringSet(KEY_HIDDEN, emptySet()).orEmpty().mapNotNull { it.toLongOrNull() }.toSet()

    fun downloadedChapters(bookReference: String): Map<Int, Long> {
        val prefix = "local_${hash(bookReference)}_"
        return prefs.all.mapNotNull { (key, value) ->
            if (!key.startsWith(prefix)) return@mapNotNull null
            // Other references differ in the hash part of the prefix. Suffixes that are not
            // positive numbers are skipped, and so are values that are not positive Longs.
            val chapter = key.removePrefix(prefix).toIntOrNull()?.takeIf { it > 0 } ?: return@mapNotNull null
            val id = (value as? Long)?.takeIf { it > 0L } ?: return@mapNotNull null
            chapter to id
        }.toMap()
    }

    fun pruneMissingLocalBooks(existingLocalBookIds: Set<Long>) {
        // The ids are gathered before any edit. apply updates memory at once, so each later
        // unregister sees the earlier removals.
        val removed = prefs.all.keys
            .asSequence()
            .filter { it.startsWith("ref_") }
            .mapNotNull { it.removePrefix("ref_").toLongOrNull() }
            .filterNot(existingLocalBookIds::contains)
            .toList()
        removed.forEach(::unregister)
    }

    /**
     * A book whose identifier does not parse keeps any earlier registration, since its id is still
     * in the key set passed to the prune.
     */
    fun reconcileLocalBooks(localBooks: Map<Long, String?>) {
        localBooks.forEach { (localBookId, identifier) ->
            registerFromPublicationIdentifier(localBookId, identifier)
        }
        pruneMissingLocalBooks(localBooks.keys)
    }

    /**
     * Chapters above 1 are registered hidden. It returns false and stores nothing when the
     * identifier does not match.
     */
    fun registerFromPublicationIdentifier(localBookId: Long, identifier: String?): Boolean {
        val match = parsePublicationIdentifier(identifier) ?: return false
        register(localBookId, match.first, match.second, hidden = match.second > 1)
        return true
    }

    fun parsePublicationIdentifier(identifier: String?): Pair<String, Int>? {
        val value = identifier?.trim().orEmpty()
        val match = Regex("^urn:ketabestan:audio:([^:]+):chapter:(\\d+)$", RegexOption.IGNORE_CASE).matchEntire(value) ?: return null
        // A chapter of 0 or one too large for Int rejects the identifier. The reference part
        // cannot contain a colon.
        val chapter = match.groupValues[2].toIntOrNull()?.takeIf { it > 0 } ?: return null
        return match.groupValues[1] to chapter
    }

    fun isAutoDownloadEnabled(bookReference: String): Boolean =
        prefs.getBoolean("auto_${hash(bookReference)}", false)

    fun setAutoDownloadEnabled(bookReference: String, enabled: Boolean) {
        prefs.edit().putBoolean("auto_${hash(bookReference)}", enabled).apply()
    }

    private fun localKey(bookReference: String, chapterNumber: Int) =
        "local_${hash(bookReference)}_$chapterNumber"

    /**
     * The value is trimmed first, so padded references map to the same keys. The first 12 digest
     * bytes give a 24-character hex string.
     */
    private fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.trim().toByteArray())
            .take(12)
            .joinToString("") { "%02x".format(it) }

    companion object {
        private const val KEY_HIDDEN = "hidden_book_ids"
    }
}
