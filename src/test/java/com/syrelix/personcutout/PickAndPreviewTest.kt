/*
 * Robolectric UI tests for picking a video and a background picture and for rendering the still
 * preview. Frames are registered with the shadow retriever at time 0. The helpers drive the
 * pickers and the process button, then read the status line and the bitmap in the preview view.
 * The tests cover the smart preset chosen from the resolution, empty or unreadable picks, which
 * options each background chip shows, and the colours of the matted preview.
 */
package com.syrelix.personcutout

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class PickAndPreviewTest {

    private val video = Uri.parse("content://test/clip.mp4")

    /**
     * The frame at time 0 is the one the app shows as the first frame.
     */
    private fun MainActivity.pickVideo(frame: Bitmap) {
        ShadowMediaMetadataRetriever.addFrame(this, video, 0, frame)
        pickVideo(video)
    }

    private fun MainActivity.pickPicture(bytes: ByteArray) {
        val file = File.createTempFile("picture", ".png", RuntimeEnvironment.getApplication().cacheDir)
        file.writeBytes(bytes)
        val before = status()
        pick(R.id.btnPickBg, "image/*", Uri.fromFile(file))
        // Waits only until the status differs from its value before the pick, so every pick in a
        // test must change the status.
        waitUntil("the picture") { status() != before }
    }

    private fun MainActivity.preview(): Bitmap {
        click(R.id.btnProcess)
        // Also stops on a failure status, so a failed matte ends the wait and the test then checks
        // whatever is shown.
        waitUntil("the preview") { status().startsWith("预览完成") || status().startsWith("抠像失败") }
        return (findViewById<ImageView>(R.id.preview).drawable as BitmapDrawable).bitmap
    }

    private fun MainActivity.visibility(id: Int) = findViewById<View>(id).visibility

    private fun assertColor(expected: Int, actual: Int) {
        // The composite truncates to 8 bits, so a channel may come out one lower.
        for (shift in intArrayOf(16, 8, 0)) {
            val e = (expected shr shift) and 0xFF
            val a = (actual shr shift) and 0xFF
            assertTrue("expected ${Integer.toHexString(expected)}, got ${Integer.toHexString(actual)}", abs(e - a) <= 1)
        }
    }

    @Test
    fun pickingAVideoShowsItsFirstFrameAndTheSmartChoice() {
        val activity = launchReady()
        val frame = solid(1920, 1080, Color.DKGRAY)
        activity.pickVideo(frame)

        // The long edge 1920 falls in the 1281..1920 range, so the smart choice is 1080p.
        assertEquals("已选视频 · 1920×1080 · 智能→1080p", activity.status())
        val shown = (activity.findViewById<ImageView>(R.id.preview).drawable as BitmapDrawable).bitmap
        assertEquals(1920, shown.width)
        assertEquals(Color.DKGRAY, shown.getPixel(5, 5))
        assertEquals(View.GONE, activity.visibility(R.id.previewHint))
        assertTrue(activity.findViewById<MaterialButton>(R.id.btnProcess).isEnabled)
        assertTrue(activity.findViewById<MaterialButton>(R.id.btnExport).isEnabled)
    }

    @Test
    fun aPickerLeftEmptyOrAnUnreadableVideoIsReported() {
        val activity = launchReady()
        activity.pick(R.id.btnPick, "video/*", null)
        assertEquals("未选择视频", activity.status())

        // No frame is registered for this URI, so reading it fails and processing stays disabled.
        activity.pick(R.id.btnPick, "video/*", Uri.parse("content://test/broken.mp4"))
        waitUntil("the failed read") { activity.status() == "无法读取该视频" }
        assertFalse(activity.findViewById<MaterialButton>(R.id.btnProcess).isEnabled)
    }

    @Test
    fun theBackgroundChipsShowTheirOwnOptions() {
        val activity = launchApp()
        activity.click(R.id.chipBgSolid)
        assertEquals(View.VISIBLE, activity.visibility(R.id.colorGroup))
        assertEquals(View.GONE, activity.visibility(R.id.btnPickBg))
        activity.click(R.id.chipBgImage)
        assertEquals(View.GONE, activity.visibility(R.id.colorGroup))
        assertEquals(View.VISIBLE, activity.visibility(R.id.btnPickBg))
        activity.click(R.id.chipBgGreen)
        assertEquals(View.GONE, activity.visibility(R.id.colorGroup))
        assertEquals(View.GONE, activity.visibility(R.id.btnPickBg))
    }

    @Test
    fun thePreviewMattesTheFirstFrameOverTheChosenColour() {
        val activity = launchReady()
        // White is kept as the person, black is replaced by the background.
        val frame = solid(8, 8, Color.BLACK).apply { for (y in 0 until 8) for (x in 0 until 4) setPixel(x, y, Color.WHITE) }
        activity.pickVideo(frame)
        activity.click(R.id.chipBgSolid)
        activity.click(R.id.chipColorBlue)

        val out = activity.preview()
        // A long edge of 8 is at most 1280, so the smart choice resolves to 720p.
        assertEquals("预览完成 · 720p · 8×8", activity.status())
        assertColor(Color.WHITE, out.getPixel(1, 1))
        assertColor(BackgroundMode.BLUE.color, out.getPixel(6, 1))
    }

    @Test
    fun theChosenQualityIsTheOneThePreviewUses() {
        val activity = launchReady()
        activity.pickVideo(solid(2560, 4, Color.BLACK))
        // The long edge 2560 is above 1920, so the smart choice is 2K.
        assertEquals("已选视频 · 2560×4 · 智能→2K", activity.status())

        activity.click(R.id.chipQ720)
        val out = activity.preview()
        // The still preview is capped at 1280 on the long edge.
        assertEquals("预览完成 · 720p · 1280×2", activity.status())
        assertEquals(1280, out.width)
        // No background chip was clicked, so the launch default, green screen, replaces the black
        // frame.
        assertColor(BackgroundMode.GREEN_SCREEN.color, out.getPixel(0, 0))
    }

    @Test
    fun aPictureBackgroundIsPickedAndAFailedPickKeepsTheOldOne() {
        val activity = launchReady()
        activity.pickVideo(solid(4, 4, Color.BLACK))
        activity.click(R.id.chipBgImage)
        activity.click(R.id.btnProcess)
        assertEquals("请先选择背景图", ShadowToast.getTextOfLatestToast())
        // Without a picture, processing never starts.
        assertFalse(activity.status().startsWith("正在抠像"))

        val png = java.io.ByteArrayOutputStream().also { solid(6, 2, Color.RED).compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.pickPicture(png.toByteArray())
        assertEquals("已选背景图 · 6×2", activity.status())
        // Bytes that are not an image fail to decode. The error is reported, but the earlier red
        // 6×2 picture stays in use, as the preview then shows.
        activity.pickPicture("not a picture".toByteArray())
        assertEquals("无法读取背景图", activity.status())

        assertColor(Color.RED, activity.preview().getPixel(2, 2))
    }
}
