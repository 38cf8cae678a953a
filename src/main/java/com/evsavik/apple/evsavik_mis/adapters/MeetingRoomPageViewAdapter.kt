/*
 * Shows one page per RoomBookingPerDate in the given list, inflating a booking card for each
 * position. instantiateItem fills the card's text fields from the booking, rewrites the avatar
 * address and hands it to Glide. It then adds the card to the container and returns the view
 * itself as the page key; isViewFromObject relies on that identity, and destroyItem removes the
 * same view.
 */
package com.evsavik.apple.evsavik_mis.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.getReadableStartDate
import com.evsavik.apple.evsavik_mis.extension.isValidContextForGlide
import com.evsavik.apple.evsavik_mis.model.data.evsavik.RoomBookingPerDate

import de.hdodenhof.circleimageview.CircleImageView

class MeetingRoomPageViewAdapter(
    val rooms: List<RoomBookingPerDate>,
    val context: Context
) : PagerAdapter() {
    private val TAG = MeetingRoomPageViewAdapter::class.java.simpleName
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return rooms.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // attachToRoot is false because the view is added to the container explicitly further
        // down.
        val view =
            LayoutInflater.from(context).inflate(R.layout.room_pageview_content, container, false)

        val room = rooms[position]

        Log.d(TAG,room.toString())

        // These views are looked up through com.evsavik.apple.R, while the layout and drawable use
        // this app's R.
        val roomUsername: TextView = view.findViewById(com.evsavik.apple.R.id.room_username)
        roomUsername.text = room.bookingOwner
        val roomPurpose: TextView = view.findViewById(com.evsavik.apple.R.id.room_purpose)
        roomPurpose.text = room.meetingPurpose
        val roomName: TextView = view.findViewById(com.evsavik.apple.R.id.room_name)
        roomName.text = room.MR_NO
        val roomStartTime: TextView = view.findViewById(com.evsavik.apple.R.id.room_start_time)
        roomStartTime.text = room.startTime
        val roomEndTime: TextView = view.findViewById(com.evsavik.apple.R.id.room_end_time)
        roomEndTime.text = room.endTime
        val roomDate: TextView = view.findViewById(com.evsavik.apple.R.id.room_date)
        roomDate.text = room.startDate.getReadableStartDate() //Convert Date in MR
        // The avatar view is filled after the address rewrite below; replace leaves an address
        // without the old prefix unchanged.
        val roomUserImage: CircleImageView = view.findViewById(com.evsavik.apple.R.id.room_user_avatar)
        // Rewrite the legacy picture address to the current image host
        val avatarUrl = room.empPic.replace(
            "http://203.0.113.10:8024/EmpPic",
            "https://staff-portal.example/EmpImg"
        )

        Log.d(TAG,room.toString())
        Log.d(TAG,avatarUrl)


        // Glide starts only when isValidContextForGlide accepts the context; otherwise the avatar
        // keeps its layout default. A failed load shows the chat_profilepic_one drawable.
        if (isValidContextForGlide(context)) {
            Glide.with(context)
                .load(avatarUrl)
                .error(R.drawable.chat_profilepic_one)
                .into(roomUserImage)
        }

        // The view must be in the container before it is returned, because the pager matches pages
        // through isViewFromObject.
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }
}
