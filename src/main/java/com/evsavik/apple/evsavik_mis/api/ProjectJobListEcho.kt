/*
 * Callback type whose reply is parsed into an array of ProjectJobData.
 */
package com.evsavik.apple.evsavik_mis.api

import com.evsavik.apple.evsavik_mis.model.data.evsavik.ProjectJobData

abstract class ProjectJobListEcho
    : HttpApiEcho<Array<ProjectJobData>>(Array<ProjectJobData>::class.java)
