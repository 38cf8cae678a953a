/*
 * Row for one project activity. bind loads the poster's avatar from a base URL joined to an image
 * file name. It splits the activity subject around corner brackets into a title and a content
 * line, and shows a readable creation time.
 */
package com.evsavik.apple.evsavik_mis.model

import android.content.Context
import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.getReadableMonthDateWithTime
import com.evsavik.apple.evsavik_mis.extension.getRequestOptions
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.model.data.evsavik.ProjectActivityData
import kotlinx.android.synthetic.main.project_nav_item_row.view.*

class ProjectActiveItem (
    val item: ProjectActivityData,
    val context: Context
) : Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {


        // The path is plain concatenation, so imgURL has to supply any separator before the file
        // name.
        val imagePath =  item.imgURL + item.emp_ImgFile
        if (context.isValidContextForGlide()) {
            Glide.with(context)
                .load(imagePath)
                .apply(getRequestOptions())
                .into(viewHolder.itemView.avatar_proj)
        }

        // Title is the text before 「; content is the rest with the 」 bracket dropped
        val subject = item.active_Subject.split("「").first()
        // If there is no 「, both first and last return the whole subject, so title and content
        // show the same text. If there are several, only the part after the last 「 becomes
        // content.
        val content = item.active_Subject.split("「").last()
        // For "A「B」C" the content is "BC". If there is no 」, the content is shown as it is.
        val content_last = if (content.contains("」")) content.split("」").first() + content.split("」").last() else content
        viewHolder.itemView.title_tv.text = subject
        viewHolder.itemView.content_tv.text = content_last
        viewHolder.itemView.time_tv.text = item.createdDate.getReadableMonthDateWithTime()

    }

    override fun getLayout(): Int {
        return R.layout.project_nav_item_row
    }
}
