/*
 * Job lifecycle states, each carrying its string form in value.
 */
package com.evsavik.apple.evsavik_mis.extension

enum class JobStatus(val value : String) {
    UNRUN("UnRun"),
    RUNNING("Running"),
    FINISH("Finish"),
    INTERRUPT("Interrupt"),
    REJECT("Reject")
}
