/*
 * Robolectric unit tests for rules below the UI. They cover the preset chosen from a frame's long
 * edge, how a picture background is scaled to cover the frame and centre-cropped, BT.601 NV12
 * conversion with its even-size requirement, and half-float buffer conversion copying only the
 * shorter length.
 */
package com.syrelix.personcutout

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.ByteBuffer
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun recommendPicksThePresetByTheLongEdge() {
        // Boundaries by long edge, whatever the argument order: up to 1280 gives 720p, up to 1920
        // gives 1080p, and anything above gives 2K.
        assertEquals(QualityPreset.P720, QualityPreset.recommend(720, 1280))
        assertEquals(QualityPreset.P1080, QualityPreset.recommend(1281, 720))
        assertEquals(QualityPreset.P1080, QualityPreset.recommend(1080, 1920))
        assertEquals(QualityPreset.P2K, QualityPreset.recommend(1921, 1080))
    }

    @Test
    fun aPictureBackgroundIsCroppedAndScaledToTheFrame() {
        // 24×4 in thirds red, green, blue: covering 4×2 scales it to 12×2 and keeps the green middle.
        val picture = Bitmap.createBitmap(24, 4, Bitmap.Config.ARGB_8888)
        for (x in 0 until 24) for (y in 0 until 4) picture.setPixel(x, y, intArrayOf(Color.RED, Color.GREEN, Color.BLUE)[x / 8])
        val frame = solid(4, 2, Color.BLACK).apply { setPixel(0, 0, Color.WHITE); setPixel(1, 0, Color.rgb(128, 128, 128)) }

        // use closes the engine even when an assert fails.
        RvmEngine(RuntimeEnvironment.getApplication()).use { engine ->
            val out = engine.processFrame(frame, BackgroundMode.Image(picture))
            assertEquals(4, out.width)
            assertEquals(2, out.height)
            assertEquals(Color.WHITE, out.getPixel(0, 0))
            // Cover scale is max(4/24, 2/4) = 0.5, giving 12×2. The centred four columns 4..7 come
            // from source columns 8..15, which are green.
            assertEquals(Color.GREEN, out.getPixel(3, 1))
            // Half alpha: half of the grey foreground plus half of the green background.
            val mixed = out.getPixel(1, 0)
            // Red is 128/2 + 0 = 64, green is 128/2 + 255/2 ≈ 191, and blue is 64.
            assertTrue(abs(Color.red(mixed) - 64) <= 1 && abs(Color.green(mixed) - 191) <= 1 && abs(Color.blue(mixed) - 64) <= 1)
        }
    }

    @Test
    fun nv12FollowsBt601AndNeedsEvenSides() {
        val red = ByteBuffer.allocate(ColorConvert.nv12Size(2, 2))
        ColorConvert.fillNv12Buffer(solid(2, 2, Color.RED), red)
        // A 2×2 image has four Y bytes and then one interleaved U,V pair. BT.601 limited range
        // gives red Y 82, U 90, V 240, and white Y 235 with neutral chroma 128.
        assertArrayEquals(byteArrayOf(82, 82, 82, 82, 90, 240.toByte()), red.array())
        val white = ByteArray(6).also { ColorConvert.bitmapToNv12(solid(2, 2, Color.WHITE), it) }
        assertArrayEquals(byteArrayOf(235.toByte(), 235.toByte(), 235.toByte(), 235.toByte(), 128.toByte(), 128.toByte()), white)

        // An odd width of 3 cannot share 2×2 chroma samples, so it is rejected.
        assertThrows(IllegalArgumentException::class.java) { ColorConvert.bitmapToNv12(solid(3, 2, Color.RED), ByteArray(9)) }
    }

    @Test
    fun halvesRoundTripAndCopyOnlyTheShorterLength() {
        val halves = HalfUtils.floatsToHalfBuffer(floatArrayOf(0f, 0.5f, 1f, -2f))
        val longer = FloatArray(6) { 9f }
        // Only the four decoded halves are written, and the trailing 9s are left untouched.
        HalfUtils.halfBufferToFloats(halves, longer)
        assertArrayEquals(floatArrayOf(0f, 0.5f, 1f, -2f, 9f, 9f), longer, 0f)

        val shorter = FloatArray(2)
        HalfUtils.halfBufferToFloats(halves, shorter)
        assertArrayEquals(floatArrayOf(0f, 0.5f), shorter, 0f)
    }
}
