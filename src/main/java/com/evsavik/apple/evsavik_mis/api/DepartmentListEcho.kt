/*
 * Gives callers a typed callback that parses a Department array.
 */
package com.evsavik.apple.evsavik_mis.api

import com.evsavik.apple.evsavik_mis.model.data.evsavik.Department

abstract class DepartmentListEcho : HttpApiEcho<Array<Department>>(Array<Department>::class.java)
