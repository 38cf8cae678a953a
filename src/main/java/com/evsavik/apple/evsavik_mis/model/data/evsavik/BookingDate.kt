package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * MeetingDate is kept as a String, so no date format is checked here.
 */
data class BookingDate(
    val MeetingDate: String
)
