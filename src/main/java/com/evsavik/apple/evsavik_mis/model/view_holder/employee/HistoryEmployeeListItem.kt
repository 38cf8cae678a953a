/*
 * Shows an employee history row with an avatar, a name, a selected mark and a clear button, and
 * exactly one of the mark and the button is visible. Clicking clear hands the row to the delegate.
 * changeStatus and itemSelected flip isSelected and call notifyChanged, so the row is rebound
 * showing the other control.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.employee

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R
import com.evsavik.apple.evsavik_mis.extension.changeTouchableAreaOfView
import com.evsavik.apple.evsavik_mis.extension.getRequestOptions
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.model.data.evsavik.EvsavikEmployeeWithQB
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Because isSelected has a default yet comes before context, callers that skip it must pass
 * context by name.
 */
class HistoryEmployeeListItem(val evsavikEmployeeWithQB: EvsavikEmployeeWithQB,
                              val delegate: DeleteIconDelegate,
                              var isSelected: Boolean = false,
                              val context: Context) : Item<ViewHolder>() {

    private val TAG = HistoryEmployeeListItem::class.java.simpleName

    override fun getLayout() = com.evsavik.apple.evsavik_mis.R.layout.member_list_with_clear

    override fun bind(viewHolder: ViewHolder, position: Int) {

        val path = evsavikEmployeeWithQB.empPic

        if (context.isValidContextForGlide()) {
            Glide.with(context).load(path).apply(getRequestOptions()).into(viewHolder.itemView.findViewById<CircleImageView>(R.id.add_chat_row_avatar))
        }
        viewHolder.itemView.findViewById<TextView>(R.id.name_tv).text = evsavikEmployeeWithQB.user_Name
        viewHolder.itemView.findViewById<ImageView>(R.id.add_chat_row_status_selected).visibility = if (isSelected) View.VISIBLE else View.GONE

        viewHolder.itemView.findViewById<ImageButton>(R.id.clear_button).changeTouchableAreaOfView(200)
        viewHolder.itemView.findViewById<ImageButton>(R.id.clear_button).visibility = if (isSelected) View.GONE else View.VISIBLE
        // position is the one captured at this bind, so the delegate gets an outdated index if
        // rows moved without this row being rebound.
        viewHolder.itemView.findViewById<ImageButton>(R.id.clear_button).setOnClickListener {
            delegate.removeHistoryItem(this, position, this.evsavikEmployeeWithQB)
        }

    }

    /**
     * Switches the row back to showing the clear button; itemSelected below does the reverse.
     */
    fun changeStatus() {
        this.isSelected = false
        notifyChanged()
    }

    fun itemSelected() {
        this.isSelected = true
        notifyChanged()
    }

}
