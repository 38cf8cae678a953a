/*
 * Possible start states of a job: early, on time, late, not started.
 */
package com.evsavik.apple.evsavik_mis.enums

enum class JobStartStatus {
    Early, OnTime, Late, NotStarted
}
