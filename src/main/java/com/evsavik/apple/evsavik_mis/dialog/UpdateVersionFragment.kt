/*
 * Shows a blocking update prompt with a title, a list of messages and three buttons. The title
 * joins the version string from the arguments with a resource string, and the messages come from a
 * string array. The buttons exit the app, restart it, or open its store page. The dialog cannot be
 * cancelled and its root swallows touches, so the user has to choose one of the buttons. The
 * version text is read from the arguments under NEW_VERSION.
 */
package com.evsavik.apple.evsavik_mis.dialog

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.MainApplication
import com.evsavik.apple.evsavik_mis.model.view_holder.account.VersionUpdateMessageItem
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity

class UpdateVersionFragment : DialogFragment() {

    companion object {
        /**
         * Argument key for the version string that is placed in front of the update title.
         */
        const val NEW_VERSION = "new version"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Keeps back presses and taps outside the dialog from closing it.
        isCancelable = false

        // Inflate the layout to use as dialog or embedded fragment
        return inflater.inflate(R.layout.fragment_update_version, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tv_title).text = arguments?.getString(NEW_VERSION).toString() + resources.getString(R.string.update_version_title)

        val adapter = GroupAdapter<GroupieViewHolder>()
        // Each entry of this array becomes one VersionUpdateMessageItem row in the list, in array
        // order.
        val messages = resources.getStringArray(R.array.update_version_messages)

        messages.forEach {
            adapter.add(VersionUpdateMessageItem(activity ?: throw NullPointerException(), it))
        }

        requireView().findViewById<RecyclerView>(R.id.list_message).adapter = adapter

        // Consume all touch events on the root view
        requireView().findViewById<LinearLayout>(R.id.ly_root).setOnTouchListener(object:
            View.OnTouchListener {
            // Returning true marks every touch on the root as handled, so it does not pass to
            // anything behind the dialog.
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                return true
            }
        })

        requireView().findViewById<TextView>(R.id.btn_exit_app).setOnClickListener {
           MainApplication.killMe()
        }

        requireView().findViewById<TextView>(R.id.btn_restart).setOnClickListener {
            MainActivity.restartApp(activity ?: throw NullPointerException())
        }
        requireView().findViewById<TextView>(R.id.btn_goto_update).setOnClickListener {
            val appPackageName = activity?.packageName ?: run {
                throw NullPointerException()
            }
            // The market scheme opens the store app. If no installed activity handles it, the
            // ActivityNotFoundException falls back to the web store page for the same package id.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
            } catch (anfe: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
            }
        }

        // Gives the update button initial focus, so key navigation starts on it.
        requireView().findViewById<TextView>(R.id.btn_goto_update).requestFocus()
    }
}
