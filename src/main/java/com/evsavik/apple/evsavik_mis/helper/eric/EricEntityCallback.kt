/*
 * Callback with empty default success and error handlers, so implementers override only the ones
 * they need.
 */
package com.evsavik.apple.evsavik_mis.helper.eric

interface EricEntityCallback<T> {
    fun onSuccess(response: T?) {}
    fun onError(e: Exception?) {}
}
