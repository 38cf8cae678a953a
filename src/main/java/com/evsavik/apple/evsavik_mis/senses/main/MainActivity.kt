/*
 * Hosts the main screen: five tab fragments share one container, and a bottom navigation bar
 * switches between them by hiding and showing. An end-side drawer holds KPI filters for
 * MyKPIFragment. onCreate first fills shared companion state (current employee, user and tokens)
 * from the launching intent. It then builds the app bar, picks the start tab, adds all fragments
 * and registers the user's id with the server. The _modeHRNO flag limits the screen to the chat
 * and more tabs. Later intents carrying marker extras are routed in onResume to the matching tab
 * and then stripped, so each acts once.
 */
package com.evsavik.apple.evsavik_mis.senses.main

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.PopupMenu
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.victor.loading.rotate.RotateLoading
import com.evsavik.apple.evsavik_mis.Brook._apiClass
import com.evsavik.apple.evsavik_mis.Brook._isPad
import com.evsavik.apple.evsavik_mis.Brook._mainActivity
import com.evsavik.apple.evsavik_mis.Brook._modeHRNO
import com.evsavik.apple.evsavik_mis.Brook._tokenKey
import com.evsavik.apple.evsavik_mis.Brook._versionUpdate
import com.evsavik.apple.evsavik_mis.Brook.Brook_Device
import com.evsavik.apple.evsavik_mis.MainApplication
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.HttpApiGun
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.enums.ChatRoomType
import com.evsavik.apple.evsavik_mis.extension.CANCEL_PROJECT
import com.evsavik.apple.evsavik_mis.extension.ERIC_USER
import com.evsavik.apple.evsavik_mis.extension.ACCESS_TOKEN
import com.evsavik.apple.evsavik_mis.extension.FROM_ADD_CHAT_CREATE
import com.evsavik.apple.evsavik_mis.extension.FROM_ADD_CHAT_NAME
import com.evsavik.apple.evsavik_mis.extension.FROM_ADD_JOB
import com.evsavik.apple.evsavik_mis.extension.FROM_BOOKING_MEETING
import com.evsavik.apple.evsavik_mis.extension.FROM_PROJECT_CHAT
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPut
import com.evsavik.apple.evsavik_mis.model.data.eric.EricDialog
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser
import com.evsavik.apple.evsavik_mis.model.data.evsavik.Employee
import com.evsavik.apple.evsavik_mis.model.data.evsavik.EvsavikEmployeeWithQB
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.account_access.LoginActivity
import com.evsavik.apple.evsavik_mis.senses.event.AddContentActivity
import com.evsavik.apple.evsavik_mis.senses.event.CalenderActivity
import com.evsavik.apple.evsavik_mis.senses.work.fragments.MyKPIFragment

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import kotlin.system.exitProcess

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Implements KpiFilterDrawerDelegate so a KPI fragment can open the filter drawer and get the
 * chosen year, period mode and item back on confirm.
 */
class MainActivity : BasicActivity(), MyKPIFragment.KpiFilterDrawerDelegate {

	/**
	 * Set by the first back press and cleared by a task delayed 2000 ms; a second press while it
	 * is true leaves the screen.
	 */
	private var doubleBackToExitPressedOnce = false
	/**
	 * The fragment whose filters the drawer is editing. It is set in openTheDrawer and released in
	 * onDestroy. The drawer code dereferences it with !!, so the drawer must be opened through
	 * openTheDrawer.
	 */
	private var kpiFragment: MyKPIFragment? = null
	private val fragment1 = TaskFragment()
	private val fragment2 = MeetingFragment()
	private val fragment3 = NoticeFragment()
	private var fragment4 = ChatFragment().apply { charRoomType = ChatRoomType.Normal }
	private var fragment5 = MoreFragment()
	/**
	 * Tracks the visible tab so each switch can hide it. It starts as the notice tab, which
	 * initFragment leaves shown outside _modeHRNO; in that mode initView changes it to the chat
	 * tab.
	 */
	private var currentFragment: Fragment = fragment3
	/**
	 * Number of years offered in the year menu, counting back from the current one.
	 */
	private val nearlyYears: Int = 5
	/**
	 * Year strings shown in the year popup; setupYears fills it, or it is copied from the KPI
	 * fragment.
	 */
	private var selectedYears: MutableList<String> = mutableListOf()
	private var year: String = ""
	/**
	 * Drawer draft values: they change as the user picks chips and menu items, and they reach the
	 * KPI fragment only when confirm is pressed.
	 */
	private var isSelectedByMonth: Boolean = true
	private var item: String = ""

