/*
 * Pairs a notify item with an IsActive flag kept as text, not Boolean.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

data class NotifySetting(val NotifyItem:String, val IsActive:String)
