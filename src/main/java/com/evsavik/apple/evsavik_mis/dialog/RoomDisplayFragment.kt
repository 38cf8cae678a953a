/*
 * Shows a dialog with a swipeable ViewPager of meeting-room bookings, opened on one chosen
 * booking. newInstance packs the booking list and a booking id into the arguments, and onCreate
 * reads them back and builds the pager adapter. onViewCreated attaches the adapter, a depth page
 * transition and a dot indicator, then jumps to the booking whose MRB_ID equals the id. A
 * page-change listener keeps the indicator in step as the user swipes.
 */
package com.evsavik.apple.evsavik_mis.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.rd.PageIndicatorView
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.adapters.MeetingRoomPageViewAdapter
import com.evsavik.apple.evsavik_mis.animation.DepthPageTransformer
import com.evsavik.apple.evsavik_mis.model.data.evsavik.RoomBookingPerDate

/**
 * Bundle keys written by newInstance and read back in onCreate.
 */
private const val ARGS_ROOMS = "rooms_list"

private const val ARGS_MEETING_ROOM_BOOKING_ID = "meeting_room_booking_id"

class RoomDisplayFragment : DialogFragment() {
    private lateinit var rooms: MutableList<RoomBookingPerDate>
    private lateinit var mrbId: String
    private lateinit var pagerAdapter: MeetingRoomPageViewAdapter

    companion object {
        /**
         * Intended way to create this dialog: both values go into the arguments bundle, which the
         * framework keeps when it recreates the fragment. The list is cast to ArrayList because
         * putParcelableArrayList only accepts that type.
         */
        fun newInstance(rooms: MutableList<RoomBookingPerDate>, mrbId: String): RoomDisplayFragment {
            val args = Bundle()
            args.putParcelableArrayList(ARGS_ROOMS, rooms as java.util.ArrayList<RoomBookingPerDate>?)
            args.putString(ARGS_MEETING_ROOM_BOOKING_ID, mrbId)
            val fragment = RoomDisplayFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // rooms and mrbId are lateinit, so onCreate relies on newInstance having supplied both
        // arguments. The list is copied into a fresh mutable list for the adapter.
        arguments?.getParcelableArrayList<RoomBookingPerDate>(ARGS_ROOMS)?.let { rooms = it.toMutableList() }
        arguments?.getString(ARGS_MEETING_ROOM_BOOKING_ID)?.let { mrbId = it }
        // The adapter is built once per fragment instance here and only attached to the pager
        // later, in onViewCreated.
        pagerAdapter = MeetingRoomPageViewAdapter(rooms, context!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Makes the dialog window transparent so only the inflated layout's own background is
        // visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.fragment_room_display, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ViewPager>(com.evsavik.apple.R.id.room_display_viewpager).adapter = pagerAdapter
        requireView().findViewById<ViewPager>(com.evsavik.apple.R.id.room_display_viewpager).setPageTransformer(true, DepthPageTransformer())

        // The indicator is bound to the same ViewPager, so its dot count follows the adapter's
        // page count.
        requireView().findViewById<PageIndicatorView>(com.evsavik.apple.R.id.pageIndicator)
            .setViewPager(requireView().findViewById(com.evsavik.apple.R.id.room_display_viewpager))

        // Picks the first booking whose MRB_ID equals mrbId. With bookings [A, B, C] and mrbId
        // matching B, pos is 1. indexOfFirst returns -1 when no booking matches.
        val pos: Int = rooms.indexOfFirst { it.MRB_ID == mrbId }

        requireView().findViewById<ViewPager>(com.evsavik.apple.R.id.room_display_viewpager).currentItem = pos

        requireView().findViewById<ViewPager>(com.evsavik.apple.R.id.room_display_viewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }
            override fun onPageScrolled(position: Int, positionOffset: Float,
                                        positionOffsetPixels: Int) {
                // Do nothing
            }
            // Moves the indicator's highlighted dot to the page just selected; the other two
            // callbacks are left empty because nothing else needs to react.
            override fun onPageSelected(position: Int) {
                requireView().findViewById<PageIndicatorView>(com.evsavik.apple.R.id.pageIndicator).setSelected(position)
            }
        })
    }
}
