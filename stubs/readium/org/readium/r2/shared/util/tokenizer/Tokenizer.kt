// Stands in for Readium (the Readium toolkit API as this app calls it), for local runs and tests:
// splitting text into words, sentences or paragraphs.
package org.readium.r2.shared.util.tokenizer

import java.text.BreakIterator
import java.util.Locale
import org.readium.r2.shared.util.Language

fun interface Tokenizer<D, T> {
    fun tokenize(data: D): List<T>
}

/** Splits a text into the ranges of its tokens. */
typealias TextTokenizer = Tokenizer<String, IntRange>

enum class TextUnit { Word, Sentence, Paragraph }

/**
 * Splits text into [unit]s with the platform's break rules for [language]; surrounding white
 * space is left out and blank tokens dropped.
 */
class DefaultTextContentTokenizer(private val unit: TextUnit, private val language: Language?) : TextTokenizer {

    override fun tokenize(data: String): List<IntRange> {
        val raw = when (unit) {
            TextUnit.Paragraph -> paragraphs(data)
            else -> {
                val locale = language?.locale ?: Locale.ROOT
                val it = if (unit == TextUnit.Word) BreakIterator.getWordInstance(locale) else BreakIterator.getSentenceInstance(locale)
                it.setText(data)
                buildList {
                    var start = it.first()
                    var end = it.next()
                    while (end != BreakIterator.DONE) {
                        add(start until end)
                        start = end
                        end = it.next()
                    }
                }
            }
        }
        return raw.mapNotNull { r -> trim(data, r) }
            .filter { r -> unit != TextUnit.Word || data.substring(r).any(Char::isLetterOrDigit) }
    }

    private fun paragraphs(data: String): List<IntRange> {
        val result = mutableListOf<IntRange>()
        var start = 0
        for (m in Regex("\\n\\s*\\n|\\n").findAll(data)) {
            result += start until m.range.first
            start = m.range.last + 1
        }
        result += start until data.length
        return result
    }

    private fun trim(data: String, range: IntRange): IntRange? {
        var first = range.first
        var last = range.last
        while (first <= last && data[first].isWhitespace()) first++
        while (last >= first && data[last].isWhitespace()) last--
        return if (first > last) null else first..last
    }
}