	/**
	 * Order matters. initView must run before initFragment so that currentFragment already names
	 * the tab left visible. The companion profile is reset before initClassProperty refills it
	 * from the intent.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main_section)
		_mainActivity = this
		_apiClass._activity = this
		_apiClass.createReachability()
		val screenSize = Brook_Device().getDisplaySizeW(this)
		println("--- _isPad ---")
		// The result sets the global _isPad by comparing the width with 500, in whatever unit
		// getDisplaySizeW returns.
		_isPad = screenSize > 500
		currentEmployeeProfile = Employee()
		currentEricUser = EricUser()

		initClassProperty()
		initAppBar()
		initView()

		initFragment()
		// Sends the user id to the server with a PUT after currentEricUser was filled from the
		// intent. The response body is read and discarded and failures are ignored, so the screen
		// never waits on this call.
		val request = urlRequestBuilderForPut("$YAMANIAPI/api/Employee/SaveQBID?QuickBloxID=${currentEricUser.id}")
		ServerApi.evsavikHttpClient.newCall(request).enqueue(object : Callback {
			override fun onResponse(call: Call, response: Response) {
				getResponseBodyString(response)
				println("")
			}

			override fun onFailure(call: Call, e: IOException) {
			}
		})
		// The dialog has only a positive button, which opens the store listing; the builder does
		// not make it non-cancelable.
		if (_versionUpdate) {
			val builder = AlertDialog.Builder(this)
			builder.setTitle(resources?.getString(R.string.tips))
				.setMessage(resources?.getString(R.string.update_version))
				.setPositiveButton("GooglePlay", object : DialogInterface.OnClickListener {
					override fun onClick(dialog: DialogInterface?, which: Int) {
						gotoGooglePlay()
						dialog?.dismiss()
					}
				})
				.show()
		}
	}

	/**
	 * Tries the store app's market scheme first, then falls back to the web listing in any
	 * browser, and shows a toast when neither resolves. The resolveActivity checks keep
	 * startActivity from being called when no handler exists.
	 */
	private fun gotoGooglePlay() {
		val uri: Uri = Uri.parse("market://details?id=" + "com.evsavik.apple.evsavik_mis")
		var goToMarket: Intent = Intent(Intent.ACTION_VIEW, uri)
		// These flags open the listing in its own document task, which is not kept in history once
		// the user leaves it.
		goToMarket.addFlags(
			Intent.FLAG_ACTIVITY_NO_HISTORY or
					Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
					Intent.FLAG_ACTIVITY_MULTIPLE_TASK
		)
		if (goToMarket.resolveActivity(packageManager) != null) {
			startActivity(goToMarket)
		} else {
			//Goto other market if the app does not exist
			goToMarket = Intent(
				Intent.ACTION_VIEW,
				Uri.parse("http://play.google.com/store/apps/details?id=" + "com.evsavik.apple.evsavik_mis")
			)
			if (goToMarket.resolveActivity(packageManager) != null) {
				startActivity(goToMarket)
			} else {
				Toast.makeText(this, "No play store or browser app", Toast.LENGTH_LONG).show()
			}
		}
	}

