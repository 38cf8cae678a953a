/*
 * Binds one BlogListData entry into the blog_list_row layout as a Groupie list item. bind copies
 * the type name and subject into two text views. It then asks Glide to load the main picture into
 * the image view, and shows the placeholder drawable if that load fails.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.blog

import android.content.Context
import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.model.data.evsavik.BlogListData
import kotlinx.android.synthetic.main.blog_list_row.view.*

class BlogContentItem(
    val item: BlogListData,
    val context: Context
): Item<ViewHolder>() {

    override fun getLayout(): Int {
        //ref to blog_list_row.xml
        return R.layout.blog_list_row
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {

        viewHolder.itemView.blog_content_title.text = item.paperType_Name
        viewHolder.itemView.blog_content_content.text = item.paper_Subject

        // Glide is called only when isValidContextForGlide accepts the context. Otherwise the
        // image view is left untouched during this bind.
        if (context.isValidContextForGlide()) {
            Glide
                .with(context)
                .load(item.pictureFile_Main)
                .error(R.drawable.placeholder)
                .into(viewHolder.itemView.blog_content_image)
        }
    }
}
