@file:JvmName("DepthPageTransFormerKt")

package com.evsavik.apple.evsavik_mis.animation

/**
 * Smallest scale a page reaches; private to this file, so it does not clash with the constant of
 * the same name in ZoomOutPageTransformer.
 */
private const val MIN_SCALE = 0.75f