	/**
	 * Re-checks the tokens each time the screen becomes visible. When hasAddDialogFromProject is
	 * set, the chat tab reloads its dialogs once and the flag is cleared.
	 */
	override fun onStart() {
		super.onStart()
		checkAppAccessTokens()

		if (hasAddDialogFromProject) {
			fragment4.forceUploadDialogs()
			hasAddDialogFromProject = false
		}
	}

	/**
	 * Intent extras act as one-shot routing commands. onNewIntent replaces the intent before this
	 * runs, so extras from a re-delivered launch are seen here. Each branch shows its tab with all
	 * extras as that fragment's arguments, then removes the listed keys so the next resume does
	 * not repeat the switch.
	 */
	override fun onResume() {
		super.onResume()
		val list: MutableList<String> = ArrayList()
		if (intent.hasExtra(FROM_ADD_CHAT_CREATE)) {
			list.add(FROM_ADD_CHAT_CREATE)
			list.add(FROM_ADD_CHAT_NAME)
			setFragmentOnResume(getString(R.string.chat_icon), fragment4, list)
		}
		if (intent.hasExtra(FROM_PROJECT_CHAT)) {
			list.add(FROM_ADD_CHAT_CREATE)
			list.add(FROM_ADD_CHAT_NAME)
			list.add(FROM_PROJECT_CHAT)
			setFragmentOnResume(getString(R.string.chat_icon), fragment4, list)
		}
		if (intent.hasExtra(FROM_BOOKING_MEETING)) {
			list.add(FROM_BOOKING_MEETING)
			setFragmentOnResume(getString(R.string.meeting_icon), fragment2, list)
		}
		if (intent.hasExtra(FROM_ADD_JOB)) {
			list.add(FROM_ADD_JOB)
			setFragmentOnResume(getString(R.string.task_icon), fragment1, list)
		}
		if (intent.hasExtra(CANCEL_PROJECT)) {
			list.add(CANCEL_PROJECT)
			setFragmentOnResume(getString(R.string.task_icon), fragment1, list)
		}
	}

	/**
	 * Drops the KPI fragment reference and disconnects the application-wide socket when this
	 * screen is destroyed.
	 */
	override fun onDestroy() {
		super.onDestroy()
		kpiFragment = null
		(application as MainApplication).getSocket().disconnect()
	}

	/**
	 * The launching intent must carry a serialized Employee under current_user, because the cast
	 * has no fallback. The other values default to an empty user and an empty token. Assigning
	 * evsavikToken also updates _tokenKey and the token time through the companion setter.
	 */
	private fun initClassProperty() {
		this.intent?.let {
			currentEmployeeProfile = it.getSerializableExtra("current_user") as Employee
			evsavikToken = it.getStringExtra("token_from_sever")
			currentEricUser = it.getParcelableExtra(ERIC_USER) ?: EricUser()
			ericToken = it.getStringExtra(ACCESS_TOKEN) ?: ""
		}

		checkAppAccessTokens()
	}

