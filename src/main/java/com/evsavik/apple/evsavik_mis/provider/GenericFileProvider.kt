/*
 * Declares a FileProvider subclass with no overrides, so all of its behavior comes from
 * FileProvider.
 */
package com.evsavik.apple.evsavik_mis.provider

import androidx.core.content.FileProvider

class GenericFileProvider: FileProvider()
