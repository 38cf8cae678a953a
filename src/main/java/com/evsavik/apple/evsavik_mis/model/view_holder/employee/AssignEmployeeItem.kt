/*
 * Shows an employee as a row with an avatar, a name and a selected mark that appears while isExist
 * is true. The avatar loads through Glide with the shared request options, and only when
 * isValidContextForGlide returns true.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.employee

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R
import com.evsavik.apple.evsavik_mis.extension.getRequestOptions
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.model.data.evsavik.EvsavikEmployeeWithQB
import de.hdodenhof.circleimageview.CircleImageView

class AssignEmployeeItem(val evsavikEmployeeWithQB: EvsavikEmployeeWithQB,var isExist: Boolean,val context: Context) : Item<ViewHolder>() {

    override fun getLayout(): Int = com.evsavik.apple.evsavik_mis.R.layout.member_list

    override fun bind(viewHolder: ViewHolder, position: Int) {

        val path = evsavikEmployeeWithQB.empPic

        if (context.isValidContextForGlide()) {
            Glide.with(context).load(path).apply(getRequestOptions()).into(viewHolder.itemView.findViewById<CircleImageView>(R.id.avatar))
        }

        viewHolder.itemView.findViewById<TextView>(R.id.name_tv).text = evsavikEmployeeWithQB.user_Name
        viewHolder.itemView.findViewById<ImageView>(R.id.status_selected).visibility = if (isExist) View.VISIBLE else View.GONE
    }

    /**
     * Only clears the mark: it sets isExist to false and calls notifyChanged so the adapter
     * rebinds the row. Showing the mark again needs isExist set directly before a rebind.
     */
    fun changeStatus() {
        this.isExist = false
        notifyChanged()
    }
}
