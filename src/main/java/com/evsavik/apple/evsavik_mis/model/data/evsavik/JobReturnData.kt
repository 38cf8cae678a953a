package com.evsavik.apple.evsavik_mis.model.data.evsavik

import java.io.Serializable

/**
 * All fields default to an empty string, so it can be built with no arguments; Serializable lets
 * instances pass through Java serialization.
 */
data class JobReturnData(
     val FileURL : String ="",
     val AttFileName_Ori : String ="",
     val AttFileName : String ="",
     val JR_ID : String ="",
     val RefID : String ="",
     val Return_Subject : String ="",
     val Return_Context : String ="",
     val Return_Progress : String ="",
     val CreatedDate : String ="",
     val CreatedBy : String ="",
     val ModifiedDate : String ="",
     val ModifiedBy : String ="",
     val UID : String ="",
     val JobOwner : String =""
): Serializable
