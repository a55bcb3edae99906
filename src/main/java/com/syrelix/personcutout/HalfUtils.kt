/*
 * Packs floats into direct, native-order buffers of FP16 bit patterns and reads them back, using
 * android.util.Half for each conversion.
 */
package com.syrelix.personcutout

import android.util.Half
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer

/** FP16 工具：FloatArray 与装载 FP16 的 ShortBuffer 互转 */
object HalfUtils {
    fun floatsToHalfBuffer(src: FloatArray): ShortBuffer {
        val bb = ByteBuffer.allocateDirect(src.size * 2).order(ByteOrder.nativeOrder())
        val sb = bb.asShortBuffer()
        for (f in src) sb.put(Half.toHalf(f))
        // Rewinding puts the position back at 0, so a reader starts at the first element.
        sb.rewind()
        return sb
    }

    fun halfBufferToFloats(buf: ShortBuffer, out: FloatArray) {
        buf.rewind()
        // Copies the shorter of the two lengths, starting from position 0; any extra output
        // entries are left untouched.
        val n = minOf(out.size, buf.remaining())
        var i = 0
        while (i < n) { out[i] = Half.toFloat(buf.get()); i++ }
    }

    fun zerosHalf(count: Int): ShortBuffer {
        val bb = ByteBuffer.allocateDirect(count * 2).order(ByteOrder.nativeOrder())
        val sb = bb.asShortBuffer()
        repeat(count) { sb.put(0) }
        sb.rewind()
        return sb
    }
}
