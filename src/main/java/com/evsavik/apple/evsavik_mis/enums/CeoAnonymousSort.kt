/*
 * Converts the two mailbox sort options to and from display titles by position in the
 * ceo_mailbox_optionals string array, so that array must list titles in constant order.
 */
package com.evsavik.apple.evsavik_mis.enums

import android.content.res.Resources

import com.evsavik.apple.evsavik_mis.R

enum class CeoAnonymousSort {
    UnreadMessageFirst,
    LastTime;

    fun getTitle(res: Resources): String = res.getStringArray(R.array.ceo_mailbox_optionals)[ordinal]

    companion object {
        /**
         * A title not found in the array falls back to UnreadMessageFirst.
         */
        fun getEnumByTitle(res: Resources, title: String): CeoAnonymousSort =
            res.getStringArray(R.array.ceo_mailbox_optionals).forEachIndexed { index, s ->
                if (s == title) return values()[index]
            }.run { UnreadMessageFirst }
    }
}
