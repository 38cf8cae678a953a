/*
 * Names each file kind by the pair of type strings it stands for.
 */
package com.evsavik.apple.evsavik_mis.api

enum class FileType(val type1: String, val type2: String) {
    Project("Proj", "Proj"),
    ProjectItem("Proj", "ReqItem"),
    ProjectProgress("Proj", "Response"),
    JobItem("Job", "ReqItem"),
    JobProgress("Job", "Response")
}
