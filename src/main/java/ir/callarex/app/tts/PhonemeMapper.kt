/*
 * Turns phoneme tokens into the integer ID sequence a Piper voice model takes, using the
 * phoneme_id_map from that voice's JSON config. initialize must succeed first: it loads the map
 * and the start and end IDs into shared object state. phonemesToIds reads that state, rewriting
 * ASCII-style tokens through expandMap and aliasMap before each lookup. Calling phonemesToIds
 * before a successful initialize yields an empty array.
 */
package ir.callarex.app.tts

import android.util.Log
import java.io.File
import org.json.JSONObject

object PhonemeMapper {

    private const val TAG = "PhonemeMapper"

    /**
     * Together with loadedConfigPath, this lets initialize skip reloading the same file; a
     * different path reloads and replaces the map.
     */
    private var initialized = false
    private var loadedConfigPath: String? = null

    /**
     * Inserted before every mapped phoneme and before the end ID.
     */
    private const val padId = 0

    private var tokenToIdMap: Map<String, Int> = emptyMap()

    private var startId: Int = -1
    private var endId: Int = -1

    // توکن‌های ASCII ورودی به نمادهای IPA نگاشت می‌شوند؛ مقدار خالی یعنی حذف توکن.
    private val aliasMap = mapOf(
        "A" to "ɑ",
        "R" to "r",
        "S" to "ʃ",
        "Z" to "ʒ",
        "q1" to "ɢ",
        "G" to "ɣ",
        "X" to "χ",
        "?" to "ʔ",
        ":" to "ː",
        "ˈ" to "ˈ",
        "'" to "ˈ",
        "," to "ˌ",
        "%" to "",
        "؟" to "?",
        "_" to ""
    )

    /**
     * Splits affricates into two tokens. This map is checked before aliasMap, so a key present in
     * both would be expanded.
     */
    private val expandMap = mapOf(
        "tS" to listOf("t", "ʃ"),
        "dZ" to listOf("d", "ʒ"),
        "tʃ" to listOf("t", "ʃ"),
        "dʒ" to listOf("d", "ʒ")
    )

    // مقداردهی اولیه
    @Synchronized
    fun initialize(configFile: File): Boolean {
        // canonicalPath resolves different spellings of one path to the same string, so the same
        // config is not reloaded. If it fails, the absolute path is used.
        val configPath = runCatching { configFile.canonicalPath }
            .getOrElse { configFile.absolutePath }

        if (initialized && loadedConfigPath == configPath) return true

        return try {
            if (!configFile.isFile) {
                throw IllegalArgumentException("Downloaded Piper config not found")
            }

            val configText = configFile.readText(Charsets.UTF_8)
            val json = JSONObject(configText)
            val phonemeIdMap = json.getJSONObject("phoneme_id_map")

            val newMap = mutableMapOf<String, Int>()

            // A token with an empty ID array is skipped and later counts as unmapped.
            for (token in phonemeIdMap.keys()) {
                // هر token در JSON لیستی از IDها دارد، ما اولین ID رو نگه می‌داریم
                val ids = phonemeIdMap.getJSONArray(token)
                if (ids.length() > 0) {
                    newMap[token] = ids.getInt(0)
                }
            }

            tokenToIdMap = newMap.toMap()

            // شناسه‌های ضروری مدل را مستقیم از phoneme_id_map بخوان
            startId = tokenToIdMap.entries.firstOrNull { it.value == 1 }?.value
                ?: throw IllegalStateException("No start token (id=1) found in phoneme_id_map")

            endId = tokenToIdMap.entries.firstOrNull { it.value == 2 }?.value
                ?: throw IllegalStateException("No end token (id=2) found in phoneme_id_map")

            initialized = true
            loadedConfigPath = configPath
            Log.d(TAG, "Base Mapper initialized: ${tokenToIdMap.size} tokens loaded. startId=$startId endId=$endId")
            true

        } catch (e: Exception) {
            initialized = false
            loadedConfigPath = null
            tokenToIdMap = emptyMap()
            Log.e(TAG, "❌ Mapper initialization failed: ${e.message}", e)
            false
        }
    }

    /**
     * تبدیل توکن‌های فونمی خام (کیرشهوفی) به آرایه IDهای عددی (سازگار با Piper)
     * alignment صحیح: [startToken] + [0, id, 0, id, ...] + [0, endToken]
     */
    fun phonemesToIds(phonemes: Array<String>): IntArray {
        if (!initialized) {
            Log.e(TAG, "🚫 Mapper not initialized with a verified voice config file.")
            return IntArray(0)
        }

        // توکن‌های expandMap به چند توکن شکسته می‌شوند، توکن‌های aliasMap جایگزین می‌شوند
        // و بقیه بدون تغییر می‌مانند.
        val expanded = mutableListOf<String>()

        // A lone space is kept before trimming, so it maps to an ID if the config contains " ".
        // Other whitespace-only tokens are dropped.
        for (raw in phonemes) {
            if (raw == " ") {
                expanded.add(" ")
                continue
            }

            val p = raw.trim()
            if (p.isEmpty()) continue

            when {
                expandMap.containsKey(p) -> expanded.addAll(expandMap[p]!!)
                aliasMap.containsKey(p) -> {
                    val a = aliasMap[p]!!
                    if (a.isNotEmpty()) expanded.add(a)
                }
                else -> expanded.add(p)
            }
        }

        Log.d(TAG, "🧩 Translated Phonemes: ${expanded.joinToString(" ")}")

        var unknown = 0
        val out = mutableListOf<Int>()

        // شروع
        out.add(startId)

        // وسط: padId بین هر دو توکن
        for (p in expanded) {
            val id = tokenToIdMap[p]
            if (id != null) {
                out.add(padId) // padId بین هر دو phoneme
                out.add(id)
            } else if (p.isNotEmpty()) {
                unknown++
                Log.w(TAG, "⚠️ Unmapped phoneme: '$p'")
            }
        }

        // پایان
        out.add(padId)
        out.add(endId)

        Log.d(TAG, "🔗 Mapping complete: ${out.size} IDs, $unknown unknown phonemes.")
        return out.toIntArray()
    }
}
