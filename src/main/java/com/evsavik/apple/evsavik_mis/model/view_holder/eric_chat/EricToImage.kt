/*
 * Binds one outgoing chat image message into a Groupie row. It shows the send time, loads the
 * first attachment's image with a spinner, and sets read-receipt text according to groupType.
 * Tapping the image opens it in a photo dialog, a long press hands the message, row and item to
 * the delegate, and tapping the read label forwards to the hosting context. setShake raises a flag
 * that makes the next bind play a shake animation once.
 */
package com.evsavik.apple.evsavik_mis.model.view_holder.eric_chat

import android.animation.Animator
import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.victor.loading.rotate.RotateLoading
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R
import com.evsavik.apple.evsavik_mis.dialog.PhotoDisplayDialogFragment
import com.evsavik.apple.evsavik_mis.extension.getMessageTimeString
import com.evsavik.apple.evsavik_mis.helper.eric.EricMessageItemListener
import com.evsavik.apple.evsavik_mis.helper.eric.handleImage
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage
import com.evsavik.apple.evsavik_mis.view.ScaleImageView

class EricToImage(val message: EricMessage,  val context: Context, val longClickDelegate: HandleImageToLongClick, val  groupType:Int) : Item<ViewHolder>() {


     /**
      * Set only by setShake and cleared when the shake ends, so one request gives one shake across
      * later rebinds.
      */
     private var toggleShake = false

    override fun getLayout(): Int =com.evsavik.apple.evsavik_mis.R.layout.chat_to_row_image

    private val TAG = javaClass.simpleName


    override fun bind(viewHolder: ViewHolder, position: Int) {
        if (toggleShake){
            YoYo.with(Techniques.Shake).withListener(object :Animator.AnimatorListener{
                override fun onAnimationRepeat(animation: Animator?) {

                }

                // Clearing here keeps a later rebind from shaking the row again.
                override fun onAnimationEnd(animation: Animator?) {
                       toggleShake = false
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationStart(animation: Animator?) {

                }

            }).playOn(viewHolder.itemView )
        }

        // get views
        val rotateLoading = viewHolder.itemView.findViewById<RotateLoading>(R.id.chat_to_rotateloading)
        // Started before handleImage, which receives this same spinner along with the target image
        // view.
        rotateLoading.start()

        val time = viewHolder.itemView.findViewById<TextView>(R.id.time_tv_to_row)
        time.text = getMessageTimeString(message.created_at.time)


        // Stays empty when there are no attachments or the first path is empty; only the first
        // attachment is used, and this value feeds both the loader and the dialog.
        var url = ""
        if (message.attachments.isNotEmpty() &&  message.attachments[0].path.isNotEmpty()) {
            url = message.attachments[0].path
        }

        handleImage(url, context, rotateLoading, viewHolder.itemView.findViewById<ScaleImageView>(R.id.chat_to_imageview))


        // set click listener
        viewHolder.itemView.findViewById<ScaleImageView>(R.id.chat_to_imageview).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                // show photo dialog
                val photoDisplayDialogFragment = PhotoDisplayDialogFragment.newInstance(url)
                // The item's context must be a FragmentActivity, or this cast throws on tap.
                photoDisplayDialogFragment.show((context as FragmentActivity).supportFragmentManager,"PhotoDisplayDialogFragment")
            }

        })



        // set long click listener
        viewHolder.itemView.findViewById<ScaleImageView>(R.id.chat_to_imageview).setOnLongClickListener(object : View.OnLongClickListener{
            override fun onLongClick(v: View?): Boolean {

                longClickDelegate.handleLongClickerEricToImage(message, viewHolder.itemView , this@EricToImage)

                // Returning true consumes the long press, so the click that opens the dialog does
                // not also fire.
                return true

            }

        })


        // handle seen part
        val listOfSeenMessages = message.read.toList()
        if (listOfSeenMessages.isEmpty()){
            viewHolder.itemView.findViewById<TextView>(R.id.read_message).text = ""
        }
        else{

            // A groupType other than 2 or 3 leaves the label text unchanged.
            when (groupType) {

                // plain read label
                3 ->
                {
                    viewHolder.itemView.findViewById<TextView>(R.id.read_message).text = context.getString(com.evsavik.apple.evsavik_mis.R.string.message_read)
                }

                // read label with the number of readers other than the sender
                2 ->
                {
                    // A read list holding the sender plus two others gives 2, appended straight
                    // after the read string with no separator.
                    val messageReadCount = listOfSeenMessages.filter { it.user_id != message.user_id }.size
                    viewHolder.itemView.findViewById<TextView>(R.id.read_message).text = "${context.getString(com.evsavik.apple.evsavik_mis.R.string.message_read)}$messageReadCount"
                }

            }
        }

        // open seen list
        viewHolder.itemView.findViewById<TextView>(R.id.read_message).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                // A context that does not implement EricMessageItemListener ignores the tap.
                if (context is EricMessageItemListener){
                    (context as EricMessageItemListener).onReadTextClick(message)
                }

            }
        })

    }

    /**
     * On an id match, notifyChanged makes Groupie rebind the row so the shake plays; a mismatch
     * only clears the flag, with no rebind.
     */
    fun setShake(parentNodeId : Int){

        if (parentNodeId==message.id){
            toggleShake = true
            notifyChanged()
        }
        else{
            toggleShake = false
        }
    }

    interface HandleImageToLongClick {

        fun handleLongClickerEricToImage (message: EricMessage, itemView: View, ericToImage: EricToImage)

    }
}