	/**
	 * The start tab is selected before the listener is attached, so no hide/show transaction runs
	 * before initFragment adds the fragments. In _modeHRNO the title is padded with spaces and
	 * only the chat and more items lead anywhere.
	 */
	private fun initView() {
		if (!_modeHRNO) {
			val bottomNavigationView =
				findViewById<BottomNavigationView>(R.id.bottom_navigation_bar)
			bottomNavigationView.selectedItemId = R.id.inform_icon
			val titleTxt = findViewById<AppCompatTextView>(R.id.tvTitle)
			titleTxt.text = getString(R.string.notice_icon)
		} else {
			currentFragment = fragment4
			val bottomNavigationView =
				findViewById<BottomNavigationView>(R.id.bottom_navigation_bar)
			bottomNavigationView.selectedItemId = R.id.chat_icon
			val titleTxt = findViewById<AppCompatTextView>(R.id.tvTitle)
			titleTxt.text = "              " + getString(R.string.chat_icon)
		}
		// Locking the drawer closed stops swipe gestures, so it opens only through openTheDrawer.
		findViewById<DrawerLayout>(R.id.drawerLayout_main).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
		val navigation = findViewById<BottomNavigationView>(R.id.bottom_navigation_bar)
		navigation.setOnNavigationItemSelectedListener(object :
			BottomNavigationView.OnNavigationItemSelectedListener {
			override fun onNavigationItemSelected(it: MenuItem): Boolean {
				var fragment: Fragment? = null
				when (it.itemId) {
					R.id.task_icon -> {
						if (!_modeHRNO) {
							val titleTxt = findViewById<AppCompatTextView>(R.id.tvTitle)
							titleTxt.text = getString(R.string.task_icon)
							fragment1.init()
							fragment = fragment1
						}
					}
					R.id.meeting_icon -> {
						if (!_modeHRNO) {
							val titleTxt = findViewById<AppCompatTextView>(R.id.tvTitle)
							titleTxt.text = getString(R.string.meeting_icon)
							fragment2.init()
							fragment = fragment2
						}
					}
					R.id.inform_icon -> {
						if (!_modeHRNO) {
							val titleTxt = findViewById<AppCompatTextView>(R.id.tvTitle)
							titleTxt.text = getString(R.string.notice_icon)
							fragment = fragment3
						}
					}
					R.id.chat_icon -> {
						val titleTxt = findViewById<AppCompatTextView>(R.id.tvTitle)
						titleTxt.text =
							if (!_modeHRNO) getString(R.string.chat_icon) else "              " + getString(
								R.string.chat_icon
							)
						fragment = fragment4

					}
					R.id.more_icon -> {
						val titleTxt = findViewById<AppCompatTextView>(R.id.tvTitle)
						titleTxt.text = ""
						fragment = fragment5
					}
				}
				// A null fragment, as for task, meeting or notice in _modeHRNO, returns false, so
				// the bar keeps its previous selection. commitAllowingStateLoss lets the switch go
				// ahead even after state has been saved.
				if (fragment != null) {
					supportFragmentManager
						.beginTransaction()
						.hide(currentFragment)
						.show(fragment)
						.commitAllowingStateLoss()
					currentFragment = fragment
					return true
				}
				return false
			}
		})
	}

	/**
	 * Adds all five fragments once and hides all but the start tab. Later switches only toggle
	 * visibility, so each tab keeps its views and state. The fragment left shown must match
	 * currentFragment.
	 */
	private fun initFragment() {
		val restored = listOf("1", "2", "3", "4", "5").mapNotNull { supportFragmentManager.findFragmentByTag(it) }
		if (restored.isNotEmpty()) {
			val removal = supportFragmentManager.beginTransaction()
			restored.forEach { removal.remove(it) }
			removal.commitNowAllowingStateLoss()
		}
		if (!_modeHRNO) {
			supportFragmentManager.beginTransaction()
				.add(R.id.fragmentContainer, fragment1, "1")
				.add(R.id.fragmentContainer, fragment2, "2")
				.add(R.id.fragmentContainer, fragment3, "3")
				.add(R.id.fragmentContainer, fragment4, "4")
				.add(R.id.fragmentContainer, fragment5, "5")
				.hide(fragment1)
				.hide(fragment2)
				.hide(fragment4)
				.hide(fragment5)
				.commitAllowingStateLoss()
		} else {
			supportFragmentManager.beginTransaction()
				.add(R.id.fragmentContainer, fragment1, "1")
				.add(R.id.fragmentContainer, fragment2, "2")
				.add(R.id.fragmentContainer, fragment3, "3")
				.add(R.id.fragmentContainer, fragment4, "4")
				.add(R.id.fragmentContainer, fragment5, "5")
				.hide(fragment1)
				.hide(fragment2)
				.hide(fragment3)
				.hide(fragment5)
				.commitAllowingStateLoss()
		}

	}

