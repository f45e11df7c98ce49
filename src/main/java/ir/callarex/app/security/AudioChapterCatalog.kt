/*
 * Holds one audio book's details and its chapter list, as built by the chapter client.
 */
package ir.callarex.app.security

internal data class AudioChapterCatalog(
    val bookId: String,
    val title: String,
    val author: String,
    val narrator: String,
    val coverUrl: String,
    val chapterCount: Int,
    val chapters: List<AudioChapterInfo>
)
