// Stand-in for HorizontalCalendar's CalendarEvent (devs.mulham.horizontalcalendar.model): a coloured
// mark under a date. The calendar is in HorizontalCalendar.kt.
package devs.mulham.horizontalcalendar.model

class CalendarEvent(val color: Int)
