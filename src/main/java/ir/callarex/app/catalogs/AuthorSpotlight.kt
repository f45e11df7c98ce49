/*
 * Immutable author record that its adapter matches by id and compares by full equality.
 */
package ir.callarex.app.catalogs

data class AuthorSpotlight(
    val id: Long,
    val slug: String,
    val displayName: String,
    val legalName: String,
    val portraitUrl: String,
    val hasActiveRing: Boolean,
)
