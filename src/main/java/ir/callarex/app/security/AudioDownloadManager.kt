/*
 * Runs secure audio chapter downloads, makes concurrent requests for the same reference and
 * chapter share one task, and publishes per-chapter progress and the set of running batches as
 * state flows. A single download is a lazy coroutine that is registered in the active map and
 * marked RequestingLicense before it starts. Its outcome is written back to the state map as
 * Complete, Idle or Failed. A batch walks a catalog in chapter order and calls download for each
 * chapter that is ready and not already stored. The batch stops once the signed-in phone differs
 * from the one captured when the batch began.
 */
package ir.callarex.app.security

import ir.callarex.app.Application
import ir.callarex.app.utils.SessionManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AudioDownloadManager(
    private val app: Application,
) {
    data class Key(
        val reference: String,
        val chapter: Int,
    )

    /**
     * The SupervisorJob keeps one failed download from cancelling sibling downloads or batches.
     * Main.immediate avoids a redispatch when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Holds the in-flight task for each key, so a repeat request awaits the existing task instead
     * of starting a second one.
     */
    private val active = mutableMapOf<Key, Deferred<Long>>()
    private val batches = mutableMapOf<String, Job>()

    private val mutableStates = MutableStateFlow<Map<Key, SecureDownloadState>>(emptyMap())

    val states: StateFlow<Map<Key, SecureDownloadState>> = mutableStates

    private val mutableBatches = MutableStateFlow<Set<String>>(emptySet())

    val runningBatches: StateFlow<Set<String>> = mutableBatches

    private val stateLock = Any()

    /**
     * Copying the map and replacing it under the lock stops two concurrent callers from each
     * dropping the other's entry. The new map also lets the StateFlow emit, since it compares
     * values.
     */
    private fun state(key: Key, value: SecureDownloadState) {
        synchronized(stateLock) {
            mutableStates.value = mutableStates.value + (key to value)
        }
    }

    suspend fun download(reference: String, chapter: Int, cover: String?): Long =
        withContext(Dispatchers.Main.immediate) {
            // Trimming makes " abc " and "abc" the same key.
            val key = Key(reference.trim(), chapter)

            require(key.reference.isNotBlank() && chapter > 0)

            // Every awaiter of a shared task gets the same result or the same exception.
            active[key]?.let { return@withContext it.await() }

            val phone = SessionManager.currentPhone

            // The task starts lazily. With an immediate dispatcher it could otherwise run, and
            // even finish its finally block, before the next lines register it and publish
            // RequestingLicense.
            val task = scope.async(start = CoroutineStart.LAZY) {
                try {
                    // The download belongs to the account that was signed in when it was requested.
                    if (phone == null || SessionManager.currentPhone != phone) {
                        throw IllegalStateException(
                            "نشست حساب تغییر کرده است.",
                        )
                    }

                    val value = app.securePublicationClient
                        .downloadAndImportAudioChapter(
                            key.reference,
                            chapter,
                            cover,
                            { state(key, it) },
                        )

                    state(
                        key,
                        SecureDownloadState.Complete,
                    )

                    value
                } catch (error: CancellationException) {
                    state(
                        key,
                        SecureDownloadState.Idle,
                    )

                    throw error
                } catch (error: Exception) {
                    state(
                        key,
                        SecureDownloadState.Failed(
                            error.message
                                ?: "دانلود فصل ناموفق بود.",
                        ),
                    )

                    throw error
                } finally {
                    // The identity check keeps a newer task stored under the same key from being
                    // removed by an older one finishing.
                    if (active[key] === coroutineContext[Job]) {
                        active.remove(key)
                    }
                }
            }

            active[key] = task

            state(
                key,
                SecureDownloadState.RequestingLicense,
            )

            task.start()

            task.await()
        }

    fun downloadAllReference(reference: String) {
        scope.launch {
            try {
                val catalog = AudioChapterClient().get(reference)

                downloadAll(catalog)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Chapter 0 is a number that download's require never accepts, so a catalog
                // failure cannot overwrite a real chapter's state.
                state(
                    Key(reference, 0),
                    SecureDownloadState.Failed(
                        error.message
                            ?: "دریافت فهرست فصل‌ها ناموفق بود.",
                    ),
                )
            }
        }
    }

    internal fun downloadAll(catalog: AudioChapterCatalog) {
        val reference = catalog.bookId.trim()

        if (reference.isBlank()) {
            return
        }

        // Only one batch per reference runs at a time; repeat calls are ignored while it is
        // active.
        if (batches[reference]?.isActive == true) {
            return
        }

        val phone = SessionManager.currentPhone

        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val store = AudioChapterStore(app)

                catalog.chapters
                    .sortedBy { it.number }
                    .forEach { chapter ->
                        if (
                            !chapter.ready ||
                            store.localBookIdFor(
                                reference,
                                chapter.number,
                            ) != null
                        ) {
                            return@forEach
                        }

                        if (SessionManager.currentPhone != phone) {
                            // This ends the whole batch, not just the current chapter.
                            return@launch
                        }

                        try {
                            download(
                                reference = reference,
                                chapter = chapter.number,
                                cover = catalog.coverUrl,
                            )
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                        }
                    }
            } finally {
                if (batches[reference] === coroutineContext[Job]) {
                    batches.remove(reference)
                }

                mutableBatches.value = batches.keys.toSet()
            }
        }

        // The job is registered and published before it starts, for the same reason the
        // single-chapter task is lazy.
        batches[reference] = job

        mutableBatches.value = batches.keys.toSet()

        job.start()
    }

    fun cancelAll() {
        // The snapshot keeps iteration independent of the maps changing while jobs are cancelled.
        batches.values.toList().forEach { it.cancel() }

        active.values.toList().forEach { it.cancel() }

        // After clearing, the cancelled tasks' finally blocks find no matching entry and leave the
        // maps alone.
        batches.clear()

        active.clear()

        mutableBatches.value = emptySet()
    }
}
