// Stand-in for ImagePicker's ImageProvider enum (com.github.dhaval2404.imagepicker.constant); the
// picker is in ImagePicker.kt.
package com.github.dhaval2404.imagepicker.constant

enum class ImageProvider { CAMERA }
