/*
 * A marker type with no members; implementers share only this common type.
 */
package com.evsavik.apple.evsavik_mis.model.data.eric

interface TransferChatContent
