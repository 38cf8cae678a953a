/*
 * Runs a sign-up screen that collects an email and a password typed twice, and starts registration
 * only when three validation flags all hold. Text and focus listeners keep those flags and the
 * field tints, warnings and title labels up to date as the user types. Leaving the email field
 * sends the address to the CheckMail endpoint. An accepted address is then looked up in the chat
 * service, and an existing user opens a dialog whose handler closes the screen. The register
 * button copies the trimmed password into the inherited password fields before asking the server
 * for a confirmation code.
 */
package com.evsavik.apple.evsavik_mis.senses.account_access

import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.transition.TransitionManager
import com.jaeger.library.StatusBarUtil
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.dialog.RepeatRegisterDialogFragment
import com.evsavik.apple.evsavik_mis.extension.afterTextChanged
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString
import com.evsavik.apple.evsavik_mis.extension.hideKeyboard
import com.evsavik.apple.evsavik_mis.extension.isValidEmail
import com.evsavik.apple.evsavik_mis.extension.validPassword
import com.evsavik.apple.evsavik_mis.extension.validate
import com.evsavik.apple.evsavik_mis.helper.eric.EricChatHelper
import com.evsavik.apple.evsavik_mis.helper.eric.EricEntityCallback
import com.evsavik.apple.evsavik_mis.model.data.eric.EricUser
import kotlinx.android.synthetic.main.activity_sign_up.*
import java.io.IOException
import java.net.URLEncoder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

class SignUpActivity : CallingServerBaseActivity(), RepeatRegisterDialogFragment.RepeatRegisterHandling {
    private val TAG = SignUpActivity::class.java.simpleName

    /**
     * Every edit to the email field clears this flag. It turns true only when the server answers
     * "true" and the field still holds the same text that was checked.
     */
    private var validationEmail: Boolean = false
    /**
     * Recomputed on each password edit from validPassword on the trimmed text.
     */
    private var validationPassword: Boolean = false
    /**
     * Written by both the password listener and the confirm listener, so editing either field
     * keeps the match current.
     */
    private var validationConfirmPassword: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        StatusBarUtil.setTransparent(this)

