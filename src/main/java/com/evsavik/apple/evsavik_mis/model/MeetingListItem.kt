/*
 * Binds one MeetingList record into a Groupie row showing the meeting subject, the room names, a
 * month/day and time span, a zero-padded day of month and a weekday label. All date parts come
 * from startDate, which dateFormateTransfer reads in yyyy/MM/dd form. The weekday label is looked
 * up through the resources of _mainActivity, so that object must be available whenever bind runs.
 */
package com.evsavik.apple.evsavik_mis.model

import android.widget.TextView

import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.R
import com.evsavik.apple.evsavik_mis.Brook._mainActivity
import com.evsavik.apple.evsavik_mis.extension.dateFormateTransfer
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingList

class MeetingListItem (
    val item: MeetingList
): Item<ViewHolder>() {
    override fun getLayout(): Int {
        return com.evsavik.apple.evsavik_mis.R.layout.meeting_list_row
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.group_list_item_text_meeting_subject).text = item.meeting_Subject
        // The room name arrives HTML-escaped and comma-separated. For example, "A&amp;B,C" shows
        // as "A&B" and then "C" on a new line.
        viewHolder.itemView.findViewById<TextView>(R.id.group_list_item_text_meetingroom).text = item.MR_Name.replace("&amp;","&").replace(",","\n")

        // startDate is reformatted with pattern M/d, which drops leading zeros. It is then joined
        // with startTime and endTime as month/day, a space, and start-end.
        val monthDay = item.startDate.dateFormateTransfer("yyyy/MM/dd","M/d")
        viewHolder.itemView.findViewById<TextView>(R.id.group_list_item_during).text = monthDay + " " + item.startTime + "-" + item.endTime

        val day = item.startDate.dateFormateTransfer("yyyy/MM/dd","d")
        // The text from pattern E is shown unchanged when it matches none of the cases below.
        var weekend = item.startDate.dateFormateTransfer("yyyy/MM/dd","E")
        // Replace Chinese short weekday names with localized strings
        when(weekend){
            "周日"->
            weekend = _mainActivity.resources.getString(com.evsavik.apple.evsavik_mis.R.string.sunday)
            "周一"->
            weekend = _mainActivity.resources.getString(com.evsavik.apple.evsavik_mis.R.string.monday)
            "周二"->
            weekend = _mainActivity.resources.getString(com.evsavik.apple.evsavik_mis.R.string.tuesday)
            "周三"->
            weekend = _mainActivity.resources.getString(com.evsavik.apple.evsavik_mis.R.string.wednesday)
            "周四"->
            weekend = _mainActivity.resources.getString(com.evsavik.apple.evsavik_mis.R.string.thursday)
            "周五"->
            weekend = _mainActivity.resources.getString(com.evsavik.apple.evsavik_mis.R.string.friday)
            "周六"->
            weekend = _mainActivity.resources.getString(com.evsavik.apple.evsavik_mis.R.string.saturday)
        }

        var moddedDay:String = ""

        // The d pattern gives one or two digits, so a single digit gets a leading zero: 5 shows as
        // 05, while 12 stays 12.
        if(day.length<=1)
            moddedDay = "0" + day
        else
            moddedDay = day

        viewHolder.itemView.findViewById<TextView>(R.id.group_list_item_text_day).text = moddedDay
        viewHolder.itemView.findViewById<TextView>(R.id.group_list_item_text_weekend).text = weekend

    }



}
