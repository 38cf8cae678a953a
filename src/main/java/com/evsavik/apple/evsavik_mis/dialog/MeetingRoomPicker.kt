/*
 * Shows a dialog with two linked carousels, one of companies and one of their meeting rooms, built
 * from a parcelable room list in the arguments, and reports the chosen room to the host activity
 * through HandleMeetingRoom. onCreate groups the rooms into per-company lists, plus a second map
 * holding only rooms whose videoEqu is "1". It also reads the mode flags and an optional
 * preselected value. onViewCreated builds the adapters and wires a projector checkbox that swaps
 * which map feeds the room carousel. After a delay it scrolls both carousels to the preselected
 * indexes. Page listeners keep indicator and meetingRoomName in step with the carousels, and the
 * two buttons turn them into at most one callback before closing.
 */
package com.evsavik.apple.evsavik_mis.dialog

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager

import com.evsavik.apple.evsavik_mis.Brook._isPad
import com.evsavik.apple.evsavik_mis.Brook.Brook_Device
import com.evsavik.apple.evsavik_mis.Brook.toPx
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.extension.ADD_MEETING_ROOM
import com.evsavik.apple.evsavik_mis.extension.INTRODUCE_MEETING_ROOM
import com.evsavik.apple.evsavik_mis.extension.ROOMS
import com.evsavik.apple.evsavik_mis.extension.ROOM_POSITION
import com.evsavik.apple.evsavik_mis.extension.UPDATE_MEETING_ROOM
import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingRoom

import `in`.goodiebag.carouselpicker.CarouselPicker

class MeetingRoomPicker : DialogFragment() {

    private val TAG = MeetingRoomPicker::class.java.simpleName

    /**
     * Stays null when the host activity doesn't implement HandleMeetingRoom; every call below goes
     * through ?., so the buttons then only dismiss.
     */
    private var callback: HandleMeetingRoom? = null

    /**
     * Filled only in onCreate when the ROOMS argument is present, and read only by the grouping
     * loop there.
     */
    private lateinit var rooms: List<MeetingRoom>

    /**
     * Distinct company names in first-seen order; indicator and the company page positions index
     * into this list.
     */
    private var companys = mutableListOf<String>()
    /**
     * Company to its distinct room numbers in first-seen order; the room carousel's pages are
     * built from these lists in the same order, which is how a page position maps back to the full
     * stored number.
     */
    private var companyMeetingRoomMap = mutableMapOf<String, MutableList<String>>()
    /**
     * Like companyMeetingRoomMap, but each company gets an entry even when none of its rooms
     * qualifies, so a list here may be empty.
     */
    private var companyMeetingRoomWithProjectorMap = mutableMapOf<String, MutableList<String>>()

    /**
     * Mirrors the checkbox and decides which map both the room adapter and the room page listener
     * read.
     */
    private var hasProjector = false

    /**
     * Index of the company page last selected; reset to 0 whenever the checkbox changes.
     */
    private var indicator: Int = 0

    interface HandleMeetingRoom {
        fun onSelectedRoom(roomName: String)

        fun onAddNewRoom(company: String, roomName: String)

        fun onUpdateSelectedRoom(company: String, roomName: String, index: Int)

