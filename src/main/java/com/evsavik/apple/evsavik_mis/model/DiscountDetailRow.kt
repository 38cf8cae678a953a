/*
 * Binds one DiscountDetail into the walfare_detail_row layout as a Groupie row. The row shows an
 * optional image loaded by Glide, the subject, a duration line, the content text, and attachment
 * and web buttons that open their targets through ACTION_VIEW intents. Every optional view has its
 * visibility set in both branches, because a bound view can be reused for another item and would
 * otherwise keep its previous state. Both click listeners are installed again on each bind, so
 * they read this row's item and context.
 */
package com.evsavik.apple.evsavik_mis.model

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.model.data.evsavik.DiscountDetail

class DiscountDetailRow(val item: DiscountDetail, val context: Context) : Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {
        //Detail image
        if (item.imgName_Context.isNotEmpty()) {
            viewHolder.itemView.findViewById<ImageView>(R.id.walfare_detail_image_1).visibility = View.VISIBLE
            // When the context fails the Glide check, no load is started, though the image view
            // was already made visible above.
            if (context.isValidContextForGlide()) {
                val detail_img_request =
                    Glide.with(context).load(item.imgName_Context)
                detail_img_request.into(viewHolder.itemView.findViewById<ImageView>(R.id.walfare_detail_image_1))
            }
        } else {
            // An empty image name hides the image view; a non-empty one makes it visible again
            // when the row is rebound.
            viewHolder.itemView.findViewById<ImageView>(R.id.walfare_detail_image_1).visibility = View.GONE
        }
        //item_Subject
        viewHolder.itemView.findViewById<TextView>(R.id.walfare_detail_subject).text = item.item_Subject

        // A range needs both dates: with dateS "S" and dateE "E" the text is the event_duration
        // string plus " S-E". If either date is empty, the no_limit_activity string is used
        // instead.
        if (item.dateS.isNotEmpty() && item.dateE.isNotEmpty()) {
            val tmp_interval = context.resources.getString(com.evsavik.apple.evsavik_mis.R.string.event_duration) + " " + item.dateS  + "-" + item.dateE
            viewHolder.itemView.findViewById<TextView>(R.id.walfare_duration).text = tmp_interval
        } else {
            val tmp_interval = context.resources.getString(com.evsavik.apple.evsavik_mis.R.string.no_limit_activity)
            viewHolder.itemView.findViewById<TextView>(R.id.walfare_duration).text = tmp_interval
        }
        //Content
        viewHolder.itemView.findViewById<TextView>(R.id.walfare_content).text = item.context.replace("||Enter||", "\n")
        //Attached File
        // 設定查看ATTACH
        if (item.attachFileName.isNotEmpty()) {
            viewHolder.itemView.findViewById<Button>(R.id.attached_file).visibility = View.VISIBLE
            // The label keeps only the part after the last slash, so "files/doc/report.pdf" shows
            // as "report.pdf". A name without a slash is shown whole.
            viewHolder.itemView.findViewById<Button>(R.id.attached_file).text = item.attachFileName.split("/").last()
        } else {
            viewHolder.itemView.findViewById<Button>(R.id.attached_file).visibility = View.GONE
        }
        // The web button is set both ways here, like the image and attachment views.
        if (item.URLPath.isNotEmpty()) {
            viewHolder.itemView.findViewById<Button>(R.id.go_to_web_side).visibility = View.VISIBLE
        } else {
            viewHolder.itemView.findViewById<Button>(R.id.go_to_web_side).visibility = View.GONE
        }
        //監聽查看ATTACH
        viewHolder.itemView.findViewById<Button>(R.id.attached_file).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Opens the full attachFileName, not the shortened button text; with no app able
                // to handle the URI, nothing is opened.
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(item.attachFileName)
                try {
                    // A null options bundle starts the activity with default options.
                    ContextCompat.startActivity(context, i, null)
                } catch (e: ActivityNotFoundException) {
                }
            }
        })

        viewHolder.itemView.findViewById<Button>(R.id.go_to_web_side).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val i = Intent(Intent.ACTION_VIEW)
                // URLPath is parsed as given; the only check is the non-empty test that made the
                // button visible.
                i.data = Uri.parse(item.URLPath)
                ContextCompat.startActivity(context, i, null)
            }
        })
    }
    /**
     * Layout id comes from the evsavik_mis R class.
     */
    override fun getLayout(): Int {
        return com.evsavik.apple.evsavik_mis.R.layout.walfare_detail_row
    }
}
