/*
 * Binds one chat message row as a Groupie item: the body with search-text spans, an optional
 * preview of the message's parent, the time, and the sender's avatar and name. Long clicks on the
 * body and taps on the preview go to the host's longClickDelegate. Search text and the shake flag
 * live on the item; setFilter and setShake change them and call notifyChanged so Groupie rebinds
 * the row, and bind reads them.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat

import android.animation.Animator
import android.content.Context
import android.view.View

import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.getMessageTimeString
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.extension.truncateString
import com.evsavik.apple.evsavik_mis.helper.eric.getUrl
import com.evsavik.apple.evsavik_mis.helper.eric.setMessageFromAvatarAndName
import com.evsavik.apple.evsavik_mis.helper.eric.setUrlAndSearchTextSpannsble
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage

import kotlinx.android.synthetic.main.chat_from_row.view.*


class ChatEricFrom(
    val message: EricMessage,
    val context: Context,
    var title: String = "",
    val longClickDelegate: ChatFromLongClickListenerForEric
) : Item<ViewHolder>() {

    // Set by setShake and cleared by the animation's end listener, so a matching setShake shakes
    // the row once and later rebinds stay still.
    private var toggleShake = false
    // Empty until setFilter is called; each bind passes it with the body to
    // setUrlAndSearchTextSpannsble.
    private var searchText = ""
    private val TAG = ChatEricFrom::class.java

    override fun bind(viewHolder: ViewHolder, position: Int) {

        viewHolder.itemView.row_from_message_tv.text = message.body
        setUrlAndSearchTextSpannsble(searchText, message.body, viewHolder,true)

        // The shake is played on the whole row view, not only the message text.
        if (toggleShake){
            YoYo.with(Techniques.Shake)
                .withListener(object : Animator.AnimatorListener{
                    override fun onAnimationRepeat(animation: Animator?) { }
                    override fun onAnimationEnd(animation: Animator?) {
                        toggleShake = false
                    }
                    override fun onAnimationCancel(animation: Animator?) { }
                    override fun onAnimationStart(animation: Animator?) { }

                })
                .playOn(viewHolder.itemView)
        }

        viewHolder.itemView.row_from_message_tv.setOnLongClickListener {
            longClickDelegate.handleLongClickerForChatFromForEric(message, viewHolder.itemView,this)
            // Returning true consumes the long click so no other long-click handling runs.
            return@setOnLongClickListener true
        }

        // Both branches set the reply views' visibility because rows are recycled; without the
        // else branch a reused row would keep an earlier message's preview.
        if (message.parent_node != null){
            // Held as a local so the click listener below keeps this parent.
            val parentNode = message.parent_node!!
            viewHolder.itemView.chat_from_reply_block.visibility = View.VISIBLE
            viewHolder.itemView.reply_name_chat_from.text = message.parent_node!!.user.name
            if(message.parent_node!!.attachments.isEmpty()){
                viewHolder.itemView.reply_message_chat_from.text = message.parent_node!!.body
                viewHolder.itemView.reply_message_chat_from.visibility = View.VISIBLE
                viewHolder.itemView.reply_from_image_card_view.visibility = View.GONE
            }else{
                // Takes the text after the last slash in lowercase, e.g. "application/PDF" gives
                // "pdf" and "image/png" gives "png"; only "pdf" shows the file name, any other
                // type is loaded as an image.
                val mimeType = message.parent_node!!.attachments[0].mime_type.split("/").last().toLowerCase()
                if (mimeType == "pdf"){
                    val fileName = truncateString(message.parent_node!!.attachments[0].name)
                    viewHolder.itemView.reply_message_chat_from.text = fileName
                    viewHolder.itemView.reply_message_chat_from.visibility = View.VISIBLE
                    viewHolder.itemView.reply_from_image_card_view.visibility = View.GONE
                }else{
                    viewHolder.itemView.reply_message_chat_from.visibility = View.GONE
                    viewHolder.itemView.reply_from_image_card_view.visibility = View.VISIBLE
                    val attachment = message.parent_node!!.attachments[0]
                    if (context.isValidContextForGlide())
                        Glide.with(context)
                            .load(attachment.path)
                            .error(R.drawable.chat_profilepic_one)
                            .into(viewHolder.itemView.reply_image_from_imageview)
                }
            }
            viewHolder.itemView.chat_from_reply_block.setOnClickListener {
                longClickDelegate.handleReplyBlockForChatFrom(parentNode)
            }
            val toUrl = getUrl(message.parent_node!!.user)
            if(context.isValidContextForGlide())
                Glide.with(context)
                    .load(toUrl)
                    .error(R.drawable.chat_profilepic_one)
                    .into(viewHolder.itemView.reply_avatar_chat_from)
            viewHolder.itemView.reply_from_line.visibility = View.VISIBLE
        }else{
            viewHolder.itemView.chat_from_reply_block.visibility = View.GONE
            viewHolder.itemView.reply_from_line.visibility = View.GONE
        }
        viewHolder.itemView.row_from_time_tv.text = getMessageTimeString(message.created_at.time)

        // A NullPointerException from the avatar and name helper is printed and skipped, so
        // the rest of the row still shows.
        try {
            setMessageFromAvatarAndName(message, context,viewHolder)
        }catch (e: NullPointerException){
            e.printStackTrace()
        }
    }

    override fun getLayout(): Int {
        return R.layout.chat_from_row
    }

    // Setting the field alone would not repaint; notifyChanged makes Groupie rebind this row with
    // the new text.
    fun setFilter(searchText: String){
        this.searchText = searchText
        notifyChanged()
    }

    // Only the item whose message id matches is rebound; others just clear the flag, so a shake
    // already running on them is not stopped.
    fun setShake(parentNodeId: Int){
        if (parentNodeId == message.id){
            toggleShake = true
            notifyChanged()
        }else{
            toggleShake = false
        }
    }

    // The long-click call receives the message, the row view and this item; the reply call
    // receives the parent message.
    interface ChatFromLongClickListenerForEric{
        fun handleLongClickerForChatFromForEric(message: EricMessage, view: View,chatEricFrom: ChatEricFrom)
        fun handleReplyBlockForChatFrom(parentNode: EricMessage)
    }

}
