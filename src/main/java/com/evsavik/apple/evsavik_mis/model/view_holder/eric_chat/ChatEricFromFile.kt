/*
 * Binds a chat row that shows a message's first attachment as a truncated, URL-decoded file name,
 * plus the time and the sender's avatar and name. Tapping the name opens the attachment path with
 * an ACTION_VIEW intent; long-pressing the card goes to the host's delegate. setShake sets a
 * one-shot flag and asks Groupie to rebind so bind can play a shake.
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
import com.evsavik.apple.evsavik_mis.helper.eric.setMessageFromAvatarAndName
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage

import kotlinx.android.synthetic.main.chat_from_file.view.*

import java.net.URLDecoder


class ChatEricFromFile(
    val message: EricMessage,
    val context: Context,
    var title: String = "",
    val longClickDelegate: HandleFileFromLongClick
) : Item<ViewHolder>(){

    private val TAG = ChatEricFromFile::class.java.simpleName
    /**
     * Cleared by the animation's end listener, so each matching setShake shakes the row once.
     */
    private var toggleShake = false


    override fun bind(viewHolder: ViewHolder, position: Int) {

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

        // Expects at least one attachment; only the first is shown and any others are ignored.
        val attachment = message.attachments.toList()[0]
        val fileUrl = attachment.path
        // Decodes percent escapes and turns '+' into spaces, e.g. "my+file%281%29.pdf" becomes "my
        // file(1).pdf", before it is truncated for display.
        val fileName = URLDecoder.decode(attachment.name)

        viewHolder.itemView.chat_from_file_name.text = truncateString(fileName)
        // The path is parsed as a URI and started from the item's context for whichever app can
        // view it.
        viewHolder.itemView.chat_from_file_name.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(fileUrl)
            context.startActivity(intent)
        }

        viewHolder.itemView.row_from_time_tv.text = getMessageTimeString(message.created_at.time)

        viewHolder.itemView.chat_from_file_card.setOnLongClickListener {
            longClickDelegate.handleLongClickerEricFromFile(message, viewHolder.itemView,this)
            return@setOnLongClickListener true
        }

        try {
            setMessageFromAvatarAndName(message, context,viewHolder)
        }catch (e: NullPointerException){
            e.printStackTrace()
        }

    }

    override fun getLayout(): Int {
        return R.layout.chat_from_file
    }

    /**
     * Items that do not match only clear the flag and are not rebound.
     */
    fun setShake(parentNodeId: Int){
        if (parentNodeId == message.id){
            toggleShake = true
            notifyChanged()
        }else{
            toggleShake = false
        }
    }

    interface HandleFileFromLongClick{
        fun handleLongClickerEricFromFile(message: EricMessage, view: View,chatEricFromFile: ChatEricFromFile)
    }

}
