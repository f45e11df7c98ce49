// Stands in for Readium's navigator (a renderer), for local runs and tests: the HTML templates that
// draw decorations in an EPUB page, one per style class. The EPUB navigator's page script puts each
// decoration's element over its text (see EpubNavigatorFragment).
package org.readium.r2.navigator.html

import kotlin.reflect.KClass
import org.readium.r2.navigator.Decoration

/** Draws a decoration as [element] (HTML, styled by [stylesheet]) placed over its text by [layout] and [width]. */
data class HtmlDecorationTemplate(
    val layout: Layout,
    val width: Width = Width.WRAP,
    val element: (Decoration) -> String = { "<div></div>" },
    val stylesheet: String? = null,
) {
    /** BOXES: one element over each line of the text; BOUNDS: one over all of it. */
    enum class Layout { BOXES, BOUNDS }

    /** WRAP: as wide as the text; PAGE: as wide as the page the text is on. */
    enum class Width { WRAP, PAGE }
}

/** The template of each decoration style; a style without one is not drawn. */
class HtmlDecorationTemplates private constructor(private val styles: MutableMap<KClass<*>, HtmlDecorationTemplate>) {

    operator fun get(style: KClass<out Decoration.Style>): HtmlDecorationTemplate? = styles[style]

    operator fun set(style: KClass<out Decoration.Style>, template: HtmlDecorationTemplate) {
        styles[style] = template
    }

    companion object {
        /** A highlight as its tint behind the text, an underline as a line of its tint under it. */
        fun defaultTemplates(): HtmlDecorationTemplates = HtmlDecorationTemplates(
            mutableMapOf(
                Decoration.Style.Highlight::class to HtmlDecorationTemplate(HtmlDecorationTemplate.Layout.BOXES, element = {
                    """<div style="background-color:${colour((it.style as Decoration.Style.Highlight).tint)}66"></div>"""
                }),
                Decoration.Style.Underline::class to HtmlDecorationTemplate(HtmlDecorationTemplate.Layout.BOXES, element = {
                    """<div style="box-sizing:border-box;border-bottom:2px solid ${colour((it.style as Decoration.Style.Underline).tint)}"></div>"""
                }),
            ),
        )
    }
}

/** [color] as CSS's #RRGGBB, for the templates and the EPUB page's style sheet. */
internal fun colour(color: Int) = String.format("#%06X", 0xFFFFFF and color)
