/*
 * Groupie row for one chat dialog: bind writes the dialog name, loads an avatar chosen by dialog
 * type and shows or hides a selection marker from a private flag. changeStauts is the only setter
 * of that flag, and it calls notifyChanged so Groupie rebinds and the marker follows the new
 * value.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat

import android.content.Context
import android.view.View

import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.enums.DialogType
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.helper.eric.handlePrivateImage
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog

import kotlinx.android.synthetic.main.member_list.view.*

class EricDialogList(val dialog: EricDialog, val context: Context) : Item<ViewHolder>() {

    private var isExist = false
    override fun bind(viewHolder: ViewHolder, position: Int) {

        viewHolder.itemView.name_tv.text = dialog.name

        // Group dialogs load their own photo with Glide. Personal dialogs delegate to
        // handlePrivateImage. Any other type code, or a group with a null photo, leaves the avatar
        // untouched.
        if (dialog.type == DialogType.Group.typeCode) {
            if (dialog.photo != null && context.isValidContextForGlide()) {
                Glide.with(context)
                    .load(dialog.photo)
                    .error(R.drawable.chat_profilepic_one)
                    .into(viewHolder.itemView.avatar)
            }
        } else if (dialog.type == DialogType.Personal.typeCode) {
            handlePrivateImage(dialog, viewHolder.itemView.avatar, context)
        }

        // The value is read at bind time, so a changed flag appears only after the rebind that
        // changeStauts requests.
        viewHolder.itemView.status_selected.visibility =
            if (this.isExist) View.VISIBLE else View.GONE


    }


    override fun getLayout() = R.layout.member_list
    fun changeStauts(status: Boolean) {
        this.isExist = status

        notifyChanged()
    }
}
