/*
 * Provides extension helpers for converting between pixels and dp, formatting dates, hiding or
 * showing the soft keyboard, and watching keyboard visibility. It also renders a view into a
 * bitmap. The conversions use system display density, and the keyboard helpers all go through
 * InputMethodManager with a window token.
 */
package com.evsavik.apple.evsavik_mis.Brook

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

@Suppress("NOTHING_TO_INLINE")
inline fun Int.toDp(): Int{
    var value = this.toFloat()
    return (value / Resources.getSystem().displayMetrics.density).toInt()
}

@Suppress("NOTHING_TO_INLINE")
inline fun Int.toPx(): Int {
    var value = this.toFloat()
    return (value * Resources.getSystem().displayMetrics.density).toInt()
}

@SuppressLint("SimpleDateFormat")
@Suppress("NOTHING_TO_INLINE")
fun Date.toString(format: String, locale: Locale = Locale.getDefault()): String {
        return SimpleDateFormat(format, locale).format(this)
}

@Suppress("NOTHING_TO_INLINE")
fun Fragment.hideKeyboard() {
    // Does nothing when the fragment has no view or is not attached to an activity.
    view?.let { activity?.hideKeyboard(it) }
}

@Suppress("NOTHING_TO_INLINE")
fun Activity.hideKeyboard() {
    // When nothing has focus, a new unattached View is passed. Its window token is null.
    hideKeyboard(currentFocus ?: View(this))
}
@JvmName("hideKeyboardOf") fun hideKeyboard(activity: Activity) = activity.hideKeyboard()

@Suppress("NOTHING_TO_INLINE")
fun Context.hideKeyboard(view: View) {
    val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

@Suppress("NOTHING_TO_INLINE")
fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

@Suppress("NOTHING_TO_INLINE")
fun View.showKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // toggleSoftInput flips the current state, so this shows the keyboard only when it is hidden
    // at the time of the call.
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
}

@Suppress("NOTHING_TO_INLINE")
fun Activity.addKeyboardToggleListener(onKeyboardToggleAction: (isVisible: Boolean) -> Unit) : KeyboardToggleListener? {
    return findViewById<View>(android.R.id.content)?.let { contentView ->
        KeyboardToggleListener(contentView, onKeyboardToggleAction).apply {
            contentView.viewTreeObserver?.addOnGlobalLayoutListener(this)
        }
    }
}

@Suppress("NOTHING_TO_INLINE")
fun View.dpToPx(dp: Float) : Int {
    val metrics = resources.displayMetrics
    // This rounds, unlike toPx, so 10 dp at density 2.75 gives 28 px here.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics).roundToInt()
}
@Suppress("NOTHING_TO_INLINE")
fun View.convertToBitmap(): Bitmap {
    // Measuring with UNSPECIFIED lets the view take its preferred size. Layout at the origin is
    // needed before draw, or the view would have no bounds. A measured width or height of 0 makes
    // Bitmap.createBitmap throw.
    measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    layout(0, 0, measuredWidth, measuredHeight)
    val bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.TRANSPARENT)
    draw(Canvas(bitmap))
    return bitmap
}
