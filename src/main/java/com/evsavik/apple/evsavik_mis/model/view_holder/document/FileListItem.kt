/*
 * Shows one attached file as a row: image files get a loaded thumbnail, and other files get a clip
 * icon. The row title is fileName_Ori, while the type is read from the last dot-separated part of
 * fileName.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.document

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.model.data.evsavik.FileList

class FileListItem(val item: FileList, val context: Context) : Item<ViewHolder>() {
    override fun getLayout() = com.evsavik.apple.evsavik_mis.R.layout.doc_file_row_layout

    override fun bind(viewHolder: ViewHolder, position: Int) {

        // For "a.b.JPG" this yields "JPG", which fails the lowercase check below, and a name
        // without a dot yields the whole name.
        val fileExtension = item.fileName.split(".").last()

        if (fileExtension == "png" || fileExtension == "jpg" || fileExtension == "jpeg") {

            viewHolder.itemView.findViewById<ImageView>(R.id.file_imageview).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<ImageView>(R.id.clip_imageview).visibility = View.GONE

            // The URL is fileURL and fileName joined with nothing between them, so fileURL must
            // already end with any separator. If the load fails, the error drawable is shown.
            val path = item.fileURL + item.fileName

            if (context.isValidContextForGlide()) {
                Glide.with(context).load(path).error(com.evsavik.apple.evsavik_mis.R.drawable.chat_icon_inside_word).into(viewHolder.itemView.findViewById<ImageView>(R.id.file_imageview))
            }

        } else {

            viewHolder.itemView.findViewById<ImageView>(R.id.file_imageview).visibility = View.GONE
            viewHolder.itemView.findViewById<ImageView>(R.id.clip_imageview).visibility = View.VISIBLE

        }

        viewHolder.itemView.findViewById<TextView>(R.id.file_title_tv).text = item.fileName_Ori

    }


}
