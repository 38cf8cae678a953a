/*
 * Groupie row for one project that shows a display name and a selection mark. The mark follows the
 * mutable isSelected flag. toggleOff clears the flag and asks Groupie to rebind the row.
 */
package com.evsavik.apple.evsavik_mis.model

import android.view.View
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.model.data.evsavik.ProjectList
import kotlinx.android.synthetic.main.project_list_row_2.view.*

class RelateProjectItem(val proj: ProjectList, var isSelected: Boolean):Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {
        // An empty proj_Name falls back to proj_NO, e.g. name "" with number "P-1" shows "P-1".
        viewHolder.itemView.name_tv.text = if(proj.proj_Name.length>0) (proj.proj_Name) else proj.proj_NO
        viewHolder.itemView.selected_iv.visibility = if(isSelected) View.VISIBLE else View.GONE
    }

    // Only clears selection; notifyChanged makes the adapter rebind, which hides selected_iv.
    fun toggleOff(){
        isSelected = false;
        notifyChanged()
    }
    override fun getLayout(): Int {
        return R.layout.project_list_row_2

    }
}
