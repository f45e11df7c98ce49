/*
 * Shows a JSON array of remote items as fixed-size card frames in a RecyclerView, with the home
 * fragment building each card. On bind a frame's pending cover requests are cancelled and its
 * views cleared before refilling, and recycling cancels them again.
 */
package ir.callarex.app.home

import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import org.json.JSONArray

private class RemoteSectionAdapter(
  private val items: JSONArray,
  private val fragment: HomeFragment,
  private val contentType: String?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  override fun getItemCount(): Int = items.length()

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val container = FrameLayout(parent.context).apply {
      layoutParams = RecyclerView.LayoutParams(fragment.dp(154), fragment.dp(278))
    }
    return object : RecyclerView.ViewHolder(container) {}
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val container = holder.itemView as ViewGroup
    fragment.cancelCoverRequests(container)
    container.removeAllViews()
    // Non-object entries leave the frame empty; contentType must be non-null or binding throws.
    items.optJSONObject(position)?.let { item ->
      container.addView(fragment.remoteItemCard(item, contentType!!))
    }
  }

  override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
    fragment.cancelCoverRequests(holder.itemView)
  }
}
