/*
 * Shows a BlogListData entry as a header row in blog_header_row, writing only its type name and
 * subject. Unlike BlogContentItem, it takes no Context and loads no image.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.blog

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.model.data.evsavik.BlogListData
import kotlinx.android.synthetic.main.blog_header_row.view.*

class BlogHeaderItem(val item: BlogListData): Item<ViewHolder>() {

    override fun getLayout(): Int {
        //ref to blog_header_row.xml
        return R.layout.blog_header_row
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {

        viewHolder.itemView.header_blog_header.text = item.paperType_Name
        viewHolder.itemView.header_blog_subject.text = item.paper_Subject
    }
}
