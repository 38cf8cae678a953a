/*
 * String keys for a dialog id and a message id, visible only within this file.
 */
package com.evsavik.apple.evsavik_mis.senses.chat

private const val DIALOG_ID = "dialog_id"

private const val MESSAGE_ID = "message_id"
