package com.evsavik.apple.evsavik_mis.extension

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.TouchDelegate
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

fun Int.dpToPx(context: Context): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toFloat(), context.resources.displayMetrics).roundToInt()
@JvmName("dpToPxOf") fun dpToPx(dp: Int, context: Context) = dp.dpToPx(context)

/** Widens the view's touch area by extra pixels on every side, through its parent. */
fun View.changeTouchableAreaOfView(extra: Int) {
    val parentView = parent as? View ?: return
    parentView.post {
        val rect = Rect()
        getHitRect(rect)
        rect.inset(-extra, -extra)
        parentView.touchDelegate = TouchDelegate(rect, this)
    }
}
@JvmName("changeTouchableAreaOfViewOf") fun changeTouchableAreaOfView(view: View, extra: Int) = view.changeTouchableAreaOfView(extra)

fun showKeyboard(view: View, context: Context) {
    view.requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
}
@JvmName("hideKeyboardOf") fun hideKeyboard(view: View) = view.hideKeyboard()

private fun TextView.watch(onChange: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) = onChange(s.toString())
})

/** Calls back with the whole text after every change. */
fun TextView.afterTextChanged(afterTextChanged: (String) -> Unit) = watch(afterTextChanged)
@JvmName("afterTextChangedOf") fun afterTextChanged(view: TextView, afterTextChanged: (String) -> Unit) = view.afterTextChanged(afterTextChanged)
/** Calls back with the query after every change; clearing the field gives "". */
fun TextView.onQueryChanged(onQueryChanged: (String) -> Unit) = watch(onQueryChanged)

/** Shows message as the field's error while validator rejects its text, and clears it otherwise. */
fun TextView.validate(message: String, validator: (String) -> Boolean) {
    error = if (validator(text.toString())) null else message
}

/** The chat's message list manager. */
class CustomLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout)

/** Glide may load only into a live context: not null and not a finishing or destroyed activity. */
fun Context?.isValidContextForGlide(): Boolean {
    var context = this ?: return false
    while (context !is Activity && context is ContextWrapper && context.baseContext != null) context = context.baseContext
    return context !is Activity || !(context.isDestroyed || context.isFinishing)
}
@JvmName("isValidContextForGlideOf") fun isValidContextForGlide(context: Context?) = context.isValidContextForGlide()

fun getRequestOptions(): RequestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
/** Avatars keep their URL when the picture changes, so they are not cached. */
fun getRequestOptionsCacheStrategyAvatar(): RequestOptions =
    RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
val requestOptionsCacheStrategy: RequestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)

/** Writes the bitmap as a JPEG into the cache folder and returns the file. */
fun bitmapToFile(bitmap: Bitmap, context: Context): File {
    val file = File(context.cacheDir, "image_${System.currentTimeMillis()}.jpg")
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    return file
}

/** Opens the file's address in the browser; a file not yet uploaded has no address and is not opened. */
fun openFileByBrowser(context: Context, file: File?, url: String) {
    if (url.isNotEmpty()) context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
