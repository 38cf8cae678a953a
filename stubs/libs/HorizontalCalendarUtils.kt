// Stand-in for HorizontalCalendar's callbacks (devs.mulham.horizontalcalendar.utils): the events
// of a date, and the date the user selects. The calendar is in HorizontalCalendar.kt.
package devs.mulham.horizontalcalendar.utils

import devs.mulham.horizontalcalendar.model.CalendarEvent
import java.util.Calendar

interface CalendarEventsPredicate {
    fun events(date: Calendar?): List<CalendarEvent>
}

abstract class HorizontalCalendarListener {
    abstract fun onDateSelected(date: Calendar, position: Int)
}
