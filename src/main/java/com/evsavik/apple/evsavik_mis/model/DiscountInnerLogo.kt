/*
 * Groupie row that shows a DiscountInner's logo. getLayout reads the _isPad flag on each call to
 * choose the pad or phone layout. bind loads imgName_Logo into item_logo through Glide and skips
 * the load when the context fails the Glide check.
 */
package com.evsavik.apple.evsavik_mis.model

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.Brook._isPad
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.model.data.evsavik.DiscountInner

class DiscountInnerLogo(val item: DiscountInner, val context: Context) : Item<ViewHolder>() {
    override fun getLayout(): Int {
        val _check = _isPad
        return if (_check) {
            R.layout.walfare_item_pad
        } else {
            R.layout.walfare_item
        }
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        if (context.isValidContextForGlide()) {
            Glide.with(context).load(item.imgName_Logo)
                .into(viewHolder.itemView.findViewById<ImageView>(com.evsavik.apple.R.id.item_logo))
        }
    }
}
