package com.evsavik.apple.evsavik_mis

import com.evsavik.apple.evsavik_mis.senses.account_access.LoginActivity
import com.evsavik.apple.evsavik_mis.senses.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The start: the launcher intent opens the login screen; a seeded user logs in to the main screen.
 * The README's start command runs this class; it saves both screens as PNG and prints their texts.
 * Another account can be given with -Dstart.account=... -Dstart.password=...
 */
class StartAppTest : AppTest() {

    @Test
    fun launcherOpensLogin_andSeededUserLogsInToMainScreen() {
        val login = launchApp()
        assertTrue(login is LoginActivity)
        waitUntil(what = "the login form") { login.findViewById<android.view.View>(R.id.login_login_btn).isEnabled }
        println("LOGIN SCREEN: " + screenTexts(login) + " -> " + screenshot(login, "login"))

        type(login, R.id.login_account_et, System.getProperty("start.account", "amy@evsavik.example"))
        type(login, R.id.login_password_et, System.getProperty("start.password", "amy123"))
        click(login, R.id.login_login_btn)
        val main = follow(login)
        assertEquals(MainActivity::class.java, main.javaClass)
        waitUntil(what = "the main screen's tabs") { screenTexts(main).isNotEmpty() }
        println("MAIN SCREEN: " + screenTexts(main) + " -> " + screenshot(main, "main"))
    }
}
