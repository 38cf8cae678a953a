/*
 * Drives a password-reset screen: it prefills the stored login email, checks it with the server's
 * CheckMail endpoint and then with EricChatHelper, and validates the new password and confirmation
 * fields as the user types. Three boolean flags hold the result of each check, and the reset
 * button goes on only when all three are true. The email checks run in sequence: the HTTP reply
 * reaches updateUI, and only a "true" reply starts the Eric lookup. The inherited fields
 * emailAccount, password and newPassword carry the values that askServerToSendConfirmCode is
 * called with.
 */
package com.evsavik.apple.evsavik_mis.senses.account_access

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.transition.TransitionManager

import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.dialog.RepeatRegisterDialogFragment_1
import com.evsavik.apple.evsavik_mis.extension.afterTextChanged
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.isValidEmail
import com.evsavik.apple.evsavik_mis.extension.urlGetRequestBuilder
import com.evsavik.apple.evsavik_mis.extension.validPassword
import com.evsavik.apple.evsavik_mis.extension.validate
import com.evsavik.apple.evsavik_mis.helper.UserDataManager
import com.evsavik.apple.evsavik_mis.helper.eric.EricChatHelper
import com.evsavik.apple.evsavik_mis.helper.eric.EricEntityCallback
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser

import java.io.IOException
import java.net.URLEncoder

import kotlinx.android.synthetic.main.activity_reset_password.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Implements RepeatRegisterHandling so the dialog shown for an unknown Eric user has
 * handleRepeatRegister to call on this activity.
 */
