package com.evsavik.apple.evsavik_mis.model

import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.FragmentActivity
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.dialog.RoomDisplayFragment
import com.evsavik.apple.evsavik_mis.extension.dpToPx
import com.evsavik.apple.evsavik_mis.extension.numbersMap
import com.evsavik.apple.evsavik_mis.model.data.evsavik.RoomBookingPerDate

/**
 * Display in schedule item of the Room booking
 * */
class EventItemByVolumn(
    val bookingPerDates: List<RoomBookingPerDate>,
    val allBooking: List<RoomBookingPerDate>,
    val activity: FragmentActivity,
) : Item<ViewHolder>() {
    private val TAG = EventItemByVolumn::class.java.simpleName
    /**
     * Keeps the blocks added in earlier binds so a rebind removes them before adding new ones.
     */
    private var addedViews: MutableList<View> = mutableListOf()

    override fun getLayout(): Int {
        return R.layout.event_volumn
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val constraintContain = viewHolder.root as ConstraintLayout
        val applyConstraint = ConstraintSet()
        // clean add new view if the user use the different date
        (constraintContain.childCount - 1 downTo 0).map { constraintContain.getChildAt(it) }
            .filter { it.tag == TAG || it in addedViews }
            .forEach { constraintContain.removeView(it) }
        addedViews.clear()
        bookingPerDates.forEach {
            Log.d(TAG, "$it")
            // create a textview in a specific position by using the calculated values
            val eventBlock:View = activity.layoutInflater.inflate(R.layout.meeting_block, null)
            eventBlock.tag = TAG
            val eventBlockText = eventBlock.findViewById<TextView>(R.id.meeting_block_text)
            // Last "-" part of the owner; with no "-" the whole owner string is used.
            val starterApartment = it.bookingOwner.split("-").last()
            // Uses the whole meetingPurpose when it is shorter than two
            // characters.
            val purpose = it.meetingPurpose.take(2)
            val content = "$purpose/$starterApartment"

            eventBlockText.text = content
            constraintContain.addView(eventBlock) // add the view to the layout
            addedViews.add(eventBlock)
            // The id is set after addView; the constraint set is cloned afterwards so it includes
            // this view.
            eventBlock.id = View.generateViewId()
            applyConstraint.clone(constraintContain)
            // each step in numbersMap is 35 dp, so the top offset and the height follow from the start and end times
            try {
                // Example: a start step of 2 and an end step of 5 give a top of 70dp and a height
                // of 105dp.
                val startingPosition = numbersMap[it.startTime]!!.toInt()
                val vertical = numbersMap[it.endTime]!!.toInt() - startingPosition // bottom 設定垂直位置
                applyConstraint.connect(eventBlock.id, ConstraintSet.TOP, constraintContain.id, ConstraintSet.TOP, (startingPosition*35).dpToPx(activity))//startingPosition 設定開始位置
                applyConstraint.connect(eventBlock.id, ConstraintSet.START, constraintContain.id, ConstraintSet.START, 10.dpToPx(activity))
                applyConstraint.constrainDefaultHeight(eventBlock.id, 0)
                applyConstraint.constrainHeight(eventBlock.id, (vertical*35).dpToPx(activity))
                applyConstraint.applyTo(constraintContain)

            } catch (e: NullPointerException) {
                // unknown start or end time: the block is removed from the layout
                Log.e(TAG, "Unknown start or end time for booking: $it", e)
                constraintContain.removeView(eventBlock)
                addedViews.remove(eventBlock)
                return@forEach
            }

            eventBlock.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The dialog gets a copy of every booking plus this block's MRB_ID.
                    val dialog = RoomDisplayFragment.newInstance(allBooking.toMutableList(), it.MRB_ID)
                    dialog.show(activity.supportFragmentManager, "RoomDisplayFragment")
                }

            })

        }

    }

}
