package com.evsavik.apple.evsavik_mis.senses.chat

const val EXTRA_ERIC_DIALOG_ID = "eric_dialog_id"
const val EXTRA_IS_NEW_DIALOG = "isNewDialog"
/**
 * Marker string matched elsewhere to tag bulletin messages; must stay identical wherever it is
 * compared.
 */
const val BULLETIN_TOKEN = "#@#upupdowndownleftleftrightrightabab"
const val CEO_DIALOG = "CEO dialog"
/**
 * Message kind codes: 0 regular, 1 system.
 */
const val ERIC_MESSAGE_REGULAR = 0
const val ERIC_MESSAGE_SYSTEM = 1