	/**
	 * Passes the whole extras bundle as the fragment's arguments, shows it, then strips only the
	 * listed keys from the activity intent. Example: a project-chat intent removes the create,
	 * name and project-chat keys and leaves any other extras in place.
	 */
	private fun setFragmentOnResume(title: String, fragment: Fragment, extraKeys: List<String>) {
		val intent = intent
		val extras = intent.extras
		fragment.arguments = extras
		findViewById<AppCompatTextView>(R.id.tvTitle).text = title
		// The bar lights the page's tab; checking the item does not run the selection listener.
		findViewById<BottomNavigationView>(R.id.bottom_navigation_bar).menu
			.getItem(listOf(fragment1, fragment2, fragment3, fragment4, fragment5).indexOf(fragment)).isChecked = true
		supportFragmentManager.beginTransaction()
			.hide(currentFragment)
			.show(fragment)
			.commitAllowingStateLoss()
		currentFragment = fragment
		for (key in extraKeys) {
			this@MainActivity.intent.removeExtra(key)
		}
	}

	/**
	 * Replaces the title with a custom layout and uses the calendar drawable as the up indicator;
	 * onSupportNavigateUp turns that button into a link to the calendar screen. In _modeHRNO the
	 * home button is hidden.
	 */
	private fun initAppBar() {
		val actionBar = supportActionBar
		actionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
		actionBar?.setCustomView(R.layout.abs_layout)

		actionBar?.setHomeAsUpIndicator(R.drawable.calendar_svg)
		if (!_modeHRNO) {
			actionBar?.setHomeButtonEnabled(true)
			actionBar?.setDisplayHomeAsUpEnabled(true)
		} else {
			actionBar?.setDisplayShowHomeEnabled(false)
		}
		actionBar?.elevation = 0f
	}

