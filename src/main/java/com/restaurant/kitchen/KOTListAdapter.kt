package com.restaurant.kitchen

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Compact KOT list: one row per order with a colored status badge.
 *
 * Status mapping:
 *   "pending"   → Red    (#EF4444) — "NEW"
 *   "preparing" → Amber  (#F59E0B) — "COOKING"
 *   "ready"     → Green  (#10B981) — "READY"
 */
class KOTListAdapter(
    private val orders: List<OrderItem>,
    private var selected: OrderItem?,
    private val onSelect: (OrderItem) -> Unit
) : RecyclerView.Adapter<KOTListAdapter.VH>() {

    /**
     * Child views are looked up once per inflated row, then reused on every bind.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val card: View = v
        val tvOrderNum:  TextView = v.findViewById(R.id.tvOrderNum)
        val tvTable:     TextView = v.findViewById(R.id.tvTable)
        val tvStatus:    TextView = v.findViewById(R.id.tvStatus)
        val tvTime:      TextView = v.findViewById(R.id.tvTime)
        val tvItemCount: TextView = v.findViewById(R.id.tvItemCount)
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_kot_compact, parent, false)
        )
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val o = orders[position]

        // ── Basic fields ──────────────────────────────────────────────────
        holder.tvOrderNum.text  = o.order_number.takeLast(4)
        // A null table number is shown as takeaway.
        holder.tvTable.text     = o.table_number ?: "T/A"
        // Assumes an ISO "yyyy-MM-ddTHH:mm…" timestamp at least 16 characters long. Characters
        // 11–15 give "HH:mm". A null timestamp shows blank.
        holder.tvTime.text      = o.created_at?.substring(11, 16) ?: ""
        // A null item list counts as 0 items.
        holder.tvItemCount.text = "${o.items?.size ?: 0} items"

        // ── Status badge — color-coded by order status ────────────────────
        when (o.status) {
            "preparing" -> {
                holder.tvStatus.text = "COOKING"
                holder.tvStatus.setBackgroundColor(Color.parseColor("#f59e0b"))
            }
            "pending" -> {
                holder.tvStatus.text = "NEW"
                holder.tvStatus.setBackgroundColor(Color.parseColor("#ef4444"))
            }
            "ready" -> {
                holder.tvStatus.text = "READY"
                holder.tvStatus.setBackgroundColor(Color.parseColor("#10b981"))
            }
        }
        // Every badge colour uses white text.
        holder.tvStatus.setTextColor(Color.WHITE)

        // ── Selection — slate highlight ───────────────────────────────────
        val isSelected = selected?.id == o.id
        // Selection is matched by id, not by instance, so a refreshed copy of the selected order
        // stays highlighted.
        holder.card.setBackgroundColor(
            Color.parseColor(if (isSelected) "#334155" else "#1e293b")
        )

        // Selects and passes the order bound at this position. The listener is replaced on every bind.
        holder.card.setOnClickListener { selected = o; onSelect(o) }
    }

    /**
     * The list is fixed for this adapter's lifetime. A new order list needs a new adapter.
     */
    override fun getItemCount() = orders.size
}
