/*
 * Splits text into sentences with the given tokenizer, then cuts each sentence into chunks and
 * shifts them by the sentence start so they index the whole text.
 */
package ir.callarex.app.reader.tts

import org.readium.r2.shared.util.tokenizer.Tokenizer

class TtsTextTokenizer(private val sentences: Tokenizer<String, IntRange>) :
    Tokenizer<String, IntRange> {

    override fun tokenize(data: String): List<IntRange> =
        sentences.tokenize(data).flatMap { sentence ->
            TtsTextChunks.ranges(data.substring(sentence)).map {
                (sentence.first + it.first)..(sentence.first + it.last)
            }
        }
}
