/*
 * Drives a single screen that picks a video, previews one cut-out frame and exports the whole
 * video to the gallery. A segmentation engine loads on an IO coroutine in onCreate while the user
 * may already be picking a video. Whichever of the two finishes second enables the process and
 * export buttons. The engine, videoUri and bgImage fields gate every action. The exportCancel flag
 * and the pendingExport flag carry state between the UI, the permission callback and the export
 * coroutine. Export writes an encoded file to the cache, copies it to the gallery and keeps the
 * resulting Uri for sharing.
 */
package com.syrelix.personcutout

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.switchmaterial.SwitchMaterial

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var status: TextView
    private lateinit var preview: ImageView
    private lateinit var previewHint: TextView
    private lateinit var progress: ProgressBar
    private lateinit var btnProcess: MaterialButton
    private lateinit var btnExport: MaterialButton
    private lateinit var btnCancel: MaterialButton
    private lateinit var btnShare: MaterialButton
    private lateinit var btnPickBg: MaterialButton
    private lateinit var colorGroup: View
    private lateinit var switchAudio: SwitchMaterial

    /**
     * Stays null until the engine constructor succeeds; if loading fails it remains null, so
     * process and export stay disabled for the rest of the activity's life.
     */
    private var engine: RvmEngine? = null
    private var videoUri: Uri? = null
    private var bgImage: Bitmap? = null
    private var exportJob: Job? = null
    /**
     * Holds the gallery Uri returned by the last successful export; shareLastExport reads only
     * this, so it is cleared whenever a new video is picked.
     */
    private var lastExportUri: Uri? = null
    /**
     * Set when runExport must first ask for storage permission; the permission callback consumes
     * it and resumes with startExport.
     */
    private var pendingExport = false

    /**
     * Taken from the first decoded frame; 0 means no readable video yet, which makes the smart
     * quality choice fall back.
     */
    private var videoW = 0
    private var videoH = 0

    /**
     * Written on the UI thread (cancel button, onDestroy) and handed to the exporter running on
     * the IO dispatcher, hence atomic; startExport resets it before each run.
     */
    private val exportCancel = AtomicBoolean(false)

    // Android 9 及以下需要写入外部存储权限才能保存到相册
    private val requestWrite =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
            if (!ok && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Only below Q does a denial stop the export; on newer versions a denied result
                // still reaches the pendingExport branch.
                pendingExport = false
                status.text = "需要存储权限才能保存到相册"
                Toast.makeText(this, "请允许存储权限", Toast.LENGTH_SHORT).show()
            } else if (pendingExport) {
                pendingExport = false
                startExport()
            }
        }

    private val pickVideo =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri == null) {
                status.text = "未选择视频"
                return@registerForActivityResult
            }
            videoUri = uri
            // A new video makes the previous export unrelated, so the share target and button are
            // dropped.
            lastExportUri = null
            btnShare.visibility = View.GONE
            lifecycleScope.launch {
                val thumb = withContext(Dispatchers.IO) { loadThumb(uri) }
                if (thumb != null) {
                    preview.setImageBitmap(thumb)
                    previewHint.visibility = View.GONE
                    // The thumbnail's size is used as the video's size for the status line and for
                    // the smart quality preset.
                    videoW = thumb.width
                    videoH = thumb.height
                    status.text = "已选视频 · ${thumb.width}×${thumb.height}"
                    applySmartIfNeeded()
                    // If the engine is still loading, these stay disabled and the loader in
                    // onCreate enables them once it finishes.
                    btnProcess.isEnabled = engine != null
                    btnExport.isEnabled = engine != null
                } else {
                    status.text = "无法读取该视频"
                }
            }
        }

    private val pickImage =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri == null) return@registerForActivityResult
            lifecycleScope.launch {
                val bmp = withContext(Dispatchers.IO) {
                    // A null stream or undecodable data both yield null here and end in the
                    // failure message below.
                    contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                }
                if (bmp != null) {
                    // The previous background bitmap is recycled only after a replacement decoded
                    // successfully.
                    bgImage?.recycle()
                    bgImage = bmp
                    status.text = "已选背景图 · ${bmp.width}×${bmp.height}"
                } else {
                    status.text = "无法读取背景图"
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        status = findViewById(R.id.status)
        preview = findViewById(R.id.preview)
        previewHint = findViewById(R.id.previewHint)
        progress = findViewById(R.id.progress)
        btnProcess = findViewById(R.id.btnProcess)
        btnExport = findViewById(R.id.btnExport)
        btnCancel = findViewById(R.id.btnCancel)
        btnShare = findViewById(R.id.btnShare)
        btnPickBg = findViewById(R.id.btnPickBg)
        colorGroup = findViewById(R.id.colorGroup)
        switchAudio = findViewById(R.id.switchAudio)

        // The pick button is not kept in a field; it is looked up by id here and again in setBusy.
        findViewById<MaterialButton>(R.id.btnPick).setOnClickListener {
            pickVideo.launch("video/*")
        }
        btnPickBg.setOnClickListener { pickImage.launch("image/*") }
        btnProcess.setOnClickListener { runPreviewFrame() }
        btnExport.setOnClickListener { runExport() }
        btnCancel.setOnClickListener {
            // Only raises the flag; the flag is passed to the exporter in startExport, and the
            // status changes to cancelled when the job ends with CancelledException.
            exportCancel.set(true)
            status.text = "正在取消…"
        }
        btnShare.setOnClickListener { shareLastExport() }

        val chipBgGreen = findViewById<Chip>(R.id.chipBgGreen)
        val chipBgSolid = findViewById<Chip>(R.id.chipBgSolid)
        val chipBgImage = findViewById<Chip>(R.id.chipBgImage)

        // 选中的背景类型决定显示颜色选项还是选图按钮
        chipBgGreen.setOnCheckedChangeListener { _, c ->
            if (c) {
                colorGroup.visibility = View.GONE
                btnPickBg.visibility = View.GONE
            }
        }
        chipBgSolid.setOnCheckedChangeListener { _, c ->
            if (c) {
                colorGroup.visibility = View.VISIBLE
                btnPickBg.visibility = View.GONE
            }
        }
        chipBgImage.setOnCheckedChangeListener { _, c ->
            if (c) {
                colorGroup.visibility = View.GONE
                btnPickBg.visibility = View.VISIBLE
            }
        }

        status.text = "正在加载模型…"
        progress.visibility = View.VISIBLE
        progress.isIndeterminate = true

        lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                // Construction runs on IO and any exception is captured; getOrElse runs back on
                // the main thread, so it can write the failure into status.
                runCatching { RvmEngine(this@MainActivity) }
            }.getOrElse {
                status.text = "模型加载失败：${it.message}"
                null
            }
            progress.visibility = View.GONE
            progress.isIndeterminate = false
            progress.progress = 0
            if (loaded != null) {
                engine = loaded
                status.text = "就绪 · 本地处理 · 无登录"
                // Covers the case where the video was picked before the model finished loading.
                if (videoUri != null) {
                    btnProcess.isEnabled = true
                    btnExport.isEnabled = true
                }
            }
        }
    }

    /** 若质量选【智能】，在状态栏显示按分辨率推荐的档位 */
    private fun applySmartIfNeeded() {
        val chipSmart = findViewById<Chip>(R.id.chipQSmart)
        // Returns silently when Smart is not chosen or no video size is known, leaving the status
        // set by the video picker.
        if (!chipSmart.isChecked || videoW <= 0 || videoH <= 0) return
        val preset = QualityPreset.recommend(videoW, videoH)
        status.text = "已选视频 · ${videoW}×$videoH · 智能→${preset.label}"
    }

    /**
     * Explicit chips win in the order 720, 1080, 2K; otherwise the preset is recommended from the
     * video size, or P1080 when no size is known yet.
     */
    private fun currentQuality(): QualityPreset = when {
        findViewById<Chip>(R.id.chipQ720).isChecked -> QualityPreset.P720
        findViewById<Chip>(R.id.chipQ1080).isChecked -> QualityPreset.P1080
        findViewById<Chip>(R.id.chipQ2k).isChecked -> QualityPreset.P2K
        else -> if (videoW > 0) QualityPreset.recommend(videoW, videoH) else QualityPreset.P1080
    }

    private fun currentBackground(): BackgroundMode = when {
        // An image background without a picked bitmap degrades to green screen; both callers
        // reject that case with a toast beforehand.
        findViewById<Chip>(R.id.chipBgImage).isChecked ->
            bgImage?.let { BackgroundMode.Image(it) } ?: BackgroundMode.GREEN_SCREEN
        findViewById<Chip>(R.id.chipBgSolid).isChecked -> when {
            findViewById<Chip>(R.id.chipColorBlack).isChecked -> BackgroundMode.BLACK
            findViewById<Chip>(R.id.chipColorBlue).isChecked -> BackgroundMode.BLUE
            findViewById<Chip>(R.id.chipColorGray).isChecked -> BackgroundMode.GRAY
            else -> BackgroundMode.WHITE
        }
        else -> BackgroundMode.GREEN_SCREEN
    }

    /**
     * While busy, all inputs are disabled; process and export come back only if both a video and
     * the engine exist, and cancel is shown only during an export.
     */
    private fun setBusy(busy: Boolean, exporting: Boolean = false) {
        findViewById<MaterialButton>(R.id.btnPick).isEnabled = !busy
        btnProcess.isEnabled = !busy && videoUri != null && engine != null
        btnExport.isEnabled = !busy && videoUri != null && engine != null
        btnPickBg.isEnabled = !busy
        btnCancel.visibility = if (busy && exporting) View.VISIBLE else View.GONE
        switchAudio.isEnabled = !busy
    }

    private fun runPreviewFrame() {
        val uri = videoUri ?: return
        val eng = engine ?: return
        if (findViewById<Chip>(R.id.chipBgImage).isChecked && bgImage == null) {
            Toast.makeText(this, "请先选择背景图", Toast.LENGTH_SHORT).show()
            return
        }
        setBusy(true)
        progress.visibility = View.VISIBLE
        progress.isIndeterminate = true
        status.text = "正在抠像…"

        val preset = currentQuality()
        val mode = currentBackground()

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val frame = loadThumb(uri) ?: error("读帧失败")
                    // Preview work is capped at 1280 on the long edge whatever the preset's export
                    // edge is; limitLongEdge also makes both sides even.
                    val input = frame.limitLongEdge(preset.exportLongEdge.coerceAtMost(1280))
                    // The engine is reset before the single preview frame, so this call does not
                    // start from state left by an earlier preview or export.
                    eng.resetState()
                    eng.processFrame(input, mode, preset.downsample)
                }
            }
            // The UI is restored before branching, so success and failure both leave the screen
            // idle.
            progress.visibility = View.GONE
            progress.isIndeterminate = false
            setBusy(false)
            result.onSuccess { bmp ->
                preview.setImageBitmap(bmp)
                previewHint.visibility = View.GONE
                status.text = "预览完成 · ${preset.label} · ${bmp.width}×${bmp.height}"
            }.onFailure {
                status.text = "抠像失败：${it.message}"
            }
        }
    }

    private fun runExport() {
        if (videoUri == null || engine == null) return
        if (findViewById<Chip>(R.id.chipBgImage).isChecked && bgImage == null) {
            Toast.makeText(this, "请先选择背景图", Toast.LENGTH_SHORT).show()
            return
        }
        // Ignores repeated taps while an export coroutine is still running.
        if (exportJob != null && exportJob?.isActive == true) return

        // Below Q, saving to the gallery needs WRITE_EXTERNAL_STORAGE; pendingExport lets the
        // permission callback continue the export after a grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val perm = Manifest.permission.WRITE_EXTERNAL_STORAGE
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                pendingExport = true
                requestWrite.launch(perm)
                return
            }
        }
        startExport()
    }

    private fun startExport() {
        val uri = videoUri ?: return
        val eng = engine ?: return
        // Checked again because the permission callback reaches this method without going through
        // runExport.
        if (exportJob?.isActive == true) return

        // Cleared so that a cancel from an earlier export does not abort this one at once.
        exportCancel.set(false)
        setBusy(true, exporting = true)
        progress.visibility = View.VISIBLE
        progress.isIndeterminate = false
        // A range of 1000 gives 0.1% steps for the fractional progress reported below.
        progress.max = 1000
        progress.progress = 0
        status.text = "开始导出…"
        btnShare.visibility = View.GONE

        val preset = currentQuality()
        val mode = currentBackground()
        // All options are read from the views on the main thread before the IO work starts.
        val keepAudio = switchAudio.isChecked

        // One second-resolution stamp names both the cache file and the gallery entry; Locale.US
        // keeps the digits ASCII.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // The encoded file goes to the cache first and is deleted once the copy is saved to the
        // gallery, or once saving fails.
        val out = File(cacheDir, "export_$stamp.mp4")

        exportJob = lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // A fresh exporter is built per export but shares the activity's engine.
                    val exporter = VideoExporter(this@MainActivity, eng)
                    val produced = exporter.export(
                        uri,
                        out,
                        VideoExporter.Options(mode, preset, keepAudio),
                        exportCancel
                    ) { pct, msg ->
                        runOnUiThread {
                            // The callback is marshalled to the UI thread; a fraction such as 0.42
                            // becomes 420 of 1000, and out-of-range values are clamped.
                            progress.progress = (pct * 1000).toInt().coerceIn(0, 1000)
                            status.text = msg
                        }
                    }
                    val name = "studiocut_$stamp.mp4"
                    // The Uri returned by saveVideo becomes the result of runCatching; the finally
                    // block deletes the cache file whether the save succeeds or throws.
                    try {
                        ExportGallery.saveVideo(this@MainActivity, produced, name)
                    } finally {
                        produced.delete()
                    }
                }
            }
            progress.visibility = View.GONE
            setBusy(false, exporting = false)
            result.onSuccess { uri ->
                lastExportUri = uri
                btnShare.visibility = View.VISIBLE
                status.text = "已保存到相册 · Movies/personcutout"
                Toast.makeText(this@MainActivity, "导出完成，已写入相册", Toast.LENGTH_LONG).show()
            }.onFailure { e ->
                when (e) {
                    is VideoExporter.CancelledException -> status.text = "已取消导出"
                    else -> {
                        status.text = "导出失败：${e.message}"
                        Toast.makeText(this@MainActivity, "导出失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun shareLastExport() {
        val uri = lastExportUri ?: return
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "video/mp4"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the chosen receiving app read the gallery Uri without holding its own storage
            // permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, "分享视频"))
    }

    private fun loadThumb(uri: Uri): Bitmap? {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(this, uri)
            // Returns the sync frame closest to time 0; any exception becomes null, which callers
            // treat as an unreadable video.
            mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } catch (e: Throwable) {
            null
        } finally {
            // A failing release is swallowed so it cannot replace the frame being returned.
            runCatching { mmr.release() }
        }
    }

    override fun onDestroy() {
        // The flag and the job are both stopped before the engine they use is closed.
        exportCancel.set(true)
        exportJob?.cancel()
        engine?.close()
        engine = null
        bgImage?.recycle()
        super.onDestroy()
    }
}

/**
 * Never scales up: a bitmap within the limit only has odd sides trimmed by one pixel, while a
 * larger one is scaled down proportionally with both sides forced even and at least 2.
 */
fun Bitmap.limitLongEdge(maxEdge: Int): Bitmap {
    val w = width
    val h = height
    val longEdge = maxOf(w, h)
    if (longEdge <= maxEdge) {
        // Clearing the lowest bit rounds down to even, e.g. 1281 becomes 1280; the crop keeps the
        // top-left region.
        val evenW = width and 1.inv()
        val evenH = height and 1.inv()
        return if (evenW != width || evenH != height) {
            Bitmap.createBitmap(this, 0, 0, evenW.coerceAtLeast(2), evenH.coerceAtLeast(2))
        } else this
    }
    val scale = maxEdge.toFloat() / longEdge.toFloat()
    // Worked example: 1920×1080 with maxEdge 1280 gives scale 0.6667, so 1280×720; 1000×563 with
    // maxEdge 640 gives 640 and 360.
    val nw = ((w * scale).toInt()).coerceAtLeast(2) and 1.inv()
    val nh = ((h * scale).toInt()).coerceAtLeast(2) and 1.inv()
    return Bitmap.createScaledBitmap(this, nw.coerceAtLeast(2), nh.coerceAtLeast(2), true)
}
