/*
 * Shows one avatar in the nested list of a KPI stage row by loading the given URL with Glide into
 * a circular image view.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.kpi

import android.content.Context

import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide

import de.hdodenhof.circleimageview.CircleImageView

class KpiStageRowKpiInsideRecyclerView(val url: String, val context: Context) : Item<ViewHolder>() {
    override fun getLayout(): Int {
        return R.layout.kpi_eighth_row
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        // If the context check fails, no load starts and the view keeps what it already shows; a
        // failed load shows the default profile drawable instead.
        if (isValidContextForGlide(context)) {
            Glide.with(context)
                    .load(url)
                    .error(context.resources.getDrawable(R.drawable.chat_profilepic_one))
                    .into(viewHolder.itemView.findViewById<CircleImageView>(com.evsavik.apple.R.id.avatar))
        }

    }
}
