/*
 * Runs a recurrent matting model frame by frame and composites the result over a chosen
 * background. Each frame is unpacked into planar RGB floats in 0..1 and packed as FP16. It is fed
 * to the session with four recurrent state tensors and a float32 downsample ratio. The foreground
 * and alpha outputs are read back as floats and blended over a solid color or a center-cropped
 * image, giving an opaque ARGB bitmap. The state outputs replace r1–r4 and their shapes after
 * every run, so consecutive calls carry context from earlier frames; resetState returns to the
 * 1x1x1x1 zero state.
 */
package com.syrelix.personcutout

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Half
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import kotlin.math.min

/**
 * Video matting with the ONNX Runtime. The model exchanges its
 * tensors (input frame and recurrent states) as **FP16**.
 */
class RvmEngine(context: Context) : AutoCloseable {

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession

    /**
     * Recurrent state buffers start as a single half-precision zero and are replaced by copies of
     * the model's state outputs after each run.
     */
    private var r1: ShortBuffer = HalfUtils.zerosHalf(1)
    private var r2: ShortBuffer = HalfUtils.zerosHalf(1)
    private var r3: ShortBuffer = HalfUtils.zerosHalf(1)
    private var r4: ShortBuffer = HalfUtils.zerosHalf(1)

    /**
     * Each shape is passed with its buffer to createTensor, so it must describe the buffer's
     * element count; 1x1x1x1 matches the initial one-element buffers.
     */
    private var r1Shape = longArrayOf(1, 1, 1, 1)
    private var r2Shape = longArrayOf(1, 1, 1, 1)
    private var r3Shape = longArrayOf(1, 1, 1, 1)
    private var r4Shape = longArrayOf(1, 1, 1, 1)

