/*
 * Gives callers a typed callback that parses a Company array.
 */
package com.evsavik.apple.evsavik_mis.api

import com.evsavik.apple.evsavik_mis.model.data.evsavik.Company

abstract class CompanyListEcho : HttpApiEcho<Array<Company>>(Array<Company>::class.java)
