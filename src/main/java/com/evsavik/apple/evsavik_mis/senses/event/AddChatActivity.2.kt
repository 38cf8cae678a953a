/*
 * Holds intent extra key strings; only the users key is visible outside this file.
 */
package com.evsavik.apple.evsavik_mis.senses.event

private const val EXTRA_ERIC_DIALOG = "eric_dialog"
const val EXTRA_ERIC_USERS = "eric_users"
