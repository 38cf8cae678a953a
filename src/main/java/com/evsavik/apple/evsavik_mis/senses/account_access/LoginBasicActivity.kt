/*
 * Adds nothing to BasicActivity: the persistable-state onCreate override only calls super, and
 * subclasses inherit the locale handling.
 */
package com.evsavik.apple.evsavik_mis.senses.account_access

import android.os.Bundle
import android.os.PersistableBundle

import com.evsavik.apple.evsavik_mis.senses.BasicActivity

open class LoginBasicActivity : BasicActivity() {
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
    }

}
