package com.evsavik.apple.evsavik_mis.extension

import android.util.Patterns
import java.net.URLDecoder

/** DataType values of Job/GetManagerList, as in the schedule's ItemType. */
enum class DataTypes(val value: String) {
    PROJ("Proj"),
    JOB("Job")
}

/** Original file name to server file name, filled when a saved item's attachments are shown. */
val filenameIndex: MutableMap<String, String> = mutableMapOf()

fun String.isValidEmail(): Boolean = isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()
/** At least 8 characters. */
fun String.validPassword(): Boolean = length >= 8
fun String.isNumeric(): Boolean = isNotEmpty() && all { it.isDigit() }

fun String.decodeToUTF8(): String = try { URLDecoder.decode(this, "UTF-8") } catch (e: IllegalArgumentException) { this }
@JvmName("decodeToUTF8Of") fun decodeToUTF8(text: String) = text.decodeToUTF8()

private fun String?.cut(max: Int) = orEmpty().let { if (it.length > max) it.take(max) + "..." else it }
/** File names longer than 20 characters end in "...". */
fun String.truncateString(): String = cut(20)
@JvmName("truncateStringOf") fun truncateString(text: String) = text.truncateString()
fun truncateStringForGroupDialog(name: String?): String = name.cut(10)
