package ir.callarex.app.domain

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.cover
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.http.HttpClient
import org.readium.r2.shared.util.http.HttpRequest

/** Keeps each book's cover as a PNG under storageDir/covers; Book.cover holds its path. */
class CoverStorage(storageDir: File, private val httpClient: HttpClient) {

    private val coverDir = File(storageDir, "covers/")

    /** A given cover URL wins over the publication's own cover. The path is returned even without a cover. */
    suspend fun storeCover(publication: Publication, overrideUrl: AbsoluteUrl?): File {
        val bitmap = overrideUrl?.let { fetchBitmap(it) } ?: publication.cover()
        val file = File(coverDir, "${UUID.randomUUID()}.png")
        if (bitmap != null) withContext(Dispatchers.IO) {
            coverDir.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 80, it) }
        }
        return file
    }

    private suspend fun fetchBitmap(url: AbsoluteUrl): Bitmap? =
        httpClient.fetch(HttpRequest(url)).getOrNull()?.body?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
}
