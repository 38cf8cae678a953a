/*
 * Picks the UI locale at startup, forces portrait on this app's own activities, and sends the user
 * back through a restart whenever an activity starts while the token is no longer enabled. The
 * saved "Language" value sets BasicActivity.dLocale. When nothing is saved yet, one is chosen from
 * the device locale and stored, so later launches reuse it. A single Socket.IO client is built
 * lazily on the first getSocket call and shut down in onTerminate.
 */
package com.evsavik.apple.evsavik_mis

import android.app.Activity
import android.app.Application
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import com.evsavik.apple.evsavik_mis.api.HttpApiGun
import com.evsavik.apple.evsavik_mis.helper.UserDataManager
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.account_access.LoginBasicActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import io.socket.client.IO
import io.socket.client.Socket
import java.util.Locale


class MainApplication : Application() {

    companion object{
        /**
         * Ends this process at once, with no further lifecycle callbacks, so nothing after this
         * call runs.
         */
        fun killMe(){
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }


    private val ERIC_PRODUCTION_SOCKET = "https://socket.example"
    private val ERIC_DEV_SOCKET = "https://test-socket.example"

    /**
     * Lazy, so HttpApiGun.IS_FORMAL_API is read on first access and not when the application is
     * constructed.
     */
    private val SOCKET_IO_URL by lazy { if (HttpApiGun.IS_FORMAL_API) ERIC_PRODUCTION_SOCKET  else ERIC_DEV_SOCKET }
    /**
     * Created on the first getSocket call. The same instance is then shared by every caller for
     * the life of the process.
     */
    private val mSocket: Socket by lazy { if (HttpApiGun.IS_FORMAL_API) IO.socket(SOCKET_IO_URL)  else IO.socket(SOCKET_IO_URL) }

    fun getSocket(): Socket {
        return mSocket
    }

    override fun onCreate() {
        super.onCreate()
        val manager = UserDataManager(this)
        val s = manager.readUserLanguage("Language")
        if (s == "") {
            // no saved language yet: Chinese on Chinese devices, otherwise English
            val language = if (Locale.getDefault().language == "zh") "zh" else "en"
            manager.saveUserLanguage("Language", language)
            BasicActivity.dLocale = Locale(language)
        } else {
            BasicActivity.dLocale = Locale(s)
        }
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // The !! throws when the class has no qualified name, for example an anonymous or
                // local activity class.
                val cname = activity.javaClass.kotlin.qualifiedName!!
                // The check uses the package name, so activities whose class lives outside this
                // package keep their own orientation.
                if (cname.contains(packageName)) {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }

            override fun onActivityStarted(activity: Activity) {
                Log.d("ActivityWatch", activity.javaClass.simpleName)
                // This runs on every start, including returning from the background, so an expired
                // token is caught even without a new launch.
                checkRestart(activity)
            }

            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    override fun onTerminate() {
        super.onTerminate()
        // Listeners are removed first so that no handler fires while the socket is being
        // disconnected.
        getSocket().off()
        getSocket().disconnect()
    }

    //check is token still available, restart app if token was expired and activity is not "LoginBasicActivity"
    fun checkRestart(activity: Activity) {
        if (MainActivity.checkTokenEnable() == false) {
            // The login screen is exempt; restarting there would loop, since that is where a new
            // token is obtained.
            if (activity !is LoginBasicActivity) {
                MainActivity.restartApp(activity)
            }
        }
    }
}
