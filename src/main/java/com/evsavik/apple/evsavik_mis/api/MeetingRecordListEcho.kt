/*
 * Callback type whose reply is parsed into an array of MeetingRecord.
 */
package com.evsavik.apple.evsavik_mis.api

import com.evsavik.apple.evsavik_mis.model.data.evsavik.MeetingRecord

abstract class MeetingRecordListEcho
    : HttpApiEcho<Array<MeetingRecord>>(Array<MeetingRecord>::class.java)
