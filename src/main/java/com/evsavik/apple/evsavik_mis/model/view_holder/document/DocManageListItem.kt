/*
 * Shows a document entry as one text row: a bracketed icon string chosen from jobType, followed by
 * the item name.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.document

import android.content.Context
import android.widget.TextView
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.model.data.evsavik.DocManageList

class DocManageListItem(val item: DocManageList, val context: Context) : Item<ViewHolder>() {

    override fun getLayout() = R.layout.doc_row_manage_list

    override fun bind(viewHolder: ViewHolder, position: Int) {

        val projectIcon = context.resources.getString(R.string.project_icon)
        val taskIcon = context.resources.getString(R.string.task_icon)

        val docType : String
        // Only the exact value "Proj" picks the project icon, and any other jobType, such as
        // "proj", gets the task icon. For example, jobType "Proj" with item_Name "Plan" gives "["
        // + project icon + "] Plan".
        if (item.jobType != "Proj") {
            docType = taskIcon
        } else  {
            docType = projectIcon
        }

        viewHolder.itemView.findViewById<TextView>(com.evsavik.apple.R.id.doc_title_tv).text = "[" + docType + "] " + item.item_Name

    }
}
