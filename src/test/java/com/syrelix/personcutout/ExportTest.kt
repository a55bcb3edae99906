/*
 * Drives the whole export through the UI under Robolectric. Each test uses a fake 2560×4 clip of
 * three solid frames at 3 fps with an audio track, registered with the shadow extractor and
 * retriever. A shadow encoder passes its NV12 input straight to its output. The tests then check
 * what reaches the media store (published state, folder and exact bytes), that no cache copy is
 * left, the button states, cancelling mid-export, sharing, and a failed gallery copy.
 */
package com.syrelix.personcutout

import android.content.ContentUris
import android.content.Intent
import android.graphics.Color
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ExportTest {

    private val app = RuntimeEnvironment.getApplication()
    private val video = Uri.parse("content://test/clip.mp4")
    /**
     * The primary external video collection, where saved exports are listed and counted.
     */
    private val gallery = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    private val audio = "AUDIO-SAMPLES".toByteArray()
    // Three frames of 2560×4 at 3 fps: black, white, black.
    private val frames = listOf(Color.BLACK, Color.WHITE, Color.BLACK)

    /** Runs inside the encoder for each frame; the encoded bytes are the NV12 input itself. */
    private var encode: () -> Unit = {}

    @Before
    fun registerMedia() {
        val source = DataSource.toDataSource(app, video)
        val format = MediaFormat.createVideoFormat("video/avc", 2560, 4).apply {
            setInteger(MediaFormat.KEY_FRAME_RATE, 3)
            setLong(MediaFormat.KEY_DURATION, 1_000_000L)
        }
        // The exporter never reads this track's sample bytes, since it takes frames from the
        // retriever. Only the format matters here: 1 s at 3 fps gives 3 frames.
        ShadowMediaExtractor.addTrack(source, format, ByteArray(16))
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), audio)
        // Frame times i * 1_000_000 / 3 match the exporter's own timestamps, so each
        // OPTION_CLOSEST lookup finds its frame.
        frames.forEachIndexed { i, c -> ShadowMediaMetadataRetriever.addFrame(app, video, i * 1_000_000L / 3, solid(2560, 4, c)) }
        // The 16384-byte buffers hold a 1280×2 NV12 frame of 3840 bytes. Because the codec copies
        // input to output, the saved video bytes are the NV12 frames themselves.
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(16384, 16384) { input, output ->
            encode()
            output.put(input)
        })
    }

    /** Picks the video, a black background and the 720p preset (1280 on the long edge), and exports. */
    private fun startExport(keepAudio: Boolean): MainActivity {
        val activity = launchReady()
        activity.pickVideo(video)
        // expectedVideo assumes each composite comes out as its source frame's solid colour at
        // 1280×2 under this black background.
        for (id in intArrayOf(R.id.chipBgSolid, R.id.chipColorBlack, R.id.chipQ720)) activity.click(id)
        activity.findViewById<SwitchMaterial>(R.id.switchAudio).isChecked = keepAudio
        activity.click(R.id.btnExport)
        return activity
    }

    private fun export(keepAudio: Boolean): MainActivity = startExport(keepAudio).also { a ->
        waitUntil("the export") { a.status() == "已保存到相册 · Movies/personcutout" || a.status().startsWith("导出失败") }
        assertEquals("已保存到相册 · Movies/personcutout", a.status())
    }

    /**
     * Maps every row in the gallery collection to its content URI. Tests use this to count saved
     * entries.
     */
    private fun galleryEntries(): List<Uri> = app.contentResolver.query(gallery, arrayOf(MediaStore.Video.Media._ID), null, null, null)!!
        .use { c -> List(c.count) { c.moveToPosition(it); ContentUris.withAppendedId(gallery, c.getLong(0)) } }

    /**
     * 2560×4 capped at a 1280 long edge is 1280×2, and each frame is 1280 × 2 × 3/2 = 3840 bytes.
     * The three frames are concatenated in order.
     */
    private fun expectedVideo(): ByteArray = frames.map { c ->
        ByteArray(ColorConvert.nv12Size(1280, 2)).also { ColorConvert.bitmapToNv12(solid(1280, 2, c), it) }
    }.reduce(ByteArray::plus)

    /**
     * No file starting with "export_" may remain in the cache directory once the export has ended.
     */
    private fun assertNoCacheCopy() = assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("export_") })

    private fun assertSaved(uri: Uri, bytes: ByteArray) {
        app.contentResolver.query(uri, arrayOf(MediaStore.Video.Media.IS_PENDING, MediaStore.Video.Media.RELATIVE_PATH), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // IS_PENDING 0 means the entry has been published.
            assertEquals(0, it.getInt(0))
            // The relative path is compared without its trailing slash.
            assertEquals("Movies/personcutout", it.getString(1).trimEnd('/'))
        }
        assertArrayEquals(bytes, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun exportMattesEveryFrameAndSavesItWithTheSoundToTheGallery() {
        val activity = export(keepAudio = true)
        val saved = galleryEntries().single()
        // The video bytes are followed by the raw audio sample bytes, because the audio is copied
        // unchanged after all video frames.
        assertSaved(saved, expectedVideo() + audio)
        assertNoCacheCopy()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnShare).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnCancel).visibility)
    }

    @Test
    fun exportWithoutSoundLeavesTheAudioTrackOut() {
        export(keepAudio = false)
        assertSaved(galleryEntries().single(), expectedVideo())
    }

    @Test
    fun cancelStopsTheExportAtTheNextFrameAndSavesNothing() {
        val reached = CountDownLatch(1)
        val cancelled = CountDownLatch(1)
        var encoded = 0
        // The hook blocks inside the first encode until the test has clicked cancel. The exporter
        // therefore sees the flag before the second frame, and encoded must end at 1.
        encode = { encoded++; reached.countDown(); cancelled.await(30, TimeUnit.SECONDS) }
        val activity = startExport(keepAudio = true)
        assertTrue(reached.await(30, TimeUnit.SECONDS))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnCancel).visibility)

        activity.click(R.id.btnCancel)
        // The cancelling status appears on the click itself, while the export thread is still
        // blocked in the encoder.
        assertEquals("正在取消…", activity.status())
        cancelled.countDown()
        waitUntil("the cancel") { activity.status() == "已取消导出" }
        assertEquals(1, encoded)
        assertEquals(emptyList<Uri>(), galleryEntries())
        assertNoCacheCopy()
    }

    @Test
    fun shareSendsTheSavedVideoThroughAChooser() {
        val activity = export(keepAudio = true)
        activity.click(R.id.btnShare)

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("video/mp4", send.type)
        // The shared stream must be the gallery entry itself, and the read-permission flag lets
        // the receiver open it.
        assertEquals(galleryEntries().single(), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun aFailedCopyToTheGalleryRemovesTheEntry() {
        val missing = File(app.cacheDir, "missing.mp4")
        // A missing source file makes saveVideo throw FileNotFoundException, and no gallery entry
        // may remain afterwards.
        val failure = runCatching { ExportGallery.saveVideo(app, missing, "missing.mp4") }.exceptionOrNull()
        assertTrue(failure is java.io.FileNotFoundException)
        assertEquals(emptyList<Uri>(), galleryEntries())
    }
}
