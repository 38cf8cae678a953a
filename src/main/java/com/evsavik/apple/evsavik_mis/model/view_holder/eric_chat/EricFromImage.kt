/*
 * Groupie row for an incoming chat message whose content is an image. bind starts the spinner,
 * writes the time and sender, and passes the first attachment's path to handleImage. It also sets
 * a tap to open that image in PhotoDisplayDialogFragment and a long press to call the
 * HandleImageFromLongClick delegate. setShake flags the row as the referenced message so the next
 * bind plays a shake, and the animation's end clears the flag so later binds stay still.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat

import android.animation.Animator
import android.content.Context
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.dialog.PhotoDisplayDialogFragment
import com.evsavik.apple.evsavik_mis.extension.getMessageTimeString
import com.evsavik.apple.evsavik_mis.helper.eric.handleImage
import com.evsavik.apple.evsavik_mis.helper.eric.setMessageFromAvatarAndName
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage


import kotlinx.android.synthetic.main.chat_from_row_image.view.*

class EricFromImage(
    val message: EricMessage,
    val context: Context,
    var title: String = "",
    val longClickDelegate: HandleImageFromLongClick
) : Item<ViewHolder>() {

    private var toggleShake = false
    override fun bind(viewHolder: ViewHolder, position: Int) {

        if (toggleShake) {
            YoYo.with(Techniques.Shake).withListener(object :
                Animator.AnimatorListener {
                override fun onAnimationRepeat(p0: Animator?) {
                }

                // Until this runs the flag stays true, so a rebind while the animation plays
                // starts another shake.
                override fun onAnimationEnd(p0: Animator?) {
                    toggleShake = false
                }

                override fun onAnimationCancel(p0: Animator?) {
                }

                override fun onAnimationStart(p0: Animator?) {
                }

            }).playOn(viewHolder.itemView)
        }

        viewHolder.itemView.chat_from_rotateloading.start()
        viewHolder.itemView.row_from_time_tv.text =
            message.created_at.time.getMessageTimeString()

        // setMessageFromAvatarAndName may throw NullPointerException. It is caught here so
        // that the time and image are still bound.
        try {
            setMessageFromAvatarAndName(message, context, viewHolder)
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        // Only the first attachment is used. With no attachments, or an empty first path, url
        // keeps its initial value, and both handleImage and the tap listener receive it.
        var url = ""
        if (message.attachments.isNotEmpty()) {

            if (message.attachments[0].path.isNotEmpty())
                url = message.attachments[0].path
        }

        handleImage(
            url,
            context,
            viewHolder.itemView.chat_from_rotateloading,
            viewHolder.itemView.chat_from_image
        )

        viewHolder.itemView.chat_from_image.setOnClickListener {


            // Precondition: the item must be built with a FragmentActivity context, or this cast
            // throws when the image is tapped.
            val activity = context as FragmentActivity
            val fm = activity.supportFragmentManager
            PhotoDisplayDialogFragment.newInstance(url)
                .show(fm, "PhotoDisplayDialogFragment")
        }

        viewHolder.itemView.chat_from_image.setOnLongClickListener {

            longClickDelegate.handleLongClickerEricFromImage(
                message,
                viewHolder.itemView,
                this@EricFromImage
            )
            // Returning true consumes the long press, so the tap listener does not also fire for
            // the same touch.
            true
        }
    }

    override fun getLayout() = R.layout.chat_from_row_image

    // Shakes this row on its next bind when it is the referenced message
    fun setShake(parentNodeId: Int) {
        // For example, setShake(42) on the row whose message.id is 42 sets the flag and rebinds.
        // Every other row only clears its flag and is not rebound.
        if (parentNodeId == message.id) {
            this.toggleShake = true
            notifyChanged()

        } else {

            this.toggleShake = false
        }
    }

    interface HandleImageFromLongClick {
        fun handleLongClickerEricFromImage(
            message: EricMessage,
            view: View,
            ericFromImage: EricFromImage
        )
    }
}
