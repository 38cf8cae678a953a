/*
 * Binds one row of a shared member-choose layout from a TransferChatContent, choosing a branch by
 * its runtime type. bind hands the content to a dialog or an employee helper. Each helper writes
 * the name TextView and then fills or resets the CircleImageView, and every Glide call is guarded
 * by isValidContextForGlide so no load starts on an unusable context. The layout comes from the
 * evsavik_mis R class, while the view ids come from com.evsavik.apple.R.
 */
package com.evsavik.apple.evsavik_mis.model

import android.content.Context
import android.widget.TextView

import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R
import com.evsavik.apple.evsavik_mis.enums.DialogType
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.extension.requestOptionsCacheStrategy
import com.evsavik.apple.evsavik_mis.extension.truncateStringForGroupDialog
import com.evsavik.apple.evsavik_mis.helper.eric.handlePrivateImage
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.TransferChatContent
import com.evsavik.apple.evsavik_mis.model.data.evsavik.EvsavikEmployeeWithQB

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Row that shows either an EricDialog or a EvsavikEmployeeWithQB in the same member_choose_item
 * layout, so both kinds can share one list.
 */
class GroupieTransfer(val content: TransferChatContent,
                      val context: Context) : Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {

        // The when has no else branch, so content of any other TransferChatContent type leaves the
        // recycled row's text and image unchanged.
        when(content){
            is EricDialog -> {bindingWithEricDialog(content, viewHolder, context)}
            is EvsavikEmployeeWithQB -> {bindingWithEmployee(content, viewHolder, context)}
        }

    }

    private fun bindingWithEricDialog(dialog: EricDialog, viewHolder: ViewHolder, context: Context) {
        val view = viewHolder.itemView.findViewById<TextView>(R.id.id_index_gallery_item_text)
        view.text = truncateStringForGroupDialog(dialog.name)

        // Only the Group and Personal type codes touch the image, so a dialog with any other type
        // keeps whatever picture the reused view last showed.
        if(dialog.type == DialogType.Group.typeCode){
            // Load the Images
            if (dialog.photo != null) {
                if (context.isValidContextForGlide()) {
                    Glide.with(context)
                            .load(dialog.photo)
                            .apply(requestOptionsCacheStrategy)
                            .into(viewHolder.itemView.findViewById<CircleImageView>(R.id.id_index_gallery_item_image))
                }
            } else {
                // With no photo, any pending Glide request on this view is cleared first, so a
                // load started for an earlier bound row cannot arrive later; the drawable is then
                // blanked even when Glide was skipped.
                val image = viewHolder.itemView.findViewById<CircleImageView>(R.id.id_index_gallery_item_image)
                if (context.isValidContextForGlide()) {
                    Glide.with(context).clear(image)
                }
                image.setImageDrawable(null)
            }

        }else if(dialog.type == DialogType.Personal.typeCode){

            handlePrivateImage(dialog, viewHolder.itemView.findViewById<CircleImageView>(R.id.id_index_gallery_item_image), context)
        }


    }

    private fun bindingWithEmployee(emp: EvsavikEmployeeWithQB, viewHolder: ViewHolder, context: Context) {

        val view = viewHolder.itemView.findViewById<TextView>(R.id.id_index_gallery_item_text)
        view.text = emp.user_Name
        // Load the Images
        if(context.isValidContextForGlide()) {
            Glide
                    .with(context)
                    .load(emp.empPic)
                    .apply(requestOptionsCacheStrategy)
                    .into(viewHolder.itemView.findViewById<CircleImageView>(R.id.id_index_gallery_item_image))
        }

    }

    override fun getLayout(): Int = com.evsavik.apple.evsavik_mis.R.layout.member_choose_item

}
