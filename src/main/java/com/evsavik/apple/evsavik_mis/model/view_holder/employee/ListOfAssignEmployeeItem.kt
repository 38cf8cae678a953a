/*
 * Shows an employee as a plain avatar-and-name tile with no selection state or click handling.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.employee

import android.content.Context
import android.widget.TextView
import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R
import com.evsavik.apple.evsavik_mis.extension.getRequestOptions
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.model.data.evsavik.EvsavikEmployeeWithQB
import de.hdodenhof.circleimageview.CircleImageView

class ListOfAssignEmployeeItem(val evsavikEmployeeWithQB: EvsavikEmployeeWithQB, val context: Context) : Item<ViewHolder>() {

    override fun getLayout() = com.evsavik.apple.evsavik_mis.R.layout.member_choose_item

    override fun bind(viewHolder: ViewHolder, position: Int) {

        val path = evsavikEmployeeWithQB.empPic

        // The avatar uses the same getRequestOptions as the other employee rows. If
        // isValidContextForGlide returns false, the image view is left as it was, which for a
        // recycled view can mean the previous employee's picture.
        if(context.isValidContextForGlide()) {
            Glide.with(context).load(path).apply(getRequestOptions()).into(viewHolder.itemView.findViewById<CircleImageView>(R.id.id_index_gallery_item_image))
        }

        viewHolder.itemView.findViewById<TextView>(R.id.id_index_gallery_item_text).text = evsavikEmployeeWithQB.user_Name
    }

}
