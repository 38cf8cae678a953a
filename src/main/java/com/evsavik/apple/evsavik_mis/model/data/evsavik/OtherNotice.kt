/*
 * Holds a notice's subject, text, creation date and reference IDs as raw strings, each bound to
 * its JSON key.
 */
package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

data class OtherNotice(
    @SerializedName("NotifySubject") val notifySubject:String,
    @SerializedName("NotifyContext") val notifyContext:String,
    @SerializedName("CreatedDate") val createdDate:String,
    @SerializedName("RefID") val refID:String,
    @SerializedName("ND_ID") val nd_ID:String
)