class ResetPasswordActivity : CallingServerBaseActivity(),
    RepeatRegisterDialogFragment_1.RepeatRegisterHandling {
    
    private val TAG = ResetPasswordActivity::class.java.simpleName
    private lateinit var userDataManager: UserDataManager
    /**
     * Key passed to readUserEmail to fetch the saved login email.
     */
    private val LOGIN_EMAIL = "email"
    /**
     * All three flags start false, so the button shows the error toast until each check has passed
     * at least once.
     */
    private var validationEmail: Boolean = false
    private var validationPassword: Boolean = false
    private var validationComfirmPassword: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        StatusBarUtil.setTransparent(this)
        userDataManager = UserDataManager(this)
        initializeUI()
    }

    private fun initializeUI() {
        setTitleAnimation()
        // back button listener
        reset_register_back_btn.setOnClickListener {
            finish()
        }

        val emailAccount = userDataManager.readUserEmail(LOGIN_EMAIL)
        reset_email_account_et.setText(emailAccount)
        // A non-empty stored email starts the server check at once, without waiting for the field
        // to lose focus.
        if (emailAccount != "") {
            // setup account
            this.emailAccount = reset_email_account_et.text.toString()
            checkEmailAccount(this.emailAccount)
        }

        // register click listener
        reset_regist_btn.setOnClickListener {

            if (validationEmail && validationPassword && validationComfirmPassword) {
                // ask the server to send a confirmation code
                password = new_password_et.text.toString().trim()
                newPassword = new_password_et.text.toString().trim()
                isSetupPassword = true
                askServerToSendConfirmCode()
            } else {
                Toast.makeText(
                    this,
                    resources.getString(R.string.from_error_message_3),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    }

    private fun setTitleAnimation() {

        reset_email_account_et.setOnFocusChangeListener { _, hasFocus ->
            TransitionManager.beginDelayedTransition(transitionsContainer_reset)
            reset_email_title_tv.visibility =
                if (hasFocus || reset_email_account_et.text.toString().trim().isNotEmpty()) View.VISIBLE else View.GONE
            // This is only a format check with an inline error; whether the account exists is
            // decided by the server request below.
            reset_email_account_et.validate(resources.getString(R.string.form_error_message_2)) { it.isValidEmail() }
            if (!hasFocus) {
                // Each loss of focus sends a new request, even if the text did not change.
                emailAccount = reset_email_account_et.text.toString()
                checkEmailAccount(emailAccount)
            }
        }

        // Recomputes both flags because editing the first field can break or restore the match.
        // Example: with confirm "abc123", typing "abc12" gives false, and adding "3" gives true.
        new_password_et.afterTextChanged {
            // show or hide the warning depending on the validation result
            validationPassword = it.trim().validPassword()
            validationComfirmPassword = it.trim() == new_password_confirm_et.text.toString()
            if (validationPassword) {
                reset_password_lengthwarning_tv.visibility = View.GONE
                // mutate() keeps the colour filter on this view's drawable only, not on other
                // views that share the same background drawable.
                new_password_et.background.mutate()
                    .setColorFilter(resources.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP)
            } else {
                reset_password_lengthwarning_tv.visibility = View.VISIBLE
                new_password_et.background.mutate()
                    .setColorFilter(
                        resources.getColor(R.color.warning_red),
                        PorterDuff.Mode.SRC_ATOP
                    )
            }

        }

        new_password_et.setOnFocusChangeListener { _, hasFocus ->
            TransitionManager.beginDelayedTransition(transitionsContainer_reset)
            reset_password_title_tv.visibility =
                if (hasFocus || new_password_et.text.toString().trim().isNotEmpty()) View.VISIBLE else View.GONE
            new_password_et.validate(resources.getString(R.string.form_error_message_1)) { it.isNotEmpty() }
            if (!hasFocus) {
                // Both stores receive the same trimmed value when the field loses focus,
                // not while typing.
                password = new_password_et.text.toString().trim()
                newPassword = new_password_et.text.toString().trim()
            }
        }

        new_password_confirm_et.afterTextChanged {
            // show or hide the warning depending on the validation result
            validationComfirmPassword = new_password_et.text.toString().trim() == it
            if (validationComfirmPassword) {
                reset_password_confirmwarm_tv.visibility = View.GONE
                new_password_confirm_et.background.mutate()
                    .setColorFilter(resources.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP)
            } else {
                reset_password_confirmwarm_tv.visibility = View.VISIBLE
                new_password_confirm_et.background.mutate()
                    .setColorFilter(
                        resources.getColor(R.color.warning_red),
                        PorterDuff.Mode.SRC_ATOP
                    )
            }
        }

        // Only toggles the label and the empty-field error; the match itself is tracked by the
        // text listener above.
        new_password_confirm_et.setOnFocusChangeListener { _, hasFocus ->
            TransitionManager.beginDelayedTransition(transitionsContainer_reset)
            reset_confirm_password_title_tv.visibility =
                if (hasFocus || new_password_confirm_et.text.toString().trim().isNotEmpty()) View.VISIBLE else View.GONE
            new_password_confirm_et.validate(resources.getString(R.string.form_error_message_1)) { it.isNotEmpty() }
        }
    }

    private fun checkEmailAccount(emailAccount: String) {
        val url = YAMANIAPI + "/api/CheckCode/CheckMail?mail=" + URLEncoder.encode(emailAccount, "UTF-8")
        val request = urlGetRequestBuilder(url)
        val call = ServerApi.evsavikHttpClient.newCall(request)

        call.enqueue(object : Callback {
            // On a network failure validationEmail is cleared and the UI is not
            // updated.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                // The flag is written on the main thread, the same thread on which the click
                // listener reads it.
                runOnUiThread { validationEmail = false }
            }

            override fun onResponse(call: Call, response: Response) {
                // A null body is ignored, leaving validationEmail and the UI as they were.
                val responseData = response.getResponseBodyString()
                val gson = GsonBuilder().create()
                if (responseData != null) {
                    updateUI(responseData)
                }
            }
        })

    }

    /**
     * Runs only after CheckMail has replied "true". Errors are just logged, so the check icon that
     * updateUI already showed stays visible.
     */
    private fun checkEmailRegisterEricServer(emailAccount:String){
        EricChatHelper.getEricUserByEmail(emailAccount, object : EricEntityCallback<EricUser> {
            override fun onError(e: Exception?) {
                e?.printStackTrace()
            }

            override fun onSuccess(mEricUser: EricUser?) {
                runOnUiThread {
                    // A found user confirms the account: show the check icon, hide the wrong-email
                    // text and tint the field with the accent colour.
                    if (mEricUser != null) {
                        reset_check_account_imageview.visibility = View.VISIBLE
                        reset_wrong_email_account_tv.visibility = View.GONE
                        reset_email_account_et.background.mutate()
                            .setColorFilter(
                                resources.getColor(R.color.colorAccent),
                                PorterDuff.Mode.SRC_ATOP
                            )
                    } else {
                        reset_check_account_imageview.visibility = View.GONE
                        // Clears the field and hides the check icon, but does not reset
                        // validationEmail.
                        reset_email_account_et.setText("")
                        val ft = supportFragmentManager
                        // Create and show the dialog.
                        val newFragment = RepeatRegisterDialogFragment_1()
                        // A non-cancelable dialog cannot be dismissed by the back button or by a
                        // tap outside it.
                        newFragment.isCancelable = false
                        newFragment.show(ft, "RepeatRegisterDialogFragment")
                    }
                }
            }
        })
    }

    /**
     * Callback from the dialog interface; it closes the reset screen.
     */
    override fun handleRepeatRegister() {
        finish()
    }

    private fun updateUI(message: String) {
        runOnUiThread {
            // Only the exact string "true" counts as success. Any other body, including "false" or
            // a JSON-quoted value, takes the warning branch.
            if (message == "true") {
                //validate = true, show true imageview
                validationEmail = true
                // Reads the email stored before the request. If the user has edited the field
                // since then, the older value goes to the Eric lookup.
                val emailAccount = this.emailAccount
                reset_check_account_imageview.visibility = View.VISIBLE
                checkEmailRegisterEricServer(emailAccount)
            } else {
                //validate = false, hide check imageview and show warning
                validationEmail = false
                // Hides the check icon, shows the wrong-email text and tints the field red. Each
                // of these is undone in the Eric success branch.
                reset_check_account_imageview.visibility = View.GONE
                reset_wrong_email_account_tv.visibility = View.VISIBLE
                reset_email_account_et.background.mutate()
                    .setColorFilter(
                        resources.getColor(R.color.warning_red),
                        PorterDuff.Mode.SRC_ATOP
                    )
            }
        }
    }
}
