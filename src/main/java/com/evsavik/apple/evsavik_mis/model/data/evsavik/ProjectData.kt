package com.evsavik.apple.evsavik_mis.model.data.evsavik

import com.google.gson.annotations.SerializedName

/**
 * 專案資料
 */
data class ProjectData(
    @SerializedName("FileURL") val fileURL: String,
    @SerializedName("AttFileName_Ori") var attFileName_Ori: String,
    @SerializedName("AttFileName") val attFileName: String,
    @SerializedName("Proj_NO") val proj_NO: String,
    @SerializedName("Proj_Name") val proj_Name: String,
    @SerializedName("SecretLevel") val secretLevel: String,
    @SerializedName("Proj_Status") val proj_Status: String,
    val PM_Account: String,
    val PM_Company: String,
    val PM_Name: String,
    @SerializedName("Interrupt_Reason") val interrupt_Reason: String,
    @SerializedName("CreatedDate") val createdDate: String,
    @SerializedName("ChatRoom_ID") val chatRoom_ID: String,
    @SerializedName("JobCount") val jobCount: String,
    @SerializedName("FinishJobCount") val finishJobCount: String,
    val WaitJobCount: String
) {
    /**
     * 是否可確認
     */
    fun isConfirmable() = (proj_Status == "Temp")
}
