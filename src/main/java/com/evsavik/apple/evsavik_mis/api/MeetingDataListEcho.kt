/*
 * Callback type whose reply is parsed into an array of MeetingData.
 */
package com.evsavik.apple.evsavik_mis.api

import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingData

abstract class MeetingDataListEcho
    : HttpApiEcho<Array<MeetingData>>(Array<MeetingData>::class.java)
