/*
 * Writes a bitmap as a JPEG into the cache's shared_covers directory and returns a FileProvider
 * content URI for it, or null if any step throws, including a failed compress that check turns
 * into an exception.
 */
package ir.callarex.app.catalogs

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

internal fun sharedCoverUri(context: Context, bitmap: Bitmap): Uri? = runCatching {
    val directory = File(context.cacheDir, "shared_covers").apply { mkdirs() }
    val now = System.currentTimeMillis()
    // Deletes covers older than one day (24 × 60 × 60,000 ms = 86,400,000 ms) before adding a new
    // one.
    directory.listFiles()?.filter { now - it.lastModified() > 24 * 60 * 60_000L }?.forEach(File::delete)
    val file = File.createTempFile("book_", ".jpg", directory)
    check(FileOutputStream(file).use { output -> bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output) })
    FileProvider.getUriForFile(context, "${context.packageName}.sharefiles", file)
}.getOrNull()
