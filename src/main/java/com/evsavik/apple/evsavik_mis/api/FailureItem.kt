/*
 * Holds a failure's numeric code, a keyword and a message to show.
 */
package com.evsavik.apple.evsavik_mis.api

data class FailureItem(
    val code: Int,
    val keyword: String,
    val showMessage: String
)
