/*
 * Renders one BlogContext paragraph into blog_detail_row for a Groupie list. bind sets the body
 * text and the image caption. When the paragraph has a URL, it shows the image view and loads the
 * image through Glide; when it has none, it hides the image view. Visibility is set on both
 * branches because Groupie can reuse the same view for another item.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.blog

import android.content.Context
import android.view.View
import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.model.data.evsavik.BlogContext
import kotlinx.android.synthetic.main.blog_detail_row.view.*

class BlogContentListItem(
    val item: BlogContext,
    val context: Context
): Item<ViewHolder>() {

    override fun getLayout(): Int {
        return R.layout.blog_detail_row
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {

        viewHolder.itemView.blog_detail_content_1.text = item.context_Text
        viewHolder.itemView.blog_detail_sub_title.text = item.context_ImgDesc

        // An empty context_ImgURL means the paragraph has no picture, but the caption above is
        // still set in either case.
        if (item.context_ImgURL.isNotEmpty()) {
            viewHolder.itemView.blog_detail_image_1.visibility = View.VISIBLE
            // Even when this check rejects the context, the image view has already been made
            // visible.
            if (context.isValidContextForGlide()) {
                Glide
                    .with(context)
                    .load(item.context_ImgURL)
                    .error(R.drawable.placeholder)
                    .into(viewHolder.itemView.blog_detail_image_1)
            }
        } else {
            // GONE is undone above when a later item bound to this recycled view has a URL.
            viewHolder.itemView.blog_detail_image_1.visibility = View.GONE
        }
    }
}
