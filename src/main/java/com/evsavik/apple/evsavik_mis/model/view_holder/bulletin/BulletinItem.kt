/*
 * Turns one bulletin record into a Groupie list row: bind writes the record's reformatted start
 * date, its subject and its publishing department into the three text views of the row layout.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.bulletin

import android.annotation.SuppressLint
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.model.data.evsavik.BulletinDataNew
import kotlinx.android.synthetic.main.bulletin_row_layout.view.*
import java.text.SimpleDateFormat
import java.util.Locale

class BulletinItem (val item: BulletinDataNew):Item<ViewHolder>(){
    override fun getLayout() = R.layout.bulletin_row_layout
    @SuppressLint("SimpleDateFormat")
    override fun bind(viewHolder: ViewHolder, position: Int) {
        // The start date must use slashes: "2019/03/05" parses and prints as "2019.03.05", while
        // text in any other shape makes parse throw ParseException.
        val bulletinOriDate = SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).parse(item.bu_sdate)
        val bulletinEndDate = SimpleDateFormat("yyyy.MM.dd", Locale.ENGLISH)
        viewHolder.itemView.bulletin_header.text = bulletinEndDate.format(bulletinOriDate)
        viewHolder.itemView.bulletin_context.text=item.bu_subject
        viewHolder.itemView.bulletin_subtitle.text = item.bu_PublishDept
    }

}
