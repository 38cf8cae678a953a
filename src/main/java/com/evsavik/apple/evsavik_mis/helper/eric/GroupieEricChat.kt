/*
 * Helpers that fill Groupie chat rows. They build an avatar address from a user's username, write
 * the sender's name and avatar, and set message text with either web links or red search
 * highlights. They also load a full image while a RotateLoading spinner runs, and pick the other
 * participant's avatar for a private dialog. Each function looks views up by id on the
 * ViewHolder's itemView and writes to them directly, with no state kept between calls. Every Glide
 * load is skipped when isValidContextForGlide reports the context unusable.
 */
package com.evsavik.apple.evsavik_mis.helper.eric

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.util.Linkify
import android.widget.ImageView
import android.widget.TextView

import androidx.core.text.util.LinkifyCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.victor.loading.rotate.RotateLoading
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.HttpApiGun
import com.evsavik.apple.evsavik_mis.enums.DialogType
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.EricMessage
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser
import com.evsavik.apple.evsavik_mis.view.ScaleImageView

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Locale
import java.util.regex.Pattern

/**
 * Picks one of two fixed bases from HttpApiGun.IS_FORMAL_API and appends the username plus .jpg,
 * so username jdoe ends the address in jdoe.jpg.
 */
fun getUrl(user: EricUser): String {
    val http_api = if (HttpApiGun.IS_FORMAL_API) {
        "https://portal.company.example/EmpImg/"
    } else {
        "https://portal.company.example:8024/EmpImg/"
    }
    return http_api + user.username + ".jpg"
}

fun setMessageFromAvatarAndName(message: EricMessage, context: Context, viewHolder: ViewHolder) {
    var name = message.user.name
    var url = getUrl(message.user)
    val dialog = message.dialog
    // CEO dialogs show the dialog's name and no avatar, except for messages from the exempted account
    if (dialog != null) {
        if (dialog.type == DialogType.CEO.typeCode && message.user.email != "ceo@company.example") {
            name = dialog.name.toString()
            // With an empty url no user photo is requested, and the chat_profilepic_one error
            // drawable is the fallback image.
            url = ""
        }
    }
    viewHolder.itemView.findViewById<TextView>(com.evsavik.apple.R.id.row_from_username_tv).text = name
    // When the context is not valid for Glide, only the name is written and the avatar view keeps
    // whatever image it already had.
    if (context.isValidContextForGlide())
    Glide.with(context).load(url)
        .error(R.drawable.chat_profilepic_one)
        .into(viewHolder.itemView.findViewById<CircleImageView>(com.evsavik.apple.R.id.row_circleImageView))
}

/**
 * isChatFrom picks row_from_message_tv or row_to_message_tv. An empty searchText yields linkified
 * text, and any other value yields highlighted matches.
 */
fun setUrlAndSearchTextSpannsble(
    searchText: String,
    messageBody: String,
    viewHolder: ViewHolder,
    isChatFrom: Boolean) {
    if (searchText.isEmpty()) {
        val spannableMessage = SpannableString(messageBody)
        // Only web URLs become link spans, so phone numbers and emails stay plain text.
        LinkifyCompat.addLinks(spannableMessage, Linkify.WEB_URLS)
        if (isChatFrom) {
            viewHolder.itemView.findViewById<TextView>(com.evsavik.apple.R.id.row_from_message_tv).setText(
                spannableMessage,
                TextView.BufferType.SPANNABLE)
        } else {
            viewHolder.itemView.findViewById<TextView>(com.evsavik.apple.R.id.row_to_message_tv).setText(
                spannableMessage,
                TextView.BufferType.SPANNABLE)

        }
        return
    }

    val spannable = SpannableStringBuilder(messageBody)
    // The search text is quoted so regex characters match literally, and the pattern is
    // case-insensitive so the match ignores case.
    val pattern = Pattern.compile(Pattern.quote(searchText), Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
    // Matching runs on the original body, so the offsets apply to it directly.
    val matcher = pattern
        .matcher(messageBody)

    // find() resumes after the previous match, so matches never overlap: searching ab in Abxab
    // gives red spans over 0–2 and 3–5.
    while (matcher.find()) {
        spannable.setSpan(
            BackgroundColorSpan(Color.RED),
            matcher.start(),
            matcher.end(),
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
    }

    if (isChatFrom) {
        viewHolder.itemView.findViewById<TextView>(com.evsavik.apple.R.id.row_from_message_tv).text = spannable
    } else {
        viewHolder.itemView.findViewById<TextView>(com.evsavik.apple.R.id.row_to_message_tv).text = spannable

    }

}

fun handleImage(url: String, context: Context, processIndicator: RotateLoading, imageView: ScaleImageView) {
    if (context.isValidContextForGlide())
    Glide.with(context)
        .load(url)
        .listener(object : RequestListener<Drawable> {
            // Both callbacks stop the spinner and return false, so Glide still applies its normal
            // result to imageView: the loaded drawable or the placeholder error drawable.
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean): Boolean {
                processIndicator.stop()
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean): Boolean {
                processIndicator.stop()
                return false
            }
        })
        .error(R.drawable.placeholder)
        .into(imageView)
}

/**
 * Finds the other participant by taking the dialog's occupant ids and removing the current user's
 * id. remove drops only the first equal entry.
 */
fun handlePrivateImage(dialog: EricDialog, imageView: ImageView, context: Context){
    val occupants = dialog.occupant.map {
        it.user_id
    }.toMutableList().apply {
        remove(EricChatHelper.currentUser.id)
    }
    // With occupants 12 and 7 and current user 7, the result is 12. If no id remains, 0 is used.
    val theOtherUserId = if(occupants.isNotEmpty()) occupants[0] else 0
    try {
        // A null from getUserById makes !! throw NullPointerException. The catch handles it by
        // loading an empty address, so the chat_profilepic_one error drawable shows.
        val user = EricUsersHolder.getUserById(theOtherUserId)!!
        val url = getUrl(user)
        if (context.isValidContextForGlide())
        Glide.with(context)
            .load(url)
            .error(R.drawable.chat_profilepic_one)
            .into(imageView)
    } catch (e: NullPointerException) {
        if (context.isValidContextForGlide())
        Glide.with(context)
            .load("")
            .error(R.drawable.chat_profilepic_one)
            .into(imageView)
        e.printStackTrace()
    }
}
