/*
 * Callback type whose reply is parsed into an array of JobData.
 */
package com.evsavik.apple.evsavik_mis.api

import com.evsavik.apple.evsavik_mis.model.data.evsavik.JobData

abstract class JobListEcho
    : HttpApiEcho<Array<JobData>>(Array<JobData>::class.java)
