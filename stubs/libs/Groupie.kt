// Stand-in for groupie (com.xwray.groupie): a RecyclerView adapter of Items, each bound through its
// own layout. Written from the app's calls: both ViewHolder names, add/remove/clear with change
// notifications, clicks handed to an OnItemClickListener, Item.notifyChanged reaching its adapter.
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class GroupieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val root: View get() = itemView
}

typealias ViewHolder = GroupieViewHolder

fun interface OnItemClickListener {
    fun onItemClick(item: Item<ViewHolder>, view: View)
}

abstract class Item<VH : GroupieViewHolder> {
    internal var adapter: GroupAdapter<*>? = null

    abstract fun getLayout(): Int

    abstract fun bind(viewHolder: VH, position: Int)

    fun notifyChanged() {
        adapter?.changed(this)
    }
}

@Suppress("UNCHECKED_CAST")
open class GroupAdapter<VH : GroupieViewHolder> : RecyclerView.Adapter<VH>() {
    private val items = ArrayList<Item<VH>>()
    private var listener: OnItemClickListener? = null

    fun add(item: Item<VH>) = add(items.size, item)

    fun add(index: Int, item: Item<VH>) {
        item.adapter = this
        items.add(index, item)
        notifyItemRangeInserted(index, 1)
    }

    fun addAll(list: Collection<Item<VH>>) {
        val start = items.size
        list.forEach { it.adapter = this }
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun remove(item: Item<VH>) {
        val index = items.indexOf(item)
        if (index >= 0) removeGroup(index)
    }

    fun removeGroup(index: Int) {
        items.removeAt(index)
        notifyItemRangeRemoved(index, 1)
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun getItem(position: Int): Item<VH> = items[position]

    fun getAdapterPosition(item: Item<VH>): Int = items.indexOf(item)

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    internal fun changed(item: Item<*>) {
        val index = items.indexOf(item as Item<VH>)
        if (index >= 0) notifyItemChanged(index)
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = items[position].getLayout()

    /**
     * Every row gets a plain GroupieViewHolder here, whereas groupie asks the item's own
     * createViewHolder, which an item may override.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        GroupieViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) as VH

    /**
     * Every row gets a click listener here, even with no OnItemClickListener set; groupie sets one
     * only when a listener is set, and only for clickable items.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        // set before the item's bind, so an item may put its own listener on the row
        holder.itemView.setOnClickListener { v -> listener?.onItemClick(item as Item<ViewHolder>, v) }
        item.bind(holder, position)
    }
}
