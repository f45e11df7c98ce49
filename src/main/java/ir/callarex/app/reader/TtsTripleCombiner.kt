/*
 * Bundles a locator, a follow flag and a sequence number into one Triple, unchanged.
 */
package ir.callarex.app.reader

import org.readium.r2.shared.publication.Locator

private suspend fun combineTtsState(
    locator: Locator?,
    following: Boolean,
    sequence: Long,
): Triple<Locator?, Boolean, Long> = Triple(locator, following, sequence)
