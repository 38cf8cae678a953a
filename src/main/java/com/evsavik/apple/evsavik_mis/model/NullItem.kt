/*
 * Placeholder row that binds nothing and only inflates the loading progress-bar layout.
 */
package com.evsavik.apple.evsavik_mis.model

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R

class NullItem : Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {

    }

    override fun getLayout(): Int {
        return R.layout.loading_progressbar
    }

}
