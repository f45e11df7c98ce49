/*
 * Every parameter has a default, which gives Gson a no-arg constructor, so missing keys stay false
 * or empty.
 */
package ir.callarex.app.remote

data class ProfileAccess(
    val can_view_partner: Boolean = false,
    val can_view_sales: Boolean = false,
    val can_edit_works: Boolean = false,
    val admin_sections: List<String> = emptyList()
)
