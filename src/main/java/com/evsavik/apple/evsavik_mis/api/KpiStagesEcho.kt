/*
 * Callback type whose reply is parsed into an array of MyKpiStage.
 */
package com.evsavik.apple.evsavik_mis.api

import com.evsavik.apple.evsavik_mis.model.data.evsavik.MyKpiStage

abstract class KpiStagesEcho
    : HttpApiEcho<Array<MyKpiStage>>(Array<MyKpiStage>::class.java)
