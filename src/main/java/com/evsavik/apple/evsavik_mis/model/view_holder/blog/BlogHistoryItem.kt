/*
 * Binds one BlogHistoryData entry into blog_history_row. It sets the subject text and a month
 * label looked up from historyMonth. It also loads the main picture through Glide, with the
 * placeholder drawable shown on error.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.blog

import android.content.Context
import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.historyMonth
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.model.data.evsavik.BlogHistoryData
import kotlinx.android.synthetic.main.blog_history_row.view.*

class BlogHistoryItem(
    val item: BlogHistoryData,
    val context: Context
): Item<ViewHolder>() {

    override fun getLayout(): Int {
        //ref to blog_history_row.xml
        return R.layout.blog_history_row
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {

        viewHolder.itemView.blog_history_subject.text = item.paper_Subject
        // dataMonth is used as the key into historyMonth, so the label shown depends entirely on
        // that table's entries.
        viewHolder.itemView.blog_history_month.text = historyMonth[item.dataMonth]

        // As in the other image rows, loading is skipped when isValidContextForGlide rejects the
        // context.
        if (context.isValidContextForGlide()) {
            Glide
                .with(context)
                .load(item.pictureFile_Main)
                .error(R.drawable.placeholder)
                .into(viewHolder.itemView.blog_history_image)
        }
    }
}
