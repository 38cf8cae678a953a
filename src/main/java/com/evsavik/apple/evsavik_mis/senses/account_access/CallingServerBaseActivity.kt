/*
 * Base for account-access screens that ask the server to email a confirmation code and then open
 * the code-entry dialog. Subclasses set emailAccount, password, newPassword and isSetupPassword,
 * then call askServerToSendConfirmCode. These fields are copied into the dialog arguments only
 * when the reply arrives, so the dialog gets their values at that moment. The request completes on
 * OkHttp's callback thread, and handleServerFeedback moves the result to the UI thread. A reply
 * body of exactly "true" opens ReceiveCodeDialogFragment, and any other body shows an error toast.
 */
package com.evsavik.apple.evsavik_mis.senses.account_access

import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import android.widget.Toast

import com.evsavik.apple.evsavik_mis.api.ServerApi
import com.evsavik.apple.evsavik_mis.api.YAMANIAPI
import com.evsavik.apple.evsavik_mis.dialog.ReceiveCodeDialogFragment
import com.evsavik.apple.evsavik_mis.extension.EMAIL_ACCOUNT
import com.evsavik.apple.evsavik_mis.extension.NEW_PASSWORD
import com.evsavik.apple.evsavik_mis.extension.PASSWORD
import com.evsavik.apple.evsavik_mis.extension.SETUP_PASSWORD
import com.evsavik.apple.evsavik_mis.extension.getResponseBodyString

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response

abstract class CallingServerBaseActivity: LoginBasicActivity() {

    var isSetupPassword = false
    var emailAccount = ""
    var password = ""
    var newPassword = ""
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)


    }
    fun askServerToSendConfirmCode() {

        val url = "$YAMANIAPI/api/CheckCode?mail=${Uri.encode(emailAccount)}"
        val request = Request.Builder().run {
            url(url)
            post(FormBody.Builder().build())
            build()
        }
        ServerApi.evsavikHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this@CallingServerBaseActivity, "System Error,Please try again", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // When getResponseBodyString yields null, no feedback is handled and the user sees
                // nothing.
                response.getResponseBodyString()?.let { handleServerFeedback(it) }
            }
        })

    }

    fun handleServerFeedback(feedback:String){
        // this mean switch to UI thread
        runOnUiThread{
            // The comparison is exact and case-sensitive, so "True" or "true\n" takes the error
            // branch.
            if (feedback == "true") {
                callDialogFragment()
            }else{
                Toast.makeText(this,"System Error,Please try again", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun callDialogFragment() {

        // Bundle argument contain email address ,entered password ,is setup or forget password
        val bundleArgument = Bundle().apply {
            putString(EMAIL_ACCOUNT, emailAccount)
            putString(PASSWORD, password)
            putString(NEW_PASSWORD, newPassword)
            putBoolean(SETUP_PASSWORD, isSetupPassword)
        }
        val fragmentDialog = ReceiveCodeDialogFragment().apply {
            arguments = bundleArgument
            // Back and outside touches cannot dismiss the dialog, so it has to be closed from
            // code.
            isCancelable = false
        }
        fragmentDialog.show(supportFragmentManager, "ReceiveCodeDialogFragment")

    }


}