    init {
        val bytes = context.assets.open("models/rvm_mobilenetv3_fp16.onnx").use { it.readBytes() }
        val opts = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(4)
            // NNAPI is optional; any failure to add it is swallowed and the session is created
            // without it, still with four intra-op threads.
            try { addNnapi() } catch (_: Throwable) {}
        }
        // The session keeps its own copy of the options, so the native options are freed here.
        session = opts.use { env.createSession(bytes, it) }
    }

    /**
     * Dropping the stored states keeps frames from an earlier sequence from influencing the next
     * processFrame call.
     */
    fun resetState() {
        r1 = HalfUtils.zerosHalf(1); r2 = HalfUtils.zerosHalf(1)
        r3 = HalfUtils.zerosHalf(1); r4 = HalfUtils.zerosHalf(1)
        r1Shape = longArrayOf(1, 1, 1, 1); r2Shape = longArrayOf(1, 1, 1, 1)
        r3Shape = longArrayOf(1, 1, 1, 1); r4Shape = longArrayOf(1, 1, 1, 1)
    }

    fun inputNames(): Set<String> = session.inputNames

    val ready: Boolean get() = true

    /** Processes one frame and returns the composite bitmap. */
    fun processFrame(frame: Bitmap, background: BackgroundMode, downsample: Float = 0.25f): Bitmap {
        val w = frame.width
        val h = frame.height
        val src = bitmapToNchwFloat(frame)
        val srcHalf = HalfUtils.floatsToHalfBuffer(src)
        // The downsample ratio is the only float32 input; it goes in a one-element direct buffer
        // in native byte order.
        val ds = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        ds.put(downsample); ds.rewind()

        val tensors = mutableListOf<OnnxTensor>()
        try {
            // The 1x3xHxW shape matches the three planes, each of w*h values, that
            // bitmapToNchwFloat lays out.
            val srcT = OnnxTensor.createTensor(env, srcHalf, longArrayOf(1, 3, h.toLong(), w.toLong()), OnnxJavaType.FLOAT16)
            tensors += srcT
            // Rewinding makes createTensor read each state buffer from its start, whatever
            // position an earlier read left it at.
            r1.rewind(); r2.rewind(); r3.rewind(); r4.rewind()
            val r1i = OnnxTensor.createTensor(env, r1, r1Shape, OnnxJavaType.FLOAT16).also { tensors += it }
            val r2i = OnnxTensor.createTensor(env, r2, r2Shape, OnnxJavaType.FLOAT16).also { tensors += it }
            val r3i = OnnxTensor.createTensor(env, r3, r3Shape, OnnxJavaType.FLOAT16).also { tensors += it }
            val r4i = OnnxTensor.createTensor(env, r4, r4Shape, OnnxJavaType.FLOAT16).also { tensors += it }
            val dsT = OnnxTensor.createTensor(env, ds, longArrayOf(1)).also { tensors += it }

            val inputs = mapOf(
                "src" to srcT,
                "r1i" to r1i, "r2i" to r2i, "r3i" to r3i, "r4i" to r4i,
                "downsample_ratio" to dsT,
            )
            // Inputs are matched by name; the outputs fgr, pha and r1o–r4o are looked up below,
            // and get() throws if a name is absent.
            val out = session.run(inputs)
            try {
                val fgr = out["fgr"].get() as OnnxTensor
                val pha = out["pha"].get() as OnnxTensor
                val ro1 = out["r1o"].get() as OnnxTensor
                val ro2 = out["r2o"].get() as OnnxTensor
                val ro3 = out["r3o"].get() as OnnxTensor
                val ro4 = out["r4o"].get() as OnnxTensor

                val fgrFloats = tensorToFloats(fgr)
                val phaFloats = tensorToFloats(pha)
                // States are copied into fresh buffers here because out.close() below frees the
                // output tensors; the stored shape becomes the next frame's input shape.
                captureRecurrent(ro1) { b, s -> r1 = b; r1Shape = s }
                captureRecurrent(ro2) { b, s -> r2 = b; r2Shape = s }
                captureRecurrent(ro3) { b, s -> r3 = b; r3Shape = s }
                captureRecurrent(ro4) { b, s -> r4 = b; r4Shape = s }

                // composite works only on arrays already copied out, so it is unaffected when the
                // outputs and then the inputs are closed in the finally blocks.
                return composite(fgrFloats, phaFloats, w, h, background)
            } finally {
                out.close()
            }
        } finally {
            // Every tensor created before a failure is in the list, so inputs are closed even when
            // run or output reading throws.
            tensors.forEach { it.close() }
        }
    }

    private fun captureRecurrent(t: OnnxTensor, assign: (ShortBuffer, LongArray) -> Unit) {
        val info = t.info as TensorInfo
        val shape = info.shape
        // The element count is the product of the dimensions, e.g. [1,16,135,240] gives 518400. A
        // zero or negative product is raised to 1 so the buffer is never empty.
        val n = shape.fold(1L) { acc, d -> acc * d }.toInt().coerceAtLeast(1)
        // Copy at most n halves into a fresh buffer.
        val buf = HalfUtils.zerosHalf(n)
        // The source holds fewer than n halves, the tail stays zero; extra values are dropped.
        // When no source matches, the state becomes all zeros.
        when (val v = t.value) {
            is ShortBuffer -> { v.rewind(); val k = min(n, v.remaining()); repeat(k) { buf.put(v.get()) }; buf.rewind() }
            is Array<*> -> { buf.put(flattenToHalf(v, n)); buf.rewind() }
            else -> t.shortBuffer?.let { sb ->
                sb.rewind(); val k = min(n, sb.remaining()); repeat(k) { buf.put(sb.get()) }; buf.rewind()
            }
        }
        assign(buf, shape)
    }

    /**
     * Walks nested arrays depth-first in row-major order, writing at most n halves. Floats are
     * converted with Half.toHalf, unknown element types are skipped, and unfilled slots stay zero.
     */
    private fun flattenToHalf(any: Any?, n: Int): ShortArray {
        val out = ShortArray(n)
        var idx = 0
        fun walk(o: Any?) {
            when (o) {
                is Short -> if (idx < n) out[idx++] = o
                is Float -> if (idx < n) out[idx++] = Half.toHalf(o)
                is Array<*> -> o.forEach { walk(it) }
                is FloatArray -> o.forEach { if (idx < n) out[idx++] = Half.toHalf(it) }
                is ShortArray -> o.forEach { if (idx < n) out[idx++] = it }
                else -> { /* ignoramos */ }
            }
        }
        walk(any)
        return out
    }

    private fun tensorToFloats(t: OnnxTensor): FloatArray {
        val info = t.info as TensorInfo
        val shape = info.shape
        val n = shape.fold(1L) { acc, d -> acc * d }.toInt()
        val out = FloatArray(n)
        // 1) ShortBuffer crudo -> FloatArray.
        runCatching {
            // The return inside the lambda exits tensorToFloats itself; a null accessor or a
            // thrown exception falls through to the next strategy.
            t.shortBuffer?.let { HalfUtils.halfBufferToFloats(it, out); return out }
        }
        // 2) FloatBuffer directo.
        runCatching {
            // When the buffer has fewer than n floats, the remaining entries of out stay zero.
            t.floatBuffer?.let { fb -> fb.rewind(); fb.get(out, 0, min(n, fb.remaining())); return out }
        }
        // 3) Fallback tolerante: t.value puede venir como array multidimensional.
        val v = t.value
        var k = 0
        fun walk(o: Any?) {
            when (o) {
                is Float -> if (k < n) out[k++] = o
                is Short -> if (k < n) out[k++] = Half.toFloat(o)
                is Array<*> -> o.forEach { walk(it) }
                is FloatArray -> o.forEach { if (k < n) out[k++] = it }
                is ShortArray -> o.forEach { if (k < n) out[k++] = Half.toFloat(it) }
                else -> { /* tipos inesperados: se ignoran */ }
            }
        }
        walk(v)
        return out
    }

    /**
     * Alpha is ignored. For example, pixel 0xFF804020 gives 128/255≈0.502 at out[i], 64/255≈0.251
     * at out[hw+i] and 32/255≈0.125 at out[2*hw+i].
     */
    private fun bitmapToNchwFloat(bmp: Bitmap): FloatArray {
        val w = bmp.width
        val h = bmp.height
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        val hw = w * h
        val out = FloatArray(3 * hw)
        for (i in 0 until hw) {
            val p = pixels[i]
            out[i] = ((p shr 16) and 0xFF) / 255f
            out[hw + i] = ((p shr 8) and 0xFF) / 255f
            out[2 * hw + i] = (p and 0xFF) / 255f
        }
        return out
    }

    private fun composite(fgr: FloatArray, pha: FloatArray, w: Int, h: Int, background: BackgroundMode): Bitmap {
        val hw = w * h
        val bg = FloatArray(3 * hw)
        fillBackground(bg, w, h, background)
        val pixels = IntArray(hw)
        for (i in 0 until hw) {
            // Indexing by hw assumes fgr and pha come back at the input resolution. Each plane
            // blends as fgr*a + bg*(1-a): with a=0.25, fgr=1.0 and bg=0.2, that gives
            // 0.25+0.15=0.4, stored as 102.
            val a = pha[i].coerceIn(0f, 1f)
            val r = (fgr[i] * a + bg[i] * (1f - a)).coerceIn(0f, 1f)
            val g = (fgr[hw + i] * a + bg[hw + i] * (1f - a)).coerceIn(0f, 1f)
            val b = (fgr[2 * hw + i] * a + bg[2 * hw + i] * (1f - a)).coerceIn(0f, 1f)
            // toInt truncates rather than rounds, so 0.999 becomes 254; the output alpha is always
            // 0xFF.
            val ri = (r * 255).toInt(); val gi = (g * 255).toInt(); val bi = (b * 255).toInt()
            pixels[i] = (0xFF shl 24) or (ri shl 16) or (gi shl 8) or bi
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    private fun fillBackground(out: FloatArray, w: Int, h: Int, mode: BackgroundMode) {
        val hw = w * h
        when (mode) {
            is BackgroundMode.Solid -> {
                val r = Color.red(mode.color) / 255f
                val g = Color.green(mode.color) / 255f
                val b = Color.blue(mode.color) / 255f
                for (i in 0 until hw) { out[i] = r; out[hw + i] = g; out[2 * hw + i] = b }
            }
            is BackgroundMode.Image -> {
                // The result is exactly w by h. It is recycled only when it is a new bitmap, so
                // the caller's background bitmap is left intact.
                val bmp = scaleCenterCrop(mode.bitmap, w, h)
                val pixels = IntArray(hw)
                bmp.getPixels(pixels, 0, w, 0, 0, w, h)
                if (bmp !== mode.bitmap) bmp.recycle()
                for (i in 0 until hw) {
                    val p = pixels[i]
                    out[i] = ((p shr 16) and 0xFF) / 255f
                    out[hw + i] = ((p shr 8) and 0xFF) / 255f
                    out[2 * hw + i] = (p and 0xFF) / 255f
                }
            }
        }
    }

    private fun scaleCenterCrop(src: Bitmap, tw: Int, th: Int): Bitmap {
        if (src.width == tw && src.height == th) return src
        // The larger ratio makes the scaled image cover the target in both directions. For
        // example, 1920x1080 into 720x720 gives scale max(0.375, 0.667) → 1280x720, so x=280, y=0
        // and a 720x720 crop.
        val scale = maxOf(tw.toFloat() / src.width, th.toFloat() / src.height)
        val nw = (src.width * scale).toInt()
        val nh = (src.height * scale).toInt()
        val scaled = Bitmap.createScaledBitmap(src, nw, nh, true)
        val x = ((nw - tw) / 2).coerceAtLeast(0)
        val y = ((nh - th) / 2).coerceAtLeast(0)
        // The clamps keep the crop inside the scaled bitmap. Float truncation can leave nw or nh a
        // pixel short, and the rescale below makes up for it.
        val cropped = Bitmap.createBitmap(scaled, x, y, tw.coerceAtMost(nw - x), th.coerceAtMost(nh - y))
        // The intermediate is recycled only if it is neither the caller's bitmap nor the same
        // object returned as the crop.
        if (scaled !== src && scaled !== cropped) scaled.recycle()
        if (cropped.width == tw && cropped.height == th) return cropped
        val result = Bitmap.createScaledBitmap(cropped, tw, th, true)
        if (result !== cropped) cropped.recycle()
        return result
    }

    /**
     * Only the session is released; the environment obtained from getEnvironment is left open.
     */
    override fun close() {
        session.close()
    }
}
