/*
 * Turns an error into a message for the user by finding the first registered keyword contained in
 * the error's text. It starts with two built-in entries, one for connection failures and one for
 * gson parse failures.
 */
package com.evsavik.apple.evsavik_mis.api

class HttpFailureHandler {

    /**
     * Defaults come first in the list, so an entry from add never overrides a default keyword that
     * also matches.
     */
    private val failures = mutableListOf(
        FailureItem(500, "Failed to connect","網路連線異常"),
        FailureItem(600, "gson","gson物件解析失敗")
    )

    /**
     * Returns the same handler so several add calls can be chained.
     */
    fun add(code: Int, keyword: String, showMessage: String) : HttpFailureHandler {
        failures.add(FailureItem(code, keyword, showMessage))
        return this
    }

    fun parse(error: Any): String {
        // Matching looks only at keyword within error.toString(); e.g. text containing Failed to
        // connect yields 網路連線異常, and with no match the raw text is returned.
        for(failure in failures) if(error.toString().contains(failure.keyword)) return failure.showMessage
        return error.toString()
    }

    /**
     * Same search, but with no match the caller's defaultMessage is returned instead of the error
     * text.
     */
    fun parse(error: Any, defaultMessage: String): String {
        for(failure in failures) if(error.toString().contains(failure.keyword)) return failure.showMessage
        return defaultMessage
    }
}
