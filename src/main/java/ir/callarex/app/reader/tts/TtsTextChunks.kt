/*
 * Splits text into inclusive index ranges of whole words for speech, trimmed of outer whitespace,
 * each at most 160 characters and 16 words. Text with no words gives an empty list, and text
 * already within both limits comes back as one range.
 */
package ir.callarex.app.reader.tts

object TtsTextChunks {
    private val words = Regex("\\S+")
    private const val MAX_CHARACTERS = 160
    private const val MAX_WORDS = 16
    private const val CLAUSE_ENDINGS = "،,؛;:!?؟."

    fun ranges(text: String): List<IntRange> {
        val wordRanges = words.findAll(text).toList()
        if (wordRanges.isEmpty()) return emptyList()

        val whole = IntRange(wordRanges.first().range.first, wordRanges.last().range.last)
        if (whole.count() <= MAX_CHARACTERS && wordRanges.size <= MAX_WORDS) {
            return listOf(whole)
        }

        val result = mutableListOf<IntRange>()
        var start = -1
        var end = -1
        var wordCount = 0

        fun flush() {
            if (start >= 0) result += start..end
            start = -1
            wordCount = 0
        }

        // A word is added to the open chunk unless it would end past 160 characters from the chunk
        // start or be the 17th word; then the chunk closes first. A lone word over 160 characters
        // still forms its own chunk.
        wordRanges.forEach { word ->
            if (
                start >= 0 &&
                (word.range.last - start + 1 > MAX_CHARACTERS || wordCount >= MAX_WORDS)
            ) {
                flush()
            }
            if (start < 0) start = word.range.first
            end = word.range.last
            wordCount++

            if (wordCount >= 6 && text[end] in CLAUSE_ENDINGS) {
                // A clause ending such as a comma or question mark closes the chunk only after six
                // words, so short phrases stay joined.
                flush()
            }
        }
        flush()
        return result
    }
}
