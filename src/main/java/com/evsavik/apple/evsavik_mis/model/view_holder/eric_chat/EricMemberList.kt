/*
 * Groupie row for a chat member. bind writes the name and loads a staff photo with Glide from a
 * URL built from the username and one of two base hosts picked by HttpApiGun.IS_FORMAL_API.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat

import android.content.Context

import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.HttpApiGun
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser

import kotlinx.android.synthetic.main.member_list_row_1.view.*

class EricMemberList(val user: EricUser, val context: Context) : Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {

        viewHolder.itemView.name_tv.text = user.name

        // The employee photo is named after the username without "dev"
        val username = user.username.replace("dev", "")
        // Both hosts share the domain, and the second adds port 8024. The EmpImg path is the same
        // either way, so for the username "devabc" the request ends in EmpImg/abc.jpg.
        val baseUrl = if (HttpApiGun.IS_FORMAL_API)
            "https://staff.corp.example/"
        else
            "https://staff.corp.example:8024/"
        val empUrl = "EmpImg/$username.jpg"

        // If this check fails, no load starts and the avatar keeps whatever the recycled view last
        // showed.
        if (context.isValidContextForGlide()) {

            Glide.with(context)
                .load(baseUrl + empUrl)
                .error(R.drawable.chat_profilepic_one)
                .into(viewHolder.itemView.avatar)
        }
    }

    override fun getLayout() = R.layout.member_list_row_1
}
