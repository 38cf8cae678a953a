/*
 * Three ordering keys, each mapped to the string held in value.
 */
package com.evsavik.apple.evsavik_mis.extension

enum class OrderDate(val value : String) {
    UPDATE("Update"),
    DATES("DateS"),
    DATEE("DateE")
}
