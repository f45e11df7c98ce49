// Stands in for Readium (the Readium toolkit API as this app calls it), for local runs and tests:
// opening an asset as a publication, through content protections, then the format's parser
// (EPUB in EpubParser.kt; Readium packages and manifests, CBZ/image and audio ZIPs, PDF here).
package org.readium.r2.streamer

import android.content.Context
import org.json.JSONObject
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.LocalizedString
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.protection.ContentProtection
import org.readium.r2.shared.util.DebugError
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.shared.util.asset.ContainerAsset
import org.readium.r2.shared.util.asset.ResourceAsset
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.data.SingleResourceContainer
import org.readium.r2.shared.util.http.HttpClient
import org.readium.r2.shared.util.http.HttpContainer
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.Resource

/** Turns an (unlocked) asset into a publication builder. */
interface PublicationParser {

    suspend fun parse(asset: Asset): Try<Publication.Builder, ParseError>

    sealed class ParseError(override val message: String, override val cause: Error?) : Error {
        class FormatNotSupported(cause: Error? = null) : ParseError("Publication format not supported.", cause)
        class Reading(override val cause: ReadError) : ParseError(cause.message, cause)

        override fun toString(): String = "ParseError.${javaClass.simpleName}: $message"
    }
}

/**
 * Opens assets as publications: the first [contentProtections] entry that recognises the asset
 * unlocks it (one that answers AssetNotSupported is skipped; any other failure stops the open),
 * then [publicationParser] reads the unlocked asset.
 */
class PublicationOpener(
    private val publicationParser: PublicationParser,
    private val contentProtections: List<ContentProtection> = emptyList(),
    private val onCreatePublication: Publication.Builder.() -> Unit = {},
) {
    sealed class OpenError(override val message: String, override val cause: Error?) : Error {
        class Reading(override val cause: ReadError) : OpenError(cause.message, cause)
        class FormatNotSupported(cause: Error? = null) : OpenError("Publication format not supported.", cause)

        override fun toString(): String = "PublicationOpener.OpenError.${javaClass.simpleName}: $message"
    }

    suspend fun open(
        asset: Asset,
        credentials: String? = null,
        allowUserInteraction: Boolean,
        onCreatePublication: Publication.Builder.() -> Unit = {},
    ): Try<Publication, OpenError> {
        var unlocked = asset
        var protectionHook: Publication.Builder.() -> Unit = {}
        for (protection in contentProtections) {
            when (val result = protection.open(asset, credentials, allowUserInteraction)) {
                is Try.Success -> {
                    unlocked = result.value.asset
                    protectionHook = result.value.onCreatePublication
                    break
                }
                is Try.Failure -> when (val error = result.value) {
                    is ContentProtection.OpenError.AssetNotSupported -> continue
                    is ContentProtection.OpenError.Reading -> return Try.failure(OpenError.Reading(error.cause))
                }
            }
        }
        val builder = when (val parsed = publicationParser.parse(unlocked)) {
            is Try.Success -> parsed.value
            is Try.Failure -> return Try.failure(
                when (val e = parsed.value) {
                    is PublicationParser.ParseError.Reading -> OpenError.Reading(e.cause)
                    is PublicationParser.ParseError.FormatNotSupported -> OpenError.FormatNotSupported(e)
                },
            )
        }
        protectionHook.invoke(builder)
        this.onCreatePublication.invoke(builder)
        onCreatePublication.invoke(builder)
        return Try.success(builder.build())
    }
}

/**
 * Recognises the publication from its content: EPUB (META-INF/container.xml), Readium packages
 * (manifest.json, e.g. audiobooks), ZIPs of images (CBZ) or of audio files, and PDF, alone or in
 * a ZIP; with an [httpClient], also remote manifests. [additionalParsers] are tried first.
 */
