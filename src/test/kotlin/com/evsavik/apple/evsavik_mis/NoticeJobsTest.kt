/*
 * Checks the main screen and the push service as the test account sees them. The first test waits
 * for the Notice badge and cycles the four bottom tabs against their titles. It then follows the
 * home and add menu items to their activities and needs two Back presses to finish. The second
 * test feeds the messaging service the same notification twice, changing only _chatTitle between
 * the calls.
 */
package com.evsavik.apple.evsavik_mis

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evsavik.apple.evsavik_mis.Brook._chatTitle
import com.evsavik.apple.evsavik_mis.senses.event.AddContentActivity
import com.evsavik.apple.evsavik_mis.senses.event.CalenderActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import com.evsavik.apple.evsavik_mis.service.MyFirebaseMessaginService
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The main screen, the four notice lists and push notifications, as amy sees them. */
class NoticeJobsTest : AppTest() {


    @Test
    fun mainScreen_tabs_calendar_add_badge_andBackTwiceToLeave() {
        val main = login("amy@evsavik.example", "amy123")
        val nav = main.findViewById<BottomNavigationView>(R.id.bottom_navigation_bar)
        // The bottom bar's menu view holds one child per item. Index 2 is the item whose badge is
        // awaited, and its child count rising above 2 means a badge view was added to it.
        val badge = (nav.getChildAt(0) as BottomNavigationMenuView).getChildAt(2) as ViewGroup
        waitUntil(what = "the Notice badge") { badge.childCount > 2 }
        // Each tab is paired with the title string the toolbar must show once that tab is
        // selected.
        for ((item, title) in listOf(R.id.task_icon to R.string.task_icon, R.id.meeting_icon to R.string.meeting_icon,
                R.id.chat_icon to R.string.chat_icon, R.id.inform_icon to R.string.notice_icon)) {
            nav.selectedItemId = item
            waitUntil(what = "tab $title") { main.findViewById<android.widget.TextView>(R.id.tvTitle).text == str(title) }
        }
        shadowOf(main).clickMenuItem(android.R.id.home)
        assertEquals(CalenderActivity::class.java.name, next(main).component!!.className)
        shadowOf(main).clickMenuItem(R.id.add_content)
        assertEquals(AddContentActivity::class.java.name, next(main).component!!.className)
        // Clearing earlier toasts makes the next assertion read only the toast of this Back press.
        ShadowToast.reset()
        main.onBackPressed()
        assertEquals(str(R.string.press_twice_to_leave), ShadowToast.getTextOfLatestToast())
        // The first Back press only warns; the second, with no step between, finishes the
        // activity.
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun pushNotification_isShownUnlessItsChatIsOpen() {
        // setupService creates the service and runs its onCreate, so onMessageReceived can be
        // called on it directly.
        val service = Robolectric.setupService(MyFirebaseMessaginService::class.java)
        val manager = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // While _chatTitle equals the notification's title, the service posts nothing, so the
        // count stays 0.
        _chatTitle = "陳大文"
        service.onMessageReceived(RemoteMessage(RemoteMessage.Notification("陳大文", "月報記得交")))
        assertEquals(0, manager.allNotifications.size)
        _chatTitle = ""
        service.onMessageReceived(RemoteMessage(RemoteMessage.Notification("陳大文", "月報記得交")))
        // single() also fails unless exactly one notification was posted; android.title is the
        // extras key holding the notification's title.
        assertEquals("陳大文", manager.allNotifications.single().extras.getCharSequence("android.title").toString())
    }
}
