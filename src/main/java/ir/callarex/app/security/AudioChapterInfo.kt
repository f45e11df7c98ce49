package ir.callarex.app.security

/**
 * One chapter entry; durationMs and sourceFileSize are null when the response omits them.
 */
internal data class AudioChapterInfo(
    val number: Int,
    val title: String,
    val status: String,
    val ready: Boolean,
    val durationMs: Long?,
    val sourceFileSize: Long?
)
