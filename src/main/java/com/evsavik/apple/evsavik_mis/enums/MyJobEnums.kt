/*
 * Job sections, each paired with the string resource id of its title.
 */
package com.evsavik.apple.evsavik_mis.enums

import com.evsavik.apple.evsavik_mis.R

enum class MyJobEnums(val titleId: Int) {
    Progress(R.string.progress_of_task),
    Management(R.string.my_management),
    Kpi(R.string.my_kpi)
}
