// Stand-in for HorizontalCalendar (devs.mulham.horizontalcalendar): a horizontal strip of days in a
// HorizontalCalendarView (a RecyclerView used as a layout tag), built by HorizontalCalendar.Builder
// with its configure() texts, sizes and colours; each day shows its events as coloured marks, and a
// tap selects the day and tells the HorizontalCalendarListener.
// CalendarEvent is in HorizontalCalendarModel.kt, the callbacks in HorizontalCalendarUtils.kt.
package devs.mulham.horizontalcalendar

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import devs.mulham.horizontalcalendar.utils.CalendarEventsPredicate
import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class HorizontalCalendarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs)

class HorizontalCalendar private constructor(private val b: Builder) {
    val calendarView: HorizontalCalendarView = b.activity.findViewById(b.viewId)
    private val start = midnight(b.start)
    private val days = positionOf(b.end) + 1
    /**
     * With no defaultSelectedDate, the first day of the range starts selected here; the library
     * selects today.
     */
    private var selected = b.defaultDate?.let { positionOf(it) } ?: 0
    private var listener: HorizontalCalendarListener? = null
    private val adapter = DaysAdapter()

    init {
        calendarView.layoutManager = LinearLayoutManager(b.activity, LinearLayoutManager.HORIZONTAL, false)
        calendarView.adapter = adapter
        calendarView.scrollToPosition(selected)
    }

    fun setCalendarListener(listener: HorizontalCalendarListener?) {
        this.listener = listener
    }

    fun selectDate(date: Calendar, immediate: Boolean) {
        val position = positionOf(date)
        if (position !in 0 until days) return
        select(position)
        // Scrolling here only brings the day into view; the library centres the selected day in
        // the strip.
        if (immediate) calendarView.scrollToPosition(position) else calendarView.smoothScrollToPosition(position)
    }

    private fun select(position: Int) {
        val old = selected
        selected = position
        adapter.notifyItemChanged(old)
        adapter.notifyItemChanged(position)
    }

    private fun midnight(date: Calendar) = (date.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    private fun positionOf(date: Calendar) = Math.round((midnight(date).timeInMillis - start.timeInMillis) / 86400000.0).toInt()

    private fun dateAt(position: Int) = (start.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, position) }

    private inner class DaysAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = days

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val c = b.config
            val cell = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                for (i in 0..2) addView(TextView(context).apply {
                    gravity = Gravity.CENTER
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, c.sizes[i])
                })
                getChildAt(2).visibility = if (c.showBottom) View.VISIBLE else View.GONE
                addView(LinearLayout(context).apply { gravity = Gravity.CENTER })
            }
            // the layout manager's width is known already while a first measure builds the cells, before the strip has its own
            val shown = (parent as RecyclerView).layoutManager!!.width
            val width = if (shown > 0) shown / b.numberOnScreen else (48 * parent.resources.displayMetrics.density).toInt()
            cell.layoutParams = RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT)
            return object : RecyclerView.ViewHolder(cell) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val c = b.config
            val cell = holder.itemView as LinearLayout
            val date = dateAt(position)
            val on = if (position == selected) 1 else 0
            c.formats.forEachIndexed { i, format ->
                (cell.getChildAt(i) as TextView).apply {
                    text = SimpleDateFormat(format, Locale.getDefault()).format(date.time)
                    setTextColor(c.colors[if (i == 1) 1 else 0][on])
                }
            }
            val marks = cell.getChildAt(3) as LinearLayout
            marks.removeAllViews()
            val size = (4 * cell.resources.displayMetrics.density).toInt()
            b.predicate?.events(date)?.forEach { event ->
                marks.addView(View(cell.context).apply { setBackgroundColor(event.color) },
                    LinearLayout.LayoutParams(size, size).apply { setMargins(1, size / 2, 1, 0) })
            }
            // A tap here selects and reports the day at once, without scrolling; the library
            // scrolls the tapped day to the centre and reports the selection when that scroll
            // ends.
            cell.setOnClickListener {
                val p = holder.bindingAdapterPosition
                if (p == RecyclerView.NO_POSITION) return@setOnClickListener
                select(p)
                listener?.onDateSelected(dateAt(p), p)
            }
        }
    }

    class Builder(internal val activity: Activity, internal val viewId: Int) {
        internal lateinit var start: Calendar
        internal lateinit var end: Calendar
        internal var numberOnScreen = 5
        internal var defaultDate: Calendar? = null
        internal var predicate: CalendarEventsPredicate? = null
        internal val config = ConfigBuilder(this)

        fun range(start: Calendar, end: Calendar) = apply { this.start = start; this.end = end }

        fun datesNumberOnScreen(count: Int) = apply { numberOnScreen = count }

        fun configure() = config

        fun defaultSelectedDate(date: Calendar) = apply { defaultDate = date }

        fun addEvents(predicate: CalendarEventsPredicate) = apply { this.predicate = predicate }

        fun build() = HorizontalCalendar(this)
    }

    class ConfigBuilder internal constructor(private val builder: Builder) {
        internal val formats = arrayOf("EEE", "dd", "MMM")
        internal val sizes = floatArrayOf(14f, 24f, 14f)
        // [top and bottom, middle][normal, selected]
        internal val colors = arrayOf(intArrayOf(Color.GRAY, Color.BLACK), intArrayOf(Color.GRAY, Color.BLACK))
        internal var showBottom = true

        fun formatTopText(format: String) = apply { formats[0] = format }

        fun formatMiddleText(format: String) = apply { formats[1] = format }

        fun showBottomText(show: Boolean) = apply { showBottom = show }

        fun textSize(top: Float, middle: Float, bottom: Float) = apply { sizes[0] = top; sizes[1] = middle; sizes[2] = bottom }

        fun colorTextTop(normal: Int, selected: Int) = apply { colors[0] = intArrayOf(normal, selected) }

        fun colorTextMiddle(normal: Int, selected: Int) = apply { colors[1] = intArrayOf(normal, selected) }

        fun end() = builder
    }
}
