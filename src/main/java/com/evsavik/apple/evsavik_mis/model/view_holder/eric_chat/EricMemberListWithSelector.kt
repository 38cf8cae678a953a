/*
 * Member row built on the selectable member_list layout. It loads the staff photo from one fixed
 * host with the shared avatar request options and always hides the selection marker. Unlike
 * EricMemberList, the host does not depend on HttpApiGun.IS_FORMAL_API, and this call sets no
 * error drawable of its own.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat

import android.content.Context
import android.view.View

import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.getRequestOptionsCacheStrategyAvatar
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser

import kotlinx.android.synthetic.main.member_list.view.*

class EricMemberListWithSelector(val user: EricUser, val context: Context) : Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {

        viewHolder.itemView.name_tv.text = user.name

        // The employee photo is named after the username without "dev"
        var username = user.username.replace("dev", "")

        val baseUrl = "https://staffportal.corp.example/"
        var empUrl = "EmpImg/$username.jpg"

        if (context.isValidContextForGlide()) {

            Glide.with(context)
                .load(baseUrl + empUrl)
                .apply(getRequestOptionsCacheStrategyAvatar())
                .into(viewHolder.itemView.avatar)
        }

        // This item keeps no selection state, so the marker is hidden on every bind, unlike
        // EricDialogList.
        viewHolder.itemView.status_selected.visibility = View.GONE


    }


    override fun getLayout() = R.layout.member_list
}