class DefaultPublicationParser(
    @Suppress("unused") context: Context? = null,
    private val httpClient: HttpClient? = null,
    @Suppress("unused") assetRetriever: AssetRetriever? = null,
    private val additionalParsers: List<PublicationParser> = emptyList(),
) : PublicationParser {

    override suspend fun parse(asset: Asset): Try<Publication.Builder, PublicationParser.ParseError> {
        for (parser in additionalParsers) {
            val result = parser.parse(asset)
            if (result is Try.Success || result.failureOrNull() !is PublicationParser.ParseError.FormatNotSupported) return result
        }
        return try {
            when (asset) {
                is ContainerAsset -> parseContainer(asset)
                is ResourceAsset -> parseResource(asset)
                else -> unsupported("Unknown asset")
            }
        } catch (e: ReadException) {
            Try.failure(PublicationParser.ParseError.Reading(e.error))
        } catch (e: Exception) {
            Try.failure(PublicationParser.ParseError.Reading(ReadError.Decoding(e)))
        }
    }

    private suspend fun parseContainer(asset: ContainerAsset): Try<Publication.Builder, PublicationParser.ParseError> {
        val container = asset.container
        val name = container.sourceUrl?.filename?.substringBeforeLast('.')
        // This stub picks the parser from the container's entries, trying EPUB first; Readium's
        // parsers instead check the asset's already detected format and answer FormatNotSupported
        // for any other format.
        if (container[Url("META-INF/container.xml")!!] != null) {
            return Try.success(EpubParser(container).parse())
        }
        container[Url("manifest.json")!!]?.let { resource ->
            val json = JSONObject(resource.readText())
            val manifest = Manifest.fromJSON(json)
                ?: return Try.failure(PublicationParser.ParseError.Reading(ReadError.Decoding("Invalid manifest.json")))
            return Try.success(Publication.Builder(manifest.withTypesFromExtensions(), container))
        }
        val files = container.entries
            .filterNot { it.path.orEmpty().let { p -> p.startsWith("META-INF/") || p.startsWith("__MACOSX/") || p.substringAfterLast('/').startsWith(".") } }
            .sortedBy { it.path.orEmpty() }
            .map { it to MediaType.ofFileExtension(it.extension) }
        val pdfs = files.filter { it.second == MediaType.PDF }
        val images = files.filter { it.second?.isBitmap == true }
        val audio = files.filter { it.second?.isAudio == true }
        val (readingOrder, profile) = when {
            pdfs.size == 1 -> pdfs to Publication.Profile.PDF
            images.isNotEmpty() && audio.isEmpty() -> images to Publication.Profile.DIVINA
            audio.isNotEmpty() -> audio to Publication.Profile.AUDIOBOOK
            else -> return unsupported("No publication in ${container.sourceUrl}")
        }
        val manifest = Manifest(
            metadata = Metadata(conformsTo = setOf(profile), localizedTitle = name?.let { LocalizedString(it) }),
            readingOrder = readingOrder.map { (url, type) -> Link(href = url, mediaType = type) },
        )
        return Try.success(Publication.Builder(manifest, container))
    }

    private suspend fun parseResource(asset: ResourceAsset): Try<Publication.Builder, PublicationParser.ParseError> {
        val type = asset.format.mediaType
        val name = asset.resource.sourceUrl?.filename
        // A PDF gets only its file name as title and one reading-order link here; Readium's PDF
        // parser opens the document to read its metadata, page count and outline into the
        // manifest.
        if (type.matches(MediaType.PDF)) {
            val href = Url.fromDecodedPath(name ?: "publication.pdf")!!
            val manifest = Manifest(
                metadata = Metadata(
                    conformsTo = setOf(Publication.Profile.PDF),
                    localizedTitle = name?.substringBeforeLast('.')?.let { LocalizedString(it) },
                ),
                readingOrder = listOf(Link(href = href, mediaType = MediaType.PDF)),
            )
            return Try.success(Publication.Builder(manifest, SingleResourceContainer(href, asset.resource)))
        }
        // A remote manifest: its links are resolved against its URL and read over HTTP.
        val remote = asset.resource.sourceUrl?.takeIf { it.isHttp }
        if (remote != null && httpClient != null && (type.isJson || type.matches(MediaType.JSON))) {
            val manifest = Manifest.fromJSON(JSONObject(asset.resource.readText()), remote)
                ?: return Try.failure(PublicationParser.ParseError.Reading(ReadError.Decoding("Invalid manifest: $remote")))
            return Try.success(Publication.Builder(manifest.withTypesFromExtensions(), HttpContainer(httpClient, remote)))
        }
        return unsupported("Cannot open $type as a publication")
    }

    private fun unsupported(message: String): Try<Nothing, PublicationParser.ParseError> =
        Try.failure(PublicationParser.ParseError.FormatNotSupported(DebugError(message)))

    /** Fills missing link media types from the file extensions. */
    private fun Manifest.withTypesFromExtensions(): Manifest {
        fun List<Link>.typed(): List<Link> = map { l ->
            if (l.mediaType != null) l else l.copy(mediaType = MediaType.ofFileExtension(l.href.extension))
        }
        return copy(readingOrder = readingOrder.typed(), resources = resources.typed(), links = links.typed())
    }
}

/** A read failure carried through the parsers' plain code. */
internal class ReadException(val error: ReadError) : Exception(error.message)

internal suspend fun Resource.readBytes(): ByteArray = when (val r = read()) {
    is Try.Success -> r.value
    is Try.Failure -> throw ReadException(r.value)
}

internal suspend fun Resource.readText(): String = readBytes().toString(Charsets.UTF_8).removePrefix("\uFEFF")

internal suspend fun Container<Resource>.readOrThrow(url: Url): ByteArray =
    (this[url] ?: throw ReadException(ReadError.Decoding("Missing entry: $url"))).readBytes()
