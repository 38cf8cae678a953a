/*
 * Callback type whose reply body is parsed as a single String.
 */
package com.evsavik.apple.evsavik_mis.api

abstract class StringEcho
    : HttpApiEcho<String>(String::class.java)
