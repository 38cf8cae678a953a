// Stand-in for CarouselPicker (in.goodiebag.carouselpicker.CarouselPicker): a ViewPager, usable as a
// layout tag, whose CarouselViewAdapter shows one TextItem per page in the adapter's text colour.
package `in`.goodiebag.carouselpicker

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * Unlike the library's CarouselPicker, this one sets no page transformer, margins or visible-item
 * attributes, so pages show one at a time as in a plain ViewPager.
 */
class CarouselPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    interface PickerItem {
        val text: String
    }

    class TextItem(override val text: String, var textSize: Int) : PickerItem

    class CarouselViewAdapter(private val context: Context?, private val items: List<PickerItem>, private val drawable: Int) : PagerAdapter() {
        private var textColor = 0

        fun setTextColor(color: Int) {
            textColor = color
        }

        override fun getCount() = items.size

        override fun isViewFromObject(view: View, obj: Any) = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = items[position]
            val view = TextView(context ?: container.context).apply {
                text = item.text
                gravity = Gravity.CENTER
                if (textColor != 0) setTextColor(textColor)
                if (item is TextItem) setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSize.toFloat())
                if (drawable != 0) setCompoundDrawablesWithIntrinsicBounds(0, drawable, 0, 0)
            }
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
    }
}
