/*
 * Builds the header item for a blog detail screen from a BlogDetailData. bind writes the type name
 * and subject into blog_header_2, then reformats the publish date for display.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.blog

import android.annotation.SuppressLint
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.model.data.evsavik.BlogDetailData
import kotlinx.android.synthetic.main.blog_header_2.view.*
import java.text.SimpleDateFormat
import java.util.Locale

class BlogDetailHeader(val item: BlogDetailData): Item<ViewHolder>() {

    override fun getLayout(): Int {
        //ref to blog_header_2.xml
        return R.layout.blog_header_2
    }

    @SuppressLint("SetTextI18n")
    override fun bind(viewHolder: ViewHolder, position: Int) {

        viewHolder.itemView.header_blog_header.text = item.paperType_Name
        viewHolder.itemView.header_blog_subject.text = item.paper_Subject

        // publishDate must match yyyy/MM/dd, otherwise SimpleDateFormat.parse throws
        // ParseException.
        val currentData = item.publishDate
        // A fixed locale makes parsing and output independent of the device's default locale.
        val formatIn = SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH)
        val formatterOut = SimpleDateFormat("yyyy.MM.dd", Locale.ENGLISH)
        // Only the separators change, from slashes to dots; the year, month and day fields pass
        // through unchanged.
        viewHolder.itemView.blog_header_date.text = formatterOut.format(formatIn.parse(currentData))
    }
}
