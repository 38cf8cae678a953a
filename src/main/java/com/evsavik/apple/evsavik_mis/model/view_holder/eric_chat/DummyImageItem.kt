/*
 * Shows a fixed placeholder image row in the chat list, carrying no data.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R

class DummyImageItem: Item<ViewHolder>() {
    /**
     * Left empty, so the row always looks exactly as inflated.
     */
    override fun bind(viewHolder: ViewHolder, position: Int) {
    }

    override fun getLayout()=R.layout.chat_to_row_image_dummy
}
