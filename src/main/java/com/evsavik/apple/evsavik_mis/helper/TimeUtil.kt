package com.evsavik.apple.evsavik_mis.helper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtil {
    /** Today's date in the given pattern, e.g. "yyyyMMdd". */
    fun getTodayString(pattern: String): String = SimpleDateFormat(pattern, Locale.ENGLISH).format(Date())
}
