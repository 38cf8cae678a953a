// Stand-in for ua.dalnenex.reachability: Reachability tells its listeners whether the device has a
// connected network (ConnectivityManager), once after startNotifier() and then on each change.
package ua.dalnenex.reachability

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper

interface ReachabilityStateObserver {
    fun onReachabilityStateChange(newState: Reachability.State)
}

@Suppress("DEPRECATION")
class Reachability(context: Context) {
    enum class State { REACHABLE, NOT_REACHABLE }

    private val appContext = context.applicationContext
    private val listeners = ArrayList<ReachabilityStateObserver>()
    private var state: State? = null

    fun startNotifier() {
        appContext.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = check()
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        Handler(Looper.getMainLooper()).post { check() }
    }

    fun addListener(listener: ReachabilityStateObserver) {
        listeners.add(listener)
    }

    private fun check() {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val now = if (cm.activeNetworkInfo?.isConnected == true) State.REACHABLE else State.NOT_REACHABLE
        if (now == state) return
        state = now
        listeners.toList().forEach { it.onReachabilityStateChange(now) }
    }
}
