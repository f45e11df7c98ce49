/*
 * Turns one locator, follow flag and sequence triple into navigation and a highlight, keeping
 * state across calls in the Ref holders it is given: the last followed locator, the previous
 * follow flag and a running decoration counter. The caller must pass the same Ref objects on every
 * call, or change detection and unique ids break.
 */
package ir.callarex.app.reader

import android.graphics.Color
import kotlin.jvm.internal.Ref
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.shared.publication.Locator

// Moves the navigator to the spoken locator while following is on, and
// replaces the "tts" highlight decoration with one for the current locator.
private suspend fun applyTtsDecorations(
    triple: Triple<Locator?, Boolean, Long>,
    lastFollowed: Ref.ObjectRef<Locator?>,
    wasFollowing: Ref.BooleanRef,
    fragment: VisualReaderFragment,
    decorationSequence: Ref.LongRef,
) {
    val (locator, followZoom, sequence) = triple
    if (locator != null && followZoom) {
        // Jump when the locator is new or following has just been turned on, so resuming follow
        // moves even to the same locator as before.
        val changed = locator != lastFollowed.element || !wasFollowing.element
        if (changed) {
            fragment.navigator.go(locator, animated = false)
            lastFollowed.element = locator
        }
    }
    wasFollowing.element = followZoom
    // Clearing this makes the next non-null locator always count as changed.
    if (locator == null) lastFollowed.element = null
    // A null locator gives an empty list, so the tts group is left with no highlight.
    val decoration = locator?.let {
        // Each decoration gets a new id from the running sequence counter.
        Decoration(
            id = "tts-$sequence-${++decorationSequence.element}",
            locator = it,
            style = Decoration.Style.Highlight(tint = Color.RED),
        )
    }
    (fragment.navigator as? DecorableNavigator)
        ?.applyDecorations(listOfNotNull(decoration), group = "tts")
}
