/*
 * Hides the transfer banner and its second and third avatars on the UI thread; the first avatar
 * and the banner text are left as they are.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

import android.view.View
import com.evsavik.apple.R
import de.hdodenhof.circleimageview.CircleImageView

class CustomizeToastRunnable(val task: CustomizeToastTask) : Runnable {

    override fun run() {
        task.activity.findViewById<View>(R.id.transfer_bar).visibility = View.GONE
        task.activity.findViewById<CircleImageView>(R.id.transfer_image2).visibility = View.GONE
        task.activity.findViewById<CircleImageView>(R.id.transfer_image3).visibility = View.GONE
    }
}
