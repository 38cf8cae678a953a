package com.evsavik.apple.evsavik_mis.helper.eric

/**
 * Dialog type code for one-to-one chats; these values are compared against EricDialog.type.
 */
const val ERIC_PRIVATE_CHAT_TYPE = 3
const val ERIC_GROUP_CHAT_TYPE = 2
