/*
 * newInstance stores the URL in the arguments, and onCreate reads it back together with the
 * full-screen black style. onViewCreated loads that URL into the image with Glide, which shows the
 * placeholder drawable when the load fails. Click listeners on the root and on the image both
 * close the dialog.
 */
package com.evsavik.apple.evsavik_mis.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.evsavik.apple.evsavik_mis.R

/**
 * Argument key written by newInstance and read in onCreate.
 */
private const val ARGS_PHOTO_URL = "photo_url"

/**
 * Shows one photo over the whole screen on black; a tap anywhere closes it.
 */
class PhotoDisplayDialogFragment : DialogFragment() {
    /**
     * Keeps its initial value when the argument is missing.
     */
    private var url = ""

    companion object {
        fun newInstance(url: String): PhotoDisplayDialogFragment {
            val fragment = PhotoDisplayDialogFragment()
            fragment.arguments = Bundle().apply { putString(ARGS_PHOTO_URL, url) }
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle takes effect only before the dialog is created, which is why it runs in
        // onCreate.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        arguments?.getString(ARGS_PHOTO_URL)?.let { url = it }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_photo_display, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val photo = view.findViewById<ImageView>(R.id.photo_display_iv)
        // Glide.with(this) binds the load to this fragment's lifecycle, so it stops when the
        // fragment goes away.
        Glide.with(this)
            .load(url)
            .error(R.drawable.placeholder)
            .into(photo)
        view.setOnClickListener { dismiss() }
        // The image gets its own listener, so a tap on the photo closes the dialog as well as a
        // tap around it.
        photo.setOnClickListener { dismiss() }
    }
}
