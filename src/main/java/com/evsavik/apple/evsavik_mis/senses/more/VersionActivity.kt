/*
 * Shows the installed app version and lets the user switch the interface between Chinese and
 * English. onCreate reads the version name, picks the starting language entry from the device
 * locale, and attaches a single-choice dialog to the language button. Confirming a different
 * choice stores the language code and, after a short delay, restarts the task at LoginActivity.
 * Home, up and back all end by finishing this screen.
 */
package com.evsavik.apple.evsavik_mis.senses.more

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import com.evsavik.apple.evsavik_mis.R
import com.evsavik.apple.evsavik_mis.helper.UserDataManager
import com.evsavik.apple.evsavik_mis.senses.BasicActivity
import com.evsavik.apple.evsavik_mis.senses.account_access.LoginActivity
import java.util.Locale
import kotlinx.android.synthetic.main.abs_layout.*
import kotlinx.android.synthetic.main.activity_version.*
import org.jetbrains.anko.sdk25.coroutines.onClick

class VersionActivity : BasicActivity(){
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_version)

        // If the package lookup fails, the stack trace is printed and ver_code keeps whatever text
        // the layout gives it.
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            ver_code.setText(version)
        } catch (e1: PackageManager.NameNotFoundException) {
            e1.printStackTrace()
        }

        // language
        val language = Locale.getDefault().language
        val languages = listOf(resources.getString(R.string.CHINESE),resources.getString(R.string.ENGLISH))
        // Only a device language of "zh" selects Chinese (0); any other, for example "fr", selects
        // English (1).
        var index:Int = if (language == "zh") 0 else 1
        // Declared outside the click handler, so a choice tapped in the dialog is still selected
        // when the dialog is opened again, even if OK was not pressed.
        var singleChoiceIndex = index
        language_btn.setText(languages.get(index))

        language_btn.onClick {
            AlertDialog.Builder(this@VersionActivity,AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setSingleChoiceItems(languages.toTypedArray(), singleChoiceIndex, DialogInterface.OnClickListener { i, index -> singleChoiceIndex = index })
                    .setPositiveButton(resources.getString(R.string.OK), { di: DialogInterface, i: Int ->
                        if(index!=singleChoiceIndex){
                            val config = resources.configuration
                            var lang = ""
                            var mLocal:Locale
                            if (singleChoiceIndex == 0) {
                                lang = "zh"
                                config.setLocale(Locale.CHINESE)
                                // The code "zh" or "en" is saved under the key "Language".
                                UserDataManager(this@VersionActivity).saveUserLanguage("Language",lang)
                                mLocal = Locale(language.toString())
                                Companion.dLocale = mLocal

                            }
                                else {
                                lang = "en"
                                config.setLocale(Locale.ENGLISH)
                                UserDataManager(this@VersionActivity).saveUserLanguage("Language",lang)
                                mLocal = Locale(language.toString())
                                Companion.dLocale = mLocal

                            }



                            di.dismiss()
                            // restart from the login screen so the new language is applied
                            Handler().postDelayed({
                                val i = Intent(this@VersionActivity,LoginActivity::class.java)
                                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                i.putExtra("Restart","True")
                                startActivity(i)
                                finish()
                            }, 500)
                        }
                    })
                    .show()
        }


        initialAppBar()

    }

    private fun initialAppBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        }


        // The custom view must be set before tvTitle is read, because tvTitle comes from
        // abs_layout.
        actionBar?.setCustomView(R.layout.abs_layout)
        actionBar?.setHomeButtonEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // no shadow
        actionBar?.setElevation(0f)



        tvTitle.text = resources.getString(R.string.about)
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId){
            // This matches the app's own R.id.home resource.
            R.id.home -> {
                onBackPressed()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }


    /**
     * Up navigation takes the same path as back, which finishes this activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
