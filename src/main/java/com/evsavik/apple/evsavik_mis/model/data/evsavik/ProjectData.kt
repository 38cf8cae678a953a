package com.evsavik.apple.evsavik_mis.model.data.evsavik

/**
 * 專案資料
 */
data class ProjectData(
    val FileURL: String,
    var AttFileName_Ori: String,
    val AttFileName: String,
    val Proj_NO: String,
    val Proj_Name: String,
    val SecretLevel: String,
    val Proj_Status: String,
    val PM_Account: String,
    val PM_Company: String,
    val PM_Name: String,
    val Interrupt_Reason: String,
    val CreatedDate: String,
    val ChatRoom_ID: String,
    val JobCount: String,
    val FinishJobCount: String,
    val WaitJobCount: String
) {
    /**
     * 是否可確認
     */
    fun isConfirmable() = (Proj_Status == "Temp")
}