	override fun onSupportNavigateUp(): Boolean {
		startActivity(Intent(this, CalenderActivity::class.java))
		return true
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.plus_menu, menu)
		return super.onCreateOptionsMenu(menu)
	}

	/**
	 * Only the add-content item is handled here; other items get the default handling.
	 */
	override fun onOptionsItemSelected(item: MenuItem?): Boolean {
		return when (item?.itemId) {
			R.id.add_content -> {
				startActivity(Intent(this, AddContentActivity::class.java))
				return true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	/**
	 * Stores the new intent so that onResume, which follows, reads its routing extras instead of
	 * the old ones.
	 */
	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		// Set the new intent
		setIntent(intent)
	}

	/**
	 * Called by MyKPIFragment. It remembers that fragment and loads the drawer chips from the
	 * fragment's current filter values rather than from defaults.
	 */
	override fun openTheDrawer(fragment: MyKPIFragment) {
		val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout_main)
		drawerLayout.openDrawer(Gravity.END)

		kpiFragment = fragment
		updateKpiFilterUi(false)
	}

	/**
	 * Posts to the UI thread, so callers on other threads can use it. It inflates the badge layout
	 * into the bar item at index, counted from the left; each call adds another badge view.
	 */
	fun addBadge(index: Int) {
		runOnUiThread(object : Runnable {
			override fun run() {
				val bnv = findViewById<BottomNavigationView>(R.id.bottom_navigation_bar)
				val bottomNavigationMenuView = bnv.getChildAt(0) as BottomNavigationMenuView
				val v = bottomNavigationMenuView.getChildAt(index)
				val itemView = v as BottomNavigationItemView
				val inflater = LayoutInflater.from(this@MainActivity)
				inflater.inflate(R.layout.notification_badge, itemView, true)
			}
		})
	}

	/**
	 * Keeps the item view's first two children and removes every later one, which drops all badges
	 * added by addBadge however many there are. index must point to an existing item, or the cast
	 * fails.
	 */
	fun removeBadge(index: Int) {
		runOnUiThread(object : Runnable {
			override fun run() {
				val bnv = findViewById<BottomNavigationView>(R.id.bottom_navigation_bar)
				val bottomNavigationMenuView = bnv.getChildAt(0) as BottomNavigationMenuView
				val v = bottomNavigationMenuView.getChildAt(index)
				val itemView = v as BottomNavigationItemView
				while (itemView.childCount > 2) {
					itemView.removeViewAt(itemView.childCount - 1)
				}
			}
		})
	}

	/**
	 * Formats the current year as four digits and shows it on the year chip followed by the
	 * triangle marker.
	 */
	private fun initialYear() {
		val calendar: Calendar = Calendar.getInstance()
		val sdf = SimpleDateFormat("yyyy", Locale.CHINESE)
		year = sdf.format(calendar.getTime())

		findViewById<Chip>(R.id.chip_filter_years).text =
			"$year ${resources.getString(R.string.triangle_down)}"
	}

	/**
	 * With _init true, the draft resets to the current year, the year list is rebuilt and All is
	 * selected. With false, year, year list, month or quarter mode and item are copied from
	 * kpiFragment. Both popups are then rebuilt and every listener reattached, replacing those
	 * from the previous call. The local selected list is captured by the item-chip listener, so
	 * the month/quarter switch changes what that popup offers.
	 */
	private fun updateKpiFilterUi(_init: Boolean) {
		var selected: MutableList<String> = mutableListOf(resources.getString(R.string.all))
		if (_init) {
			initialYear()
			setupYears()
			kpiFragment!!._kpiItemStr = "All"
			item = kpiFragment!!._kpiItemStr
			selected = kpiFragment!!.selectedItems
			val selectedStr: String = kpiFragment!!.checkItemToDesc(item)
			findViewById<Chip>(R.id.chip_filter_items).text =
				"$selectedStr ${resources.getString(R.string.triangle_down)}"
		} else {
			year = kpiFragment!!.year
			findViewById<Chip>(R.id.chip_filter_years).text =
				"$year ${resources.getString(R.string.triangle_down)}"
			selectedYears = kpiFragment!!.selectedYears
			isSelectedByMonth = kpiFragment!!.isSelectedByMonth
			findViewById<Chip>(R.id.chip_filter_quater).isChecked = !isSelectedByMonth
			findViewById<Chip>(R.id.chip_filter_month).isChecked = isSelectedByMonth
			item = kpiFragment!!._kpiItemStr
			selected = kpiFragment!!.selectedItems
			val selectedStr: String = kpiFragment!!.checkItemToDesc(item)
			findViewById<Chip>(R.id.chip_filter_items).text =
				"$selectedStr ${resources.getString(R.string.triangle_down)}"
		}
		val menuCategory = PopupMenu(this, findViewById<Chip>(R.id.chip_filter_items))

		val menuYears = PopupMenu(this, findViewById<Chip>(R.id.chip_filter_years))
		menuYears.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
			override fun onMenuItemClick(item: MenuItem): Boolean {
				year = item.title.toString()
				findViewById<Chip>(R.id.chip_filter_years).text =
					"$year ${resources.getString(R.string.triangle_down)}"
				return true
			}
		})

		findViewById<Chip>(R.id.chip_filter_years).setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				// The menu is cleared and refilled on each click, so it shows selectedYears as it
				// is at that moment.
				menuYears.menu.clear()
				for (str in selectedYears) {
					menuYears.menu.add(str)
				}
				menuYears.show()
			}
		})
		// Switching period mode resets the item to All and swaps the item list: the month chip
		// uses getSelectedNotAll, the other chip uses getSelectedOnlyAll.
		findViewById<ChipGroup>(R.id.filter_group).setOnCheckedChangeListener(object :
			ChipGroup.OnCheckedChangeListener {
			override fun onCheckedChanged(chipGroup: ChipGroup, i: Int) {
				val drawer = findViewById<Chip>(i)
				if (drawer != null) {
					// The checked chip is identified by its text, so the month chip's label must
					// equal R.string.month.
					if (drawer.text == resources.getString(R.string.month)) {
						isSelectedByMonth = true
						item = "All"
						selected = kpiFragment!!.selectedNotAll
						val selectedStr: String = kpiFragment!!.checkItemToDesc(item)
						findViewById<Chip>(R.id.chip_filter_items).text =
							"$selectedStr ${resources.getString(R.string.triangle_down)}"
					} else {
						isSelectedByMonth = false
						item = "All"
						selected = kpiFragment!!.selectedOnlyAll
						val selectedStr: String = kpiFragment!!.checkItemToDesc(item)
						findViewById<Chip>(R.id.chip_filter_items).text =
							"$selectedStr ${resources.getString(R.string.triangle_down)}"
					}
				}
			}
		})
		menuCategory.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
			override fun onMenuItemClick(item: MenuItem): Boolean {
				// Stores the clicked menu title as the draft item; confirm converts it back with
				// checkDescToItem.
				this@MainActivity.item = item.title.toString()
				findViewById<Chip>(R.id.chip_filter_items).text =
					"${this@MainActivity.item} ${resources.getString(R.string.triangle_down)}"
				return true
			}
		})
		findViewById<Chip>(R.id.chip_filter_items).setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				menuCategory.menu.clear()
				for (s in selected) {
					menuCategory.menu.add(s)
				}
				menuCategory.show()
			}
		})
		findViewById<Button>(R.id.reset_filter).setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				resetFilter()
			}
		})
		// Only confirm writes the draft back. It sets year and mode, converts the item from its
		// shown description and copies it to _currentItemStr, then runs checkItem and closes the
		// drawer. If kpiFragment is null, nothing happens.
		findViewById<Button>(R.id.confirm_filter).setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				kpiFragment?.let {
					it.year = year
					it.isSelectedByMonth = isSelectedByMonth

					it._kpiItemStr = it.checkDescToItem(item)
					it._currentItemStr = it._kpiItemStr

					it.checkItem()

					findViewById<DrawerLayout>(R.id.drawerLayout_main).closeDrawer(
						Gravity.END
					);
				}
			}
		})
	}

	/**
	 * Checks the month chip and unchecks quarter before reinitializing, so the chips match
	 * isSelectedByMonth.
	 */
	private fun resetFilter() {
		findViewById<Chip>(R.id.chip_filter_quater).isChecked = false
		findViewById<Chip>(R.id.chip_filter_month).isChecked = true
		isSelectedByMonth = true
		updateKpiFilterUi(true)
	}

	/**
	 * Example: with year Y and nearlyYears 5, this appends Y, Y-1, Y-2, Y-3 and Y-4 in that order.
	 * year must already hold digits, as initialYear sets, or toInt throws.
	 */
	private fun setupYears() {
		selectedYears = mutableListOf()
		for (index in 0 until nearlyYears) {
			val calendar: Calendar = Calendar.getInstance()
			calendar.set(Calendar.YEAR, year.toInt() - index)
			val thisYear: Int = calendar.get(Calendar.YEAR)

			selectedYears.add(thisYear.toString())
		}
	}

	/**
	 * Shows the spinner and makes the window ignore touches until endRotationProgress clears the
	 * flag, so the two calls must be paired.
	 */
	private fun startRotationProgress() {
		findViewById<RotateLoading>(R.id.main_rotateloading).start()
		window.setFlags(
			WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
			WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
		)
	}

	private fun endRotationProgress() {
		findViewById<RotateLoading>(R.id.main_rotateloading).stop()
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
	}

	/**
	 * Only when HttpApiGun.IS_FORMAL_API is set does an empty ericToken or a null evsavikToken
	 * restart the whole app.
	 */
	private fun checkAppAccessTokens() {
		if (
			(ericToken.isEmpty() || evsavikToken == null)
			&& HttpApiGun.IS_FORMAL_API)
			restartApp(this)
	}

	/**
	 * If the fragment back stack has an entry, back is handled normally at once. Otherwise the
	 * first press only shows a toast and arms the flag for 2000 ms.
	 */
	override fun onBackPressed() {
		if (doubleBackToExitPressedOnce || supportFragmentManager.backStackEntryCount != 0) {
			super.onBackPressed()
			return
		}

		doubleBackToExitPressedOnce = true
		Toast.makeText(this, resources.getString(R.string.press_twice_to_leave), Toast.LENGTH_SHORT).show()

		Handler().postDelayed(Runnable { doubleBackToExitPressedOnce = false }, 2000)
	}

	/**
	 * Process-wide state shared with other screens; it lives until the process ends, which
	 * restartApp forces.
	 */
	companion object {
		var currentEmployeeProfile: Employee = Employee()
		var currentEricUser: EricUser = EricUser()
		var ericToken: String = ""
		var currentDialog: EricDialog? = null

		private var evsavikTokenTime: Calendar? = null
		/**
		 * Every assignment strips double quotes into _tokenKey and stamps evsavikTokenTime, which
		 * checkTokenEnable reads.
		 */
		var evsavikToken: String? = null
			get() = field
			set(value) {
				_tokenKey = value.toString().replace("\"", "")
				evsavikTokenTime = Calendar.getInstance()
				field = value
			}

		/**
		 * Matches by user_Account; the overload below matches a plain name against user_HRNO
		 * instead.
		 */
		fun isMe(evsavikEmployeeWithQB: EvsavikEmployeeWithQB): Boolean {
			return currentEmployeeProfile.user_Account == evsavikEmployeeWithQB.user_Account
		}

		fun isMe(username: String): Boolean {
			return currentEmployeeProfile.user_HRNO == username
		}

		/**
		 * Of these values, this screen reads only hasAddDialogFromProject, in onStart.
		 */
		var hasAddDialogFromProject = false
		var isFromAddProject = false
		var idProject = "0"
		var isForceUpdate = false

		// The token counts as valid for under 8 hours on the day it was set
		fun checkTokenEnable(): Boolean {
			val todayTime = Calendar.getInstance()
			val mZtWmTime = evsavikTokenTime
				?: return false
			// Compares calendar fields, not elapsed time. Set at 9:xx, the token is valid through
			// 16:59 (16 - 9 = 7) and invalid from 17:00. A different day, or no token time at all,
			// gives false.
			if (todayTime[Calendar.YEAR] == mZtWmTime[Calendar.YEAR]) {
				if (todayTime[Calendar.MONTH] == mZtWmTime[Calendar.MONTH]) {
					if (todayTime[Calendar.DATE] == mZtWmTime[Calendar.DATE]) {
						if (todayTime[Calendar.HOUR_OF_DAY] - mZtWmTime[Calendar.HOUR_OF_DAY] >= 8) {
							return false
						}
						return true
					} else return false
				} else return false
			} else return false
		}

		/**
		 * Schedules the app's launch intent on an RTC alarm 200 ms ahead and then ends the
		 * process, so the app starts cold with fresh companion state.
		 */
		fun restartApp(context: Context) {
			val PackageManager = context.packageManager
			val intent = PackageManager.getLaunchIntentForPackage(context.packageName)
			val pendingIntent = PendingIntent.getActivity(
				context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT
			)
			val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
			alarmManager[AlarmManager.RTC, System.currentTimeMillis() + 200] = pendingIntent
			exitProcess(0)
		}

		/**
		 * Opens the login screen in a fresh task and clears the existing one;
		 * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
		 */
		fun resetApp(context: Context) {
			val intent = Intent(context, LoginActivity::class.java)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
			context.startActivity(intent)
		}

	}
}
