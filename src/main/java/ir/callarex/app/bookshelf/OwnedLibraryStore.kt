/*
 * Keeps, for each phone-number account, a cached JSON catalog of owned books and a map from book
 * references to a local numeric id, all in one private SharedPreferences file. Per-account keys
 * embed a SHA-256 hex digest of the phone instead of the raw number. save stores the raw array
 * that cached later reads back through parse. remember writes the aliases, plus an owner entry
 * keyed only by local id, which localId and belongsToAnotherAccount then read. Writes use apply,
 * so later reads see them at once even before they reach disk.
 */
package ir.callarex.app.bookshelf

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class OwnedLibraryStore(context: Context) {
    private val prefs = context.getSharedPreferences("owned_library_v1", Context.MODE_PRIVATE)

    /**
     * Any missing, unreadable or malformed stored string yields an empty list instead of throwing.
     */
    fun cached(phone: String): List<OwnedLibraryBook> =
        runCatching { parse(JSONArray(prefs.getString(catalogKey(phone), "[]"))) }.getOrDefault(emptyList())

    fun save(phone: String, books: JSONArray) {
        prefs.edit().putString(catalogKey(phone), books.toString()).apply()
    }

    /**
     * Existing aliases are merged, so a reference already present is re-pointed to this localId
     * and blank references are skipped. The owner entry is keyed by id alone, so the last account
     * to call this for an id becomes its owner.
     */
    fun remember(phone: String, references: List<String>, localId: Long) {
        val aliases = JSONObject(prefs.getString(aliasesKey(phone), "{}").orEmpty())
        references.filter(String::isNotBlank).forEach { aliases.put(it, localId) }
        prefs.edit()
            .putString(aliasesKey(phone), aliases.toString())
            .putString(ownerKey(localId), accountKey(phone))
            .apply()
    }

    fun localId(phone: String, references: List<String>): Long? =
        runCatching {
            val aliases = JSONObject(prefs.getString(aliasesKey(phone), "{}").orEmpty())
            // optLong gives 0 for a missing key, so values of 0 or less count as absent, and the
            // first positive match in list order wins.
            references.asSequence().map { aliases.optLong(it) }.firstOrNull { it > 0 }
        }.getOrNull()

    fun belongsToAnotherAccount(phone: String, localId: Long): Boolean {
        // An id that was never remembered is treated as not belonging to another account.
        val owner = prefs.getString(ownerKey(localId), null) ?: return false
        return owner != accountKey(phone)
    }

    companion object {
        fun parse(items: JSONArray): List<OwnedLibraryBook> = buildList {
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                val id = item.optLong("id")
                val reference = item.optString("reference")
                // Entries without a positive id or a non-blank reference are dropped.
                if (id <= 0 || reference.isBlank()) continue
                // With no aliases array the aliases default to the id as text plus the reference,
                // e.g. id 7 and reference "abc" give ["7", "abc"].
                val aliasArray = item.optJSONArray("aliases") ?: JSONArray().put(id.toString()).put(reference)
                add(
                    OwnedLibraryBook(
                        id, reference,
                        (0 until aliasArray.length()).map { aliasArray.optString(it) },
                        item.optString("title"),
                        item.optString("author"),
                        item.optString("cover"),
                        item.optString("format", "text"),
                        item.optBoolean("available", true)
                    )
                )
            }
        }
    }

    // Hex SHA-256 of the phone number, used to scope stored entries per account.
    private fun accountKey(phone: String) = MessageDigest.getInstance("SHA-256")
        .digest(phone.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    private fun catalogKey(phone: String) = "catalog_${accountKey(phone)}"
    private fun aliasesKey(phone: String) = "aliases_${accountKey(phone)}"
    private fun ownerKey(localId: Long) = "owner_$localId"
}
