/*
 * Converts an ARGB bitmap into NV12 bytes, a full-size Y plane followed by interleaved U,V pairs
 * at quarter resolution, using integer BT.601 studio-range formulas; fillNv12Buffer allocates an
 * array sized by nv12Size, runs the conversion and copies the result into a ByteBuffer.
 */
package com.syrelix.personcutout

import android.graphics.Bitmap
import java.nio.ByteBuffer

object ColorConvert {
    /** 用 BT.601 将 ARGB Bitmap 转为 NV12 */
    fun bitmapToNv12(bmp: Bitmap, out: ByteArray) {
        val w = bmp.width; val h = bmp.height
        // Chroma is taken once per 2x2 block, so an odd width or height would leave a partial
        // block.
        require(w % 2 == 0 && h % 2 == 0) { "even size required" }
        val argb = IntArray(w * h)
        bmp.getPixels(argb, 0, w, 0, 0, w, h)
        // Y plane
        var yi = 0
        for (y in 0 until h) for (x in 0 until w) {
            val c = argb[y * w + x]
            val r = (c shr 16) and 0xff
            val g = (c shr 8) and 0xff
            val b = c and 0xff
            out[yi++] = (((66*r + 129*g + 25*b + 128) shr 8) + 16).coerceIn(0,255).toByte()
        }
        // UV interleaved (NV12 = U,V,U,V)
        val uvBase = w * h
        var ui = 0
        // Each pair samples only the top-left pixel of its block, with no averaging; for example a
        // 4x2 image writes 8 Y bytes and then 2 U,V pairs, 12 bytes in all.
        for (yy in 0 until h step 2) for (xx in 0 until w step 2) {
            val c = argb[yy * w + xx]
            val r = (c shr 16) and 0xff
            val g = (c shr 8) and 0xff
            val b = c and 0xff
            out[uvBase + ui++] = (((-38*r - 74*g + 112*b + 128) shr 8) + 128).coerceIn(0,255).toByte()
            out[uvBase + ui++] = (((112*r - 94*g - 18*b + 128) shr 8) + 128).coerceIn(0,255).toByte()
        }
    }

    fun nv12Size(w: Int, h: Int): Int = w * h * 3 / 2

    fun fillNv12Buffer(bmp: Bitmap, buffer: ByteBuffer) {
        val bytes = ByteArray(nv12Size(bmp.width, bmp.height))
        bitmapToNv12(bmp, bytes)
        buffer.clear()
        buffer.put(bytes)
        buffer.rewind()
    }
}
