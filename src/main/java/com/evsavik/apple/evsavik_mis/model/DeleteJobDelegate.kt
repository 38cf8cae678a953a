/*
 * Declares a single callback that receives a list position and a JobList.
 */
package com.evsavik.apple.evsavik_mis.model

import com.evsavik.apple.evsavik_mis.model.data.evsavik.JobList

interface DeleteJobDelegate {
    fun removeHistoryJob(position: Int, jobList: JobList)
}
