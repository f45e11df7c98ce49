/*
 * Decides whether a reader position gets a forced watermark and in which styles. match first looks
 * for the nearest target in the same resource by in-resource progression, then falls back to the
 * nearest target across the whole publication by total progression.
 */
package ir.callarex.app.security

import org.readium.r2.shared.publication.Locator
import kotlin.math.abs

/**
 * Watermark plan for a book. A locator is matched first against targets in the
 * same resource by progression, then against all targets by total progression.
 */
class ForcedWatermarkPlan(
    val label: String,
    private val targets: List<ForcedWatermarkTarget>
) {
    fun match(locator: Locator): ForcedWatermarkMatch? {
        val href = locator.href.toString().normalizeHref()
        val progression = locator.locations.progression
        val totalProgression = locator.locations.totalProgression
        // Without an in-resource progression this pass is skipped. For example, progression 0.50
        // with same-href targets at 0.53 and 0.60 picks 0.53, whose gap of 0.03 is within 0.055.
        val resourceMatch = if (progression != null) {
            targets.asSequence()
                .filter { href.sameHref(it.href.normalizeHref()) }
                .minByOrNull { abs(progression - it.progression) }
                ?.takeIf { abs(progression - it.progression) <= RESOURCE_TOLERANCE }
        } else {
            null
        }
        if (resourceMatch != null) return resourceMatch.toMatch()
        // This fallback ignores href, so a target in another resource can match. A null total
        // progression gives no match.
        val publicationMatch = totalProgression?.let { current ->
            targets.minByOrNull { abs(current - it.totalProgression) }
                ?.takeIf { abs(current - it.totalProgression) <= TOTAL_TOLERANCE }
        }
        return publicationMatch?.toMatch()
    }

    /**
     * The type "both" sets both flags, and any other unrecognised type yields neither.
     */
    private fun ForcedWatermarkTarget.toMatch(): ForcedWatermarkMatch =
        ForcedWatermarkMatch(
            label = label,
            floating = type == "floating" || type == "both",
            background = type == "background" || type == "both",
            opacityPercent = opacityPercent
        )

    companion object {
        private const val RESOURCE_TOLERANCE = 0.055
        private const val TOTAL_TOLERANCE = 0.012

        // Drops the fragment, any archive prefix up to "!/" and leading slashes.
        private fun String.normalizeHref(): String = substringBefore('#')
            .substringAfterLast("!/")
            .trimStart('/')

        // The match holds only at a slash boundary, so "OEBPS/ch1.xhtml" equals "ch1.xhtml" but
        // "xch1.xhtml" does not.
        private fun String.sameHref(other: String): Boolean =
            this == other || endsWith("/$other") || other.endsWith("/$this")
    }
}
