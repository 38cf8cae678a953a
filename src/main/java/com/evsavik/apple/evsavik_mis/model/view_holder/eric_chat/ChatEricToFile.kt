/*
 * Shows a chat message's file attachment as one Groupie list row, with its decoded, truncated
 * name, send time and read status. Tapping the name opens the file's path through an ACTION_VIEW
 * intent, and a long press on the card passes the message, row view and this item to the delegate.
 * setShake sets a flag and asks Groupie to rebind, and the next bind plays a shake animation that
 * clears the flag when it ends.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.getMessageTimeString
import com.evsavik.apple.evsavik_mis.extension.truncateString
import com.evsavik.apple.evsavik_mis.helper.eric.EricMessageItemListener
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage
import kotlinx.android.synthetic.main.chat_to_file.view.*

import java.net.URLDecoder

class ChatEricToFile(
    val message: EricMessage,
    val context: Context,
    val groupType: Int,
    val longClickDelegate: HandleFileToLongClick
) : Item<ViewHolder>() {


    interface HandleFileToLongClick {
        fun handleLongClickerEricToFile(
            message: EricMessage,
            view: View,
            chatEricToFile: ChatEricToFile
        )
    }


    /**
     * Set only by setShake and read by bind; it stays true until the animation ends, so a rebind
     * before then plays the shake again.
     */
    private var toggleShake = false
    override fun bind(viewHolder: ViewHolder, position: Int) {
        // Only the first attachment is shown, so bind needs a message with at least one attachment
        // because indexing an empty list throws.
        val file = message.attachments.toList()[0]
        val fileUrl = file.path
        // Percent-escapes and plus signs are decoded with the platform default charset, so
        // "my%20report.pdf" shows as "my report.pdf".
        val fileName = URLDecoder.decode(file.name)
        viewHolder.itemView.chat_to_file_name.text = fileName.truncateString()
        if (toggleShake) {
            YoYo.with(Techniques.Shake).withListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {
                    // Clearing the flag keeps later rebinds, such as after scrolling, from shaking
                    // the row again.
                    toggleShake = false
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationStart(animation: Animator?) {

                }

            }).playOn(viewHolder.itemView)
        }
        viewHolder.itemView.chat_to_file_name.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(fileUrl)
            context.startActivity(i)
        }
        viewHolder.itemView.chat_to_file_card.setOnLongClickListener {
            longClickDelegate.handleLongClickerEricToFile(message, viewHolder.itemView, this)
            // Returning true consumes the long press, so no ordinary click follows it.
            return@setOnLongClickListener true
        }
        viewHolder.itemView.time_tv_file.text = message.created_at.time.getMessageTimeString()

        // No read entries blanks the label, and group type 3 shows just the read text.
        if (message.read.toList().isEmpty()) {
            viewHolder.itemView.read_message.text = ""
        } else {
            when (groupType) {
                3 -> {
                    viewHolder.itemView.read_message.text =
                        context.getString(R.string.message_read)
                }
                2 -> {
                    // Count readers other than the sender
                    val readCount =
                        message.read.toList().filterNot { it.user_id == message.user_id }.size
                    // The count is appended right after the read text, so reads by the sender 5
                    // and user 7 give a count of 1.
                    viewHolder.itemView.read_message.text =
                        context.getString(R.string.message_read) + readCount
                }
            }
        }

        viewHolder.itemView.read_message.setOnClickListener {
            // A tap reaches the listener only when the context implements EricMessageItemListener,
            // and is otherwise ignored.
            if (context is EricMessageItemListener) {
                context.onReadTextClick(message)
            }
        }
    }

    fun setShake(parentNodeId: Int) {
        // A matching id triggers a rebind that shakes the row, while a mismatch only clears the
        // flag without rebinding.
        if (parentNodeId == message.id) {
            toggleShake = true
            notifyChanged()
        } else {
            toggleShake = false
        }
    }

    override fun getLayout() = R.layout.chat_to_file
}
