/*
 * Describes what fills the area behind the cutout: either one packed ARGB color or a bitmap, with
 * five preset solid colors kept in the companion.
 */
package com.syrelix.personcutout

import android.graphics.Bitmap
import android.graphics.Color

sealed class BackgroundMode {
    data class Solid(val color: Int) : BackgroundMode()
    data class Image(val bitmap: Bitmap) : BackgroundMode()

    companion object {
        val GREEN_SCREEN = Solid(Color.rgb(0, 177, 64))
        val WHITE = Solid(Color.WHITE)
        val BLACK = Solid(Color.BLACK)
        val BLUE = Solid(Color.rgb(26, 115, 232))
        val GRAY = Solid(Color.rgb(154, 160, 166))
    }
}
