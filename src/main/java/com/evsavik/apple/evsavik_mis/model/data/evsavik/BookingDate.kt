/*
 * Holds one meeting date that Gson reads from the JSON key MeetingDate.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

data class BookingDate(
    @SerializedName("MeetingDate") val meetingDate: String
)
