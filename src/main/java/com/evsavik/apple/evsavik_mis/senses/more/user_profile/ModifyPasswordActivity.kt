/*
 * Lets the user change their password through three fields, each of which sets one flag. The
 * current password is compared with LoginActivity.currentPassword when its field loses focus, the
 * new password is checked against validPassword and a no-spaces rule as it is typed, and the
 * confirmation is compared with the new password. The Complete menu item is enabled only while all
 * three flags hold; pressing it sends a PUT through the shared client. The reply is handled on the
 * UI thread, where an empty body (after quotes are stripped) counts as success: the password is
 * saved and the screen closes. The listeners write completeItem, which is assigned only in
 * onCreateOptionsMenu, so they rely on the menu having been created first.
 */
package com.evsavik.apple.evsavik_mis.senses.more.user_profile

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.extension.afterTextChanged
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.urlRequestBuilderForPut
import com.evsavik.apple.evsavik_mis.extension.validPassword
import com.evsavik.apple.evsavik_mis.helper.UserDataManager
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.account_access.LoginActivity
import java.io.IOException
import java.net.URLEncoder
import kotlinx.android.synthetic.main.abs_layout.*
import kotlinx.android.synthetic.main.activity_modify_password.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ModifyPasswordActivity : BasicActivity() {


    /**
     * The three flags track the current-password match, whether the new password passes the rules,
     * and whether the confirmation equals the new password; all three start false.
     */
    private var isConfirmPassword = false
    private var isQualifiedPassword = false
    private var isCheckAgainPassword = false
    private lateinit var userDataManager: UserDataManager

    private val client = ServerApi.evsavikHttpClient

    private lateinit var completeItem: MenuItem
    /**
     * Assigned only after a successful change; checkPassword skips re-checking input equal to it.
     */
    private var lastInputPassword = ""

    private var oldPassword = ""
    /**
     * Read by showMessage after the asynchronous call, so it holds the value taken by the latest
     * savePassword.
     */
    private var newPassword = ""
    private var confirmPassword = ""
    /**
     * Key under which UserDataManager stores the password.
     */
    private val LOGIN_PASSWORD = "password"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_password)

        userDataManager = UserDataManager(this)

        initialAppBar()
        initialUi()


    }


    /*
     Initialise custom ActionBar
      */
    private fun initialAppBar() {
        supportActionBar?.apply {
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            setCustomView(R.layout.abs_layout)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        tvTitle.text = resources.getString(R.string.modify_password)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.top_menu, menu)
        completeItem =
            menu.findItem(R.id.task_complete)
        // Starts disabled; the field listeners turn it on only once checkComfirmable returns true.
        completeItem.isEnabled = false
        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.task_complete -> {
                // No return here, so after savePassword starts the request the item also goes to
                // the superclass handler.
                savePassword()
            }

        }
        return super.onOptionsItemSelected(item)
    }


    private fun initialUi() {
        current_ps_et.onFocusChangeListener =
            object : View.OnFocusChangeListener {
                override fun onFocusChange(view: View?, hasFocus: Boolean) {
                    val currentInput = current_ps_et.text.toString().trim()
                    if (hasFocus) {
                        //do nothing
                    } else {
                        // The check runs only when focus leaves the field, so the icon and flag
                        // stay as they were while typing.
                        checkPassword(currentInput)
                    }

                    // Recomputed on both focus gain and loss.
                    completeItem.isEnabled = checkComfirmable()
                }
            }

        new_ps_et.afterTextChanged { newInput ->
            val inputWithoutBlankSpace = newInput.trim()

            // The trimmed text must pass validPassword, and the raw text must contain no space at
            // all; so text that passes validPassword once trimmed, but was typed with a leading
            // space, is still marked wrong.
            if (!inputWithoutBlankSpace.validPassword()) {
                isQualifiedPassword = false
                new_ps_iv.setImageDrawable(resources.getDrawable(R.drawable.more_icon_wrong))
            } else if (newInput.contains(" ")) {
                isQualifiedPassword = false
                new_ps_iv.setImageDrawable(resources.getDrawable(R.drawable.more_icon_wrong))
            } else {
                isQualifiedPassword = true
                new_ps_iv.setImageDrawable(resources.getDrawable(R.drawable.more_icon_check))
            }

            val confirmInput = confirm_ps_et.text.toString()
            // Raw confirmation text is compared with the trimmed new password.
            isCheckAgainPassword = confirmInput == inputWithoutBlankSpace
            // The flag is always updated, but the icon changes only when the confirmation is
            // non-empty, so an empty confirmation leaves the old icon with the flag false.
            if (confirmInput.isNotEmpty()) {
                confirm_ps_iv.setImageDrawable(resources.getDrawable(if (isCheckAgainPassword) R.drawable.more_icon_check else R.drawable.more_icon_wrong))
            }

            completeItem.isEnabled = checkComfirmable()
        }


        confirm_ps_et.afterTextChanged { input ->
            val newPassword = new_ps_et.text.toString().trim()
            // The confirmation is compared untrimmed, so "abc " against a new password of "abc"
            // counts as a mismatch.
            if (input == newPassword) {
                isCheckAgainPassword = true
                confirm_ps_iv.setImageDrawable(resources.getDrawable(R.drawable.more_icon_check))
            } else {
                isCheckAgainPassword = false
                confirm_ps_iv.setImageDrawable(resources.getDrawable(R.drawable.more_icon_wrong))
            }
            completeItem.isEnabled = checkComfirmable()
        }
    }

    /*
     Check all the editText require is correct
      */
    private fun checkComfirmable(): Boolean {

        // Example: a correct current password and a valid new password with an empty confirmation
        // gives true, true, false, which returns false.
        return isConfirmPassword && isQualifiedPassword && isCheckAgainPassword
    }

    /*
      Check whether the input matches the current password
      */
    private fun checkPassword(currentPassword: String) {
        // When the skip applies, the previous flag and icon are kept.
        if (lastInputPassword == currentPassword) {
            //Same as the last saved password, do nothing
        } else {
            if (currentPassword != LoginActivity.currentPassword) {
                isConfirmPassword = false
                current_ps_iv.setImageDrawable(resources.getDrawable(R.drawable.more_icon_wrong))
            } else {
                isConfirmPassword = true
                current_ps_iv.setImageDrawable(resources.getDrawable(R.drawable.more_icon_check))
            }
        }


    }


    private fun savePassword() {
        oldPassword = current_ps_et.text.toString().trim()
        newPassword = new_ps_et.text.toString().trim()
        confirmPassword = confirm_ps_et.text.toString().trim()

        // All three fields are re-read and trimmed here; on a mismatch a toast is shown and no
        // request is sent.
        if (newPassword != confirmPassword) {
            Toast.makeText(this, "Please confirm the password again", Toast.LENGTH_SHORT).show()
            return
        }

        // Passwords are sent as query parameters, so they are URL-encoded
        val encodedOldPassword = URLEncoder.encode(oldPassword, "UTF-8")
        val encodedNewPassword = URLEncoder.encode(newPassword, "UTF-8")
        val url =
            "$YAMANIAPI/api/Employee?Password_Old=$encodedOldPassword&Password_New=$encodedNewPassword&Status=1"


        val request = urlRequestBuilderForPut(url)

        // OkHttp runs these callbacks off the main thread, which is why every outcome goes through
        // showMessage and runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                showMessage("Password change failed, please try again")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val responseStr = response.getResponseBodyString()
                // A non-2xx status or a missing body counts as failure.
                if (!response.isSuccessful || responseStr == null) {
                    showMessage("Password change failed, please try again")
                    return
                }
                // Drops the first and last characters, so a body of "\"Wrong\"" becomes Wrong and
                // a body of "\"\"" becomes empty; bodies shorter than two characters are kept as
                // they are, so an empty body also ends up empty.
                var responseStrNoQuotationMarks = if (responseStr.length >= 2) responseStr.substring(1, responseStr.length - 1) else responseStr
                showMessage(responseStrNoQuotationMarks)
            }
        })

    }

    private fun showMessage(message: String) {
        runOnUiThread {
            // Any non-empty text, whether a failure text or a server message, is only shown; an
            // empty message is the success path.
            if (message.length > 0) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(
                    this,
                    resources.getString(R.string.NewPWSetDoneRegisterStepSec),
                    Toast.LENGTH_SHORT
                ).show()

                // Updates the in-memory password, the stored copy and lastInputPassword before
                // closing the screen.
                LoginActivity.currentPassword = newPassword
                userDataManager.saveUserPassword(LOGIN_PASSWORD, newPassword)

                lastInputPassword = newPassword
                finish()
            }

        }
    }


    /*
     Go back when clicking the home button on ActionBar
      */
    override fun onBackPressed() {
        super.onBackPressed()
        // Closes the activity after the default back handling.
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation is routed through onBackPressed.
        onBackPressed()
        return true
    }
}
