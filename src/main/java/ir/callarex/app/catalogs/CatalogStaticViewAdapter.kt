/*
 * Shows one prebuilt view as the only item of a RecyclerView. Each holder creation moves that view
 * into a new FrameLayout and keeps its size and margins.
 */
package ir.callarex.app.catalogs

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

internal class CatalogStaticViewAdapter(
    private val content: View,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        (content.parent as? ViewGroup)?.removeView(content)
        val oldParams = content.layoutParams
        // Missing params default to full width and content height.
        val params = FrameLayout.LayoutParams(
            oldParams?.width ?: ViewGroup.LayoutParams.MATCH_PARENT,
            oldParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            // Margins are copied only when the old params held them.
            if (oldParams is ViewGroup.MarginLayoutParams) {
                setMargins(oldParams.leftMargin, oldParams.topMargin, oldParams.rightMargin, oldParams.bottomMargin)
            }
        }
        return object : RecyclerView.ViewHolder(FrameLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            addView(content, params)
        }) {}
    }

    override fun getItemCount(): Int = 1

    /**
     * The content is fixed, so there is nothing to bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
}
