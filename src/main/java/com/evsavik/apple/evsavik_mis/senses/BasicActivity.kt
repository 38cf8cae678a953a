/*
 * Base activity that applies a shared locale override from the companion's dLocale as soon as the
 * activity is constructed. The call sits in init because applyOverrideConfiguration has to run
 * before the activity's resources are first used.
 */
package com.evsavik.apple.evsavik_mis.senses

import android.content.res.Configuration
import android.view.ContextThemeWrapper

import androidx.appcompat.app.AppCompatActivity

import java.util.Locale

open class BasicActivity : AppCompatActivity() {

    init {
        updateConfig(this)
    }

    fun updateConfig(wrapper: ContextThemeWrapper) {
        if (dLocale == Locale("")) // Do nothing if dLocale is the empty locale
            return

        Locale.setDefault(dLocale)
        val configuration = Configuration()
        configuration.setLocale(dLocale)
        wrapper.applyOverrideConfiguration(configuration)

    }

    companion object {
        /**
         * This value is shared by every BasicActivity. An activity uses the value set before it is
         * constructed.
         */
        var dLocale: Locale? = null
    }

}