        initializeUI()
    }

    private fun initializeUI() {
        setTitleAnimation()

        register_back_btn.setOnClickListener {
            finish()
        }

        // Otherwise the click only shows a toast, because all three flags must be true before a
        // confirmation code is requested.
        signup_regist_btn.setOnClickListener {
            signup_confirm_password_et.hideKeyboard()
            signup_password_et.hideKeyboard()
            signup_email_account_et.hideKeyboard()
            if (validationEmail && validationPassword && validationConfirmPassword) {
                // Trimmed, so "abc " is stored as "abc", matching the trimmed comparison used for
                // the confirm field.
                password = signup_password_et.text.toString().trim()
                newPassword = password
                askServerToSendConfirmCode()
            } else {
                Toast.makeText(this, resources.getString(R.string.from_error_message_3), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setTitleAnimation() {
        signup_email_account_et.setOnFocusChangeListener { _, hasFocus ->
            run {
                // Animates the title label, which shows while the field is focused or non-empty
                // and hides when it is empty and unfocused.
                TransitionManager.beginDelayedTransition(transitionsContainer_signup)
                signup_email_title_tv.visibility = if (hasFocus || signup_email_account_et.text.toString().trim().isNotEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                // Runs on every focus change, both gaining and losing focus, unlike the server
                // check below.
                signup_email_account_et.validate(resources.getString(R.string.form_error_message_2)) { it.isValidEmail() }

                // The server check runs only on blur and sends the untrimmed text, which is also
                // kept in the inherited emailAccount.
                if (!hasFocus) {
                    emailAccount = signup_email_account_et.text.toString()
                    checkEmailAccount(emailAccount)
                }
            }
        }

        // Forces a new blur-and-check cycle after any edit, so an address accepted before the edit
        // cannot pass.
        signup_email_account_et.afterTextChanged { validationEmail = false }

        signup_password_et.afterTextChanged { string ->
            validationPassword = string.trim().validPassword()
            validationConfirmPassword = string.trim() == signup_confirm_password_et.text.toString().trim()
            if (validationPassword) {
                check_password_imageview.visibility = View.VISIBLE
                signup_password_lengthwarning_tv.visibility = View.GONE
                // Green check and accent tint for a valid password, red tint and length warning
                // otherwise.
                signup_password_et.background.mutate().setColorFilter(resources.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP)
            } else {
                check_password_imageview.visibility = View.GONE
                signup_password_lengthwarning_tv.visibility = View.VISIBLE
                signup_password_et.background.mutate().setColorFilter(resources.getColor(R.color.warning_red), PorterDuff.Mode.SRC_ATOP)
            }
        }

        signup_password_et.setOnFocusChangeListener { _, hasFocus ->
            run {
                TransitionManager.beginDelayedTransition(transitionsContainer_signup)
                signup_password_title_tv.visibility = if (hasFocus || signup_password_et.text.toString().trim().isNotEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                // The focus check here only requires non-empty text. Strength is judged by
                // validPassword in the text listener.
                signup_password_et.validate(resources.getString(R.string.form_error_message_1)) { it.isNotEmpty() }
            }
        }

        // Only onTextChanged does work. The warning and tint for this field change only here, not
        // when the password field changes.
        signup_confirm_password_et.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Both fields are compared after trimming, so "abc " matches "abc". The password
                // field's own listener also recomputes validationConfirmPassword when it changes.
                if (signup_confirm_password_et.text.toString().trim() != signup_password_et.text.toString().trim()) {
                    validationConfirmPassword = false
                    signup_password_confirmwarm_tv.visibility = View.VISIBLE
                    signup_confirm_password_et.background.mutate().setColorFilter(resources.getColor(R.color.warning_red), PorterDuff.Mode.SRC_ATOP)
                } else {
                    validationConfirmPassword = true
                    signup_password_confirmwarm_tv.visibility = View.GONE
                    signup_confirm_password_et.background.mutate().setColorFilter(resources.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP)
                }
            }
        })

        signup_confirm_password_et.setOnFocusChangeListener { _, hasFocus ->
            run {
                TransitionManager.beginDelayedTransition(transitionsContainer_signup)
                signup_confirm_password_title_tv.visibility = if (hasFocus || signup_confirm_password_et.text.toString().trim().isNotEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                signup_confirm_password_et.validate(resources.getString(R.string.form_error_message_1)) { it.isNotEmpty() }
            }
        }
    }

    private fun checkEmailRegisterEricServer(emailAccount: String) {
        // A null user means the address is not yet registered with the chat service. Any non-null
        // user opens the repeat-register dialog. Errors are printed and set validationEmail
        // to false.
        EricChatHelper.getEricUserByEmail(emailAccount, object : EricEntityCallback<EricUser> {
            // Called on the helper's thread, so the flag is written through runOnUiThread.
            override fun onError(e: Exception?) {
                e?.printStackTrace()
                runOnUiThread { validationEmail = false }
            }

            override fun onSuccess(mEricUser: EricUser?) {
                runOnUiThread {
                    if (mEricUser == null) {
                        signup_wrong_email_account_tv.visibility = View.GONE
                        signup_email_account_et.background.mutate().setColorFilter(resources.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP)
                    } else {
                        val fm = supportFragmentManager
                        val repeatRegisterDialogFragment = RepeatRegisterDialogFragment()
                        // Not cancelable, so the user must answer it, and handleRepeatRegister
                        // ends the screen.
                        repeatRegisterDialogFragment.isCancelable = false
                        repeatRegisterDialogFragment.show(fm, "RepeatRegisterDialogFragment")
                    }
                }
            }
        })
    }

    private fun checkEmailAccount(emailAccount: String) {
        val mUrl = "$YAMANIAPI/api/CheckCode/CheckMail?mail=${URLEncoder.encode(emailAccount, "UTF-8")}"
        val mRequest = Request.Builder()
                .url(mUrl)
                .build()

        // enqueue runs asynchronously, and OkHttp calls back on a background thread, which is why
        // both callbacks hop to the UI thread before touching views or flags.
        ServerApi.evsavikHttpClient.newCall(mRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                // A network failure leaves the email unaccepted until the field is blurred again.
                runOnUiThread { validationEmail = false }
            }

            override fun onResponse(call: Call, response: Response) {
                val message = response.getResponseBodyString()
                // A null body updates neither the UI nor the flag.
                if (message != null) {
                    updateUI(message, emailAccount)
                }
            }
        })
    }

    private fun updateUI(message: String, emailAccount: String) {
        runOnUiThread {
            // The server answers "true" for an accepted address; any other reply is shown as the error
            if (message != "true") {
                validationEmail = false
                check_account_imageview.visibility = View.GONE
                signup_wrong_email_account_tv.visibility = View.VISIBLE
                signup_email_account_et.background.mutate().setColorFilter(resources.getColor(R.color.warning_red), PorterDuff.Mode.SRC_ATOP)
                // Shows the server's reply text to the user unchanged.
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            } else {
                // Guards against a stale reply. If the user typed while the request was in flight,
                // the current text differs from the checked address and the flag stays false.
                validationEmail = emailAccount == signup_email_account_et.text.toString()
                val email = emailAccount
                check_account_imageview.visibility = View.VISIBLE
                // The chat-service lookup runs only after the server accepts the address.
                checkEmailRegisterEricServer(email)
            }
        }
    }

    /**
     * Called by the repeat-register dialog and closes the sign-up screen.
     */
    override fun handleRepeatRegister() {
        finish()
    }
}
