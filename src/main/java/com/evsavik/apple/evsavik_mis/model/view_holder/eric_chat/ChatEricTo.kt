/*
 * Renders an outgoing chat message row as a Groupie list item: body text with search highlighting,
 * an optional quoted-reply block, a timestamp and a read-receipt label. The host changes what bind
 * shows by calling setFilter or setShake, which update item state and call notifyChanged so the
 * row is bound again. Long presses on the body and taps on the reply block go to the
 * ChatToLongClickListenerForEric delegate. Taps on the read label go to the context, but only when
 * it implements EricMessageItemListener.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat

import android.animation.Animator
import android.content.Context
import android.util.Log
import android.view.View

import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.enums.ChatRoomType
import com.evsavik.apple.evsavik_mis.extension.getMessageTimeString
import com.evsavik.apple.evsavik_mis.extension.getRequestOptionsCacheStrategyAvatar
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.extension.truncateString
import com.evsavik.apple.evsavik_mis.helper.eric.EricMessageItemListener
import com.evsavik.apple.evsavik_mis.helper.eric.getUrl
import com.evsavik.apple.evsavik_mis.helper.eric.setUrlAndSearchTextSpannsble
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage

import kotlinx.android.synthetic.main.chat_to_row.view.*

class ChatEricTo(val message: EricMessage, val longClickDelegate: ChatToLongClickListenerForEric, val groupType: Int, val context: Context): Item<ViewHolder>() {

    private val TAG = ChatEricTo::class.java.simpleName
    // Holds the current filter text, which is passed to the span helper on every bind and replaced
    // by setFilter.
    private var searchText: String = ""
    // Set by setShake and cleared only when the shake animation ends, so one matching setShake
    // produces one shake on the next bind.
    private var toggleShake = false

    override fun bind(viewHolder: ViewHolder, position: Int) {
        Log.d(TAG, message.toString())

        // isChatFrom is false because this is the outgoing layout variant for the shared span
        // helper.
        setUrlAndSearchTextSpannsble(searchText = searchText, messageBody = message.body, viewHolder = viewHolder, isChatFrom = false)

        if (toggleShake) {
            YoYo.with(Techniques.Shake)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {

                    }

                    // The flag is cleared at the end rather than before playing, so a bind that
                    // runs during the animation shakes again.
                    override fun onAnimationEnd(animation: Animator?) {
                        toggleShake = false
                    }

                    override fun onAnimationCancel(animation: Animator?) {

                    }

                    override fun onAnimationStart(animation: Animator?) {

                    }
                }).playOn(viewHolder.itemView)
        }


        // The listener is reattached on every bind because view holders are recycled, and
        // returning true consumes the long press.
        viewHolder.itemView.row_to_message_tv.setOnLongClickListener( object: View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                longClickDelegate.handleLongClickerForEric(message, viewHolder.itemView, this@ChatEricTo)

                return true
            }

        })

        if (message.parent_node != null) {
            viewHolder.itemView.chat_to_reply_block.visibility = View.VISIBLE
            // In Anonymous rooms the label shows the dialog name, or blank if there is no dialog,
            // instead of the quoted author's name.
            viewHolder.itemView.reply_name_chat_to.text = if (message.chatRoomType === ChatRoomType.Anonymous) {
                message.dialog?.name ?: ""
            }
            else {
                message.parent_node.user.name
            }

            if (message.parent_node.attachments.isEmpty()) {
                viewHolder.itemView.reply_message_chat_to.text = message.parent_node.body
                viewHolder.itemView.reply_message_chat_to.visibility = View.VISIBLE
                viewHolder.itemView.reply_to_image_card_view.visibility = View.GONE
            } else {
                // Only the first attachment decides the preview, by the MIME subtype after the
                // last slash. For example, "application/pdf" gives "pdf" and shows the truncated
                // file name, while "image/png" loads the attachment path as an image.
                val formate = message.parent_node.attachments[0].mime_type.split("/").last()
                if (formate.toLowerCase() == "pdf") {
                    val name = truncateString(message.parent_node.attachments[0].name)
                    viewHolder.itemView.reply_message_chat_to.text = name
                    viewHolder.itemView.reply_message_chat_to.visibility = View.VISIBLE
                    viewHolder.itemView.reply_to_image_card_view.visibility = View.GONE
                } else {
                    viewHolder.itemView.reply_message_chat_to.visibility = View.GONE
                    viewHolder.itemView.reply_to_image_card_view.visibility = View.VISIBLE
                    val attachment = message.parent_node.attachments[0]

                    // If the context is not valid for Glide, the load is skipped and the image
                    // view is left untouched.
                    if (context.isValidContextForGlide()) {
                        Glide.with(context)
                            .load(attachment.path)
                            .apply(getRequestOptionsCacheStrategyAvatar())
                            .into(viewHolder.itemView.reply_image_to_imageview)
                    }


                }
            }

            viewHolder.itemView.chat_to_reply_block.setOnClickListener {
                longClickDelegate.handleReplyBlock(message.parent_node)
            }

            // Only Normal rooms look up the quoted author's avatar URL.
            val mImageUrl: String = if (message.chatRoomType == ChatRoomType.Normal) {
                getUrl(message.parent_node.user)
            } else { "" }

            if (context.isValidContextForGlide()) {
                Glide.with(context)
                    .load(mImageUrl)
                    .error(R.drawable.chat_profilepic_one)
                    .apply(getRequestOptionsCacheStrategyAvatar())
                    .into(viewHolder.itemView.reply_avatar_chat_to)
            }
            viewHolder.itemView.reply_to_line.visibility = View.VISIBLE

        } else {
            // Both views are hidden so that a recycled row that last showed a reply does not keep
            // its reply block.
            viewHolder.itemView.chat_to_reply_block.visibility = View.GONE
            viewHolder.itemView.reply_to_line.visibility = View.GONE
        }

        viewHolder.itemView.time_tv.text = getMessageTimeString(message.created_at.time)

        val readers = message.read.toList()

        if (readers.isEmpty()) {
            viewHolder.itemView.read_message.text = ""
        }else {
            // For groupType 2 the label is followed by a count of readers other than the sender.
            // For example, readers with user_id 5 and 7 on a message from user 5 give a count of
            // 1. For groupType 3 the label appears without a count, and any other value sets no
            // text here.
            when(groupType) {
                2 -> {
                    val count = readers.filter { it.user_id != message.user_id }.count()
                    viewHolder.itemView.read_message.text = "${context.getString(R.string.message_read)}${count}"
                }
                3 -> {
                    viewHolder.itemView.read_message.text = context.getString(R.string.message_read)
                }
            }

        }

        viewHolder.itemView.read_message.setOnClickListener {
            if (context is EricMessageItemListener) {
                context.onReadTextClick(message)
            }
        }
    }

    override fun getLayout(): Int {
        return R.layout.chat_to_row
    }

    fun setFilter(searchText: String) {
        this.searchText = searchText
        notifyChanged()
    }

    // Only the item whose id matches rebinds to shake, while non-matching items just reset the
    // flag without calling notifyChanged.
    fun setShake(parentNodeId: Int) {
        if (parentNodeId == message.id){
            toggleShake = true
            notifyChanged()
        } else {
            toggleShake = false
        }
    }

    // Implemented by the host so that row gestures can be handled outside the item.
    interface ChatToLongClickListenerForEric {
        fun handleLongClickerForEric(message: EricMessage, view: View, chatEricTo: ChatEricTo)
        fun handleReplyBlock(parentNode: EricMessage)
    }
}