        fun onDeleteSelectedRoom(index: Int)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // Only the activity is checked, so a parent fragment implementing the interface is not
            // picked up.
            callback = activity as HandleMeetingRoom
        } catch (e: ClassCastException) {
            Log.d(TAG, "activity doesn't implement HandleMeetingRoom")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no ROOMS argument the whole block is skipped, leaving companys and both maps empty.
        arguments!!.getParcelableArrayList<MeetingRoom>(ROOMS)?.let {
            rooms = it.toList()
            // Example: rooms (A,101), (B,201), (A,101), (A,102) give companys [A, B], map A:[101,
            // 102] and B:[201]; the duplicate 101 is dropped by the contains checks.
            for (room in rooms) {
                if (!companys.contains(room.MR_Company)) companys.add(room.MR_Company)
                if (companyMeetingRoomMap[room.MR_Company] == null) {
                    companyMeetingRoomMap[room.MR_Company] = mutableListOf()
                    if (!companyMeetingRoomMap[room.MR_Company]!!.contains(room.MR_NO)) companyMeetingRoomMap[room.MR_Company]!!.add(room.MR_NO)
                } else {
                    if (!companyMeetingRoomMap[room.MR_Company]!!.contains(room.MR_NO)) companyMeetingRoomMap[room.MR_Company]!!.add(room.MR_NO)
                }
                if (companyMeetingRoomWithProjectorMap[room.MR_Company] == null) {
                    companyMeetingRoomWithProjectorMap[room.MR_Company] = mutableListOf()
                    if (!companyMeetingRoomWithProjectorMap[room.MR_Company]!!.contains(room.MR_NO) && room.videoEqu == "1") companyMeetingRoomWithProjectorMap[room.MR_Company]!!.add(
                        room.MR_NO
                    )
                } else {
                    if (!companyMeetingRoomWithProjectorMap[room.MR_Company]!!.contains(room.MR_NO) && room.videoEqu == "1") companyMeetingRoomWithProjectorMap[room.MR_Company]!!.add(
                        room.MR_NO
                    )
                }
            }
            // Absent flags read as false and an absent ROOM_POSITION as 0, so with no flag set the
            // complete button only dismisses.
            isIntroduceMeetingRoom = arguments!!.getBoolean(INTRODUCE_MEETING_ROOM)
            isAddMeetingRoom = arguments!!.getBoolean(ADD_MEETING_ROOM)
            isUpdateMeetingRoom = arguments!!.getBoolean(UPDATE_MEETING_ROOM)
            updateRoomPosition = arguments!!.getInt(ROOM_POSITION)
            Log.d(TAG, "selected room position: $updateRoomPosition")
            // Preselected room comes as "<company>-<room>"
            val selectedRoom = arguments!!.getString("Company") ?: return
            for (i in 0 until companys.size) {
                // The preselected value is split at its first "-" only, so the room part keeps any
                // dashes of its own. For "A-101-B", parts[0] is "A" and parts[1] is "101-B".
                val parts = selectedRoom.split("-", limit = 2)
                if (companys[i] == parts[0]) {
                    companyIndex = i
                    val exactIndex = companyMeetingRoomMap[companys[i]]!!.indexOf(parts[1])
                    if (exactIndex >= 0) roomIndex = exactIndex else for (j in 0 until companyMeetingRoomMap[companys[i]]!!.size) {
                        // A room whose number equals parts[1] wins. Otherwise the first room whose
                        // number includes parts[1] is used.
                        if (companyMeetingRoomMap[companys[i]]!![j].contains(parts[1])) {
                            roomIndex = j
                            break
                        }
                    }
                    break
                }
            }
        }
        // These logs run only when the ROOMS argument is missing or a preselected value was given.
        Log.d(TAG, "companys: $companys")
        Log.d(TAG, "companyMeetingRoomMap: $companyMeetingRoomMap")
        Log.d(TAG, "companyMeetingRoomWithProjectorMap: $companyMeetingRoomWithProjectorMap")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_meeting_room, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both lateinit adapters must be assigned here, before setTextColor touches them below.
        setupCompanyAdapter()
        // Starts in the unfiltered mode, showing the rooms of the first company.
        setUpMeetingRoomAdapter(companys[indicator])

        adapterCompany.setTextColor(Color.parseColor("#363636"))
        adapterMeetingRoom.setTextColor(Color.parseColor("#363636"))

        view.findViewById<CarouselPicker>(R.id.carousel_company).adapter = adapterCompany

        view.findViewById<CarouselPicker>(R.id.carousel_meeting_room).adapter = adapterMeetingRoom

        // Either branch rebuilds the company adapter and reattaches it, which puts the company
        // carousel back on page 0; setting firstCompany and firstMeetingRoom makes the next
        // settled layouts re-run both selections.
        view.findViewById<CheckBox>(R.id.checkBox).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                hasProjector = isChecked
                if (isChecked) {
                    indicator = 0
                    // Cleared so that, until a projector room page is selected, the complete
                    // button just dismisses; a company with no projector rooms leaves it empty.
                    meetingRoomName = ""
                    firstMeetingRoom = true
                    firstCompany = true
                    setupCompanyAdapter()
                    view.findViewById<CarouselPicker>(R.id.carousel_company).adapter = adapterCompany
                    setUpMeetingRoomWithProjectorAdapter(companys[indicator])
                    view.findViewById<CarouselPicker>(R.id.carousel_meeting_room).adapter = adapterMeetingRoom
                } else {
                    indicator = 0
                    firstMeetingRoom = true
                    firstCompany = true
                    setupCompanyAdapter()
                    view.findViewById<CarouselPicker>(R.id.carousel_company).adapter = adapterCompany
                    setUpMeetingRoomAdapter(companys[indicator])
                    view.findViewById<CarouselPicker>(R.id.carousel_meeting_room).adapter = adapterMeetingRoom
                }
            }
        })

        // Both listeners call view!!, so they can only be attached once onViewCreated has a view.
        setUpCompanyCarouselListener()
        setUpMeetingRoomCarouselListener()

        // Jump to the preselected company and room once the carousels are laid out
        Handler().postDelayed(object : Runnable {
            override fun run() {
                // Selecting companyIndex fires the company listener, which rebuilds
                // adapterMeetingRoom for that company without attaching it.
                view.findViewById<CarouselPicker>(R.id.carousel_company).setCurrentItem(companyIndex, false)
                // Attaching here makes the room carousel show the preselected company's rooms
                // before roomIndex is applied.
                view.findViewById<CarouselPicker>(R.id.carousel_meeting_room).adapter = adapterMeetingRoom
                view.findViewById<CarouselPicker>(R.id.carousel_meeting_room).setCurrentItem(roomIndex, false)
            }
        }, 500)

        view.findViewById<TextView>(R.id.complete_tv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The company comes from the company page last selected, and the room is the full
                // stored number. Exactly one callback fires, chosen by the first mode flag that is
                // set; with no flag set, or no room on the page, the dialog just closes.
                val company = companys[indicator]
                if (meetingRoomName.isEmpty()) {
                    dismiss()
                    return
                }
                if (isIntroduceMeetingRoom) {
                    callback?.onSelectedRoom(meetingRoomName)
                } else if (isAddMeetingRoom) {
                    callback?.onAddNewRoom(company, meetingRoomName)
                } else if (isUpdateMeetingRoom) {
                    callback?.onUpdateSelectedRoom(company, meetingRoomName, updateRoomPosition)
                }
                dismiss()
            }
        })

        // In update mode this button deletes; in every other mode it cancels.
        view.findViewById<TextView>(R.id.cancel_delete_tv).text = if (isUpdateMeetingRoom) resources.getString(R.string.delete)
                                                                    else resources.getString(R.string.cancel)
        view.findViewById<TextView>(R.id.cancel_delete_tv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d(TAG, "introduce: $isIntroduceMeetingRoom")
                Log.d(TAG, "add: $isAddMeetingRoom")
                Log.d(TAG, "update: $isUpdateMeetingRoom")
                if (isIntroduceMeetingRoom) dismiss()
                if (isAddMeetingRoom) dismiss()
                // Only update mode reports a delete, using the position passed in as
                // ROOM_POSITION.
                if (isUpdateMeetingRoom) callback?.onDeleteSelectedRoom(updateRoomPosition)
                dismiss()
            }
        })

    }

    override fun onResume() {
        super.onResume()
        // On a pad the window gets 80% of the toPx width and 40% of the toPx height; elsewhere
        // only the width is set, to 99%. If toPx returned 1000 for the width, the pad width would
        // be 800.
        if (_isPad) {
            val width = Brook_Device().getDisplaySizeW(activity as AppCompatActivity)
            val height = Brook_Device().getDisplaySizeH(activity as AppCompatActivity)
            val params = dialog!!.window!!.attributes
            params!!.width = (width.toPx() * 0.80).toInt()
            params.height = (height.toPx() * 0.40).toInt()
            dialog!!.window!!.attributes = params
        } else {
            val width = Brook_Device().getDisplaySizeW(activity as AppCompatActivity)
            val params = dialog!!.window!!.attributes
            params!!.width = (width.toPx() * 0.99).toInt()
            dialog!!.window!!.attributes = params
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropped so the destroyed fragment keeps no reference to the activity.
        callback = null
    }

    private fun setupCompanyAdapter() {
        adapterCompany = CarouselPicker.CarouselViewAdapter(context, getCompanyTextItem().toList(), 0)
    }

    private fun setUpMeetingRoomAdapter(company: String) {
        adapterMeetingRoom = CarouselPicker.CarouselViewAdapter(context, getMeetingRoomTextItem(company).toList(), 0)
        // The new adapter is not attached here; callers or the company scroll-idle handler assign
        // it to the room carousel.
        adapterMeetingRoom.notifyDataSetChanged()
    }

    private fun setUpMeetingRoomWithProjectorAdapter(company: String) {
        adapterMeetingRoom = CarouselPicker.CarouselViewAdapter(context, getMeetingRoomWithProjectorTextItem(company).toList(), 0)
        adapterMeetingRoom.notifyDataSetChanged()
    }

    private fun getCompanyTextItem(): MutableList<CarouselPicker.TextItem> {
        val companyItems = mutableListOf<CarouselPicker.TextItem>()
        for (company in companys) {
            // The size passed to TextItem is overwritten right away: 30 on a pad, 10 elsewhere.
            CarouselPicker.TextItem(company, 10).apply {
                textSize = if (_isPad) 30 else 10
            }.also {
                companyItems.add(it)
            }
        }
        return companyItems
    }

    private fun getMeetingRoomTextItem(company: String): MutableList<CarouselPicker.TextItem> {
        val meetingRoomItems = mutableListOf<CarouselPicker.TextItem>()
        for (room in companyMeetingRoomMap[company]!!) {
            when {
                // The label keeps only the part after the last separator, and "-" is tested first.
                // For example "A-101" shows "101", "YD203" shows "203", and "A-101-B" shows "B".
                // The full number is still what meetingRoomName receives.
                room.contains("-") -> {
                    room.split("-").last()
                }
                room.contains("YD") -> {
                    room.split("YD").last()
                }
                else -> {
                    room
                }
            }.also {
                CarouselPicker.TextItem(it, 10).apply {
                    textSize = if (_isPad) 30 else 10
                }.also {
                    meetingRoomItems.add(it)
                }
            }
        }
        return meetingRoomItems
    }

    private fun getMeetingRoomWithProjectorTextItem(company: String): MutableList<CarouselPicker.TextItem> {
        val meetingRoomItems = mutableListOf<CarouselPicker.TextItem>()
        for (room in companyMeetingRoomWithProjectorMap[company]!!) {
            when {
                room.contains("-") -> {
                    room.split("-").last()
                }
                room.contains("YD") -> {
                    room.split("YD").last()
                }
                else -> {
                    room
                }
            }.also {
                // Projector rooms use a smaller text size, 28 on a pad and 8 elsewhere.
                CarouselPicker.TextItem(it, 8).apply {
                    textSize = if (_isPad) 28 else 8
                }.also {
                    meetingRoomItems.add(it)
                }
            }
        }
        return meetingRoomItems
    }

    /**
     * True until the company carousel first settles; the checkbox sets it again so the reset page
     * 0 is re-selected.
     */
    private var firstCompany: Boolean = true

    private fun setUpCompanyCarouselListener() {
        view!!.findViewById<CarouselPicker>(R.id.carousel_company).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // When a company swipe stops, the room adapter rebuilt by onPageSelected is
                // attached.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    view!!.findViewById<CarouselPicker>(R.id.carousel_meeting_room).adapter = adapterMeetingRoom
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // The first settled layout counts as selecting the first company
                if (firstCompany && positionOffset == 0.0f && positionOffsetPixels == 0) {
                    // Always reports page 0, matching the reset page after the adapter is
                    // (re)assigned.
                    onPageSelected(0)
                    firstCompany = false
                }
            }

            override fun onPageSelected(position: Int) {
                val company = companys[position]
                // Rebuilds the room adapter from whichever map the checkbox selects, for the newly
                // selected company.
                if (hasProjector) setUpMeetingRoomWithProjectorAdapter(company) else setUpMeetingRoomAdapter(company)
                indicator = position
                // Makes the room listener treat the next settled layout as a selection, so
                // meetingRoomName follows the new company's first visible room.
                firstMeetingRoom = true
            }
        })
    }

    private var firstMeetingRoom: Boolean = true
    /**
     * Last room page reported to the room listener; it is written there and compared against the
     * list size.
     */
    private var roomPosition: Int = 0

    /**
     * Full stored room number of the selected page; an empty value makes the complete button
     * dismiss without a callback.
     */
    private var meetingRoomName = ""

    private var isIntroduceMeetingRoom = false
    private var isAddMeetingRoom = false
    private var isUpdateMeetingRoom = false

    private var updateRoomPosition = 0

    /**
     * Filled in onCreate from the preselected value and applied by the delayed runnable in
     * onViewCreated.
     */
    var companyIndex: Int = 0
    var roomIndex: Int = 0

    private fun setUpMeetingRoomCarouselListener() {
        view!!.findViewById<CarouselPicker>(R.id.carousel_meeting_room).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // The first settled layout counts as selecting the room it settled on
                if (firstMeetingRoom && positionOffset == 0.0f && positionOffsetPixels == 0) {
                    onPageSelected(position)
                    firstMeetingRoom = false
                }
            }

            override fun onPageSelected(position: Int) {
                val company = companys[indicator]
                if (hasProjector) {
                    // The projector list can be empty or shorter than the carousel page index.
                    val room = companyMeetingRoomWithProjectorMap[company]!!
                    roomPosition = position
                    // For a position past the end, meetingRoomName keeps its previous value.
                    if (roomPosition < room.size) {
                        room[roomPosition].let { meetingRoomName = it }
                    }
                } else {
                    val room = companyMeetingRoomMap[company]!!
                    roomPosition = position
                    if (roomPosition < room.size) {
                        room[roomPosition].let { meetingRoomName = it }
                    }
                }
            }
        })
    }

    /**
     * Assigned in onViewCreated before use and replaced, not mutated, each time the company or
     * checkbox changes.
     */
    private lateinit var adapterCompany: CarouselPicker.CarouselViewAdapter
    private lateinit var adapterMeetingRoom: CarouselPicker.CarouselViewAdapter

    fun setCurrentItem(company: String, room: String) {

    }

}
