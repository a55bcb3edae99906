/*
 * Mattes a video frame by frame and writes the result as an MPEG-4 file with H.264 video and, if
 * requested, the source audio copied unchanged. MediaExtractor gives the track formats and the
 * audio samples, and MediaMetadataRetriever gives the bitmaps at evenly spaced timestamps. The
 * encoder is created on the first matted frame, so its size follows the engine's output. The muxer
 * starts only when the encoder reports its output format, so the audio track is added first and
 * video samples are written after that. Everything is released in finally, and the output file is
 * deleted unless every step finished.
 */
package com.syrelix.personcutout

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 逐帧抠像并重新编码导出 mp4：H.264（NV12 输入）+ 可选的原声轨
 */
class VideoExporter(private val context: Context, private val engine: RvmEngine) {

    /**
     * The preset's exportLongEdge caps the size of each source frame and its downsample is passed
     * to the engine. keepAudio has an effect only if the source has an audio track.
     */
    data class Options(val mode: BackgroundMode, val preset: QualityPreset, val keepAudio: Boolean)

    /**
     * Thrown from the frame loop when the cancel flag is seen. The finally block still releases
     * the codec, muxer, extractor and retriever and deletes the partial output.
     */
    class CancelledException : Exception("已取消导出")

    /**
     * Blocks until [out] holds the whole video. [cancel] is checked before each frame; once it is set
     * the partial file is deleted and [CancelledException] is thrown. [progress] gets 0..1 per frame.
     */
    fun export(
        uri: Uri,
        out: File,
        options: Options,
        cancel: AtomicBoolean,
        progress: (Float, String) -> Unit
    ): File {
        // A new clip must not inherit the recurrent state of the previous one.
        engine.resetState()
        val extractor = MediaExtractor()
        val mmr = MediaMetadataRetriever()
        var codec: MediaCodec? = null
        var muxer: MediaMuxer? = null
        /**
         * Set only after mux.stop() succeeds. It decides whether finally stops the muxer again and
         * whether the output file is deleted.
         */
        var done = false
        try {
            extractor.setDataSource(context, uri, null)
            mmr.setDataSource(context, uri)
            val tracks = (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
            // The first track whose MIME starts with "video/" is used. A file without one fails at
            // once through error(), which throws IllegalStateException.
            val video = tracks.firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
                ?: error("没有视频轨")
            // This is -1 when no track is audio, and that turns the audio copy off even if
            // keepAudio is set.
            val audioTrack = tracks.indexOfFirst { it.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
            // Falls back to 30 fps when the format has no frame rate.
            val fps = if (video.containsKey(MediaFormat.KEY_FRAME_RATE)) video.getInteger(MediaFormat.KEY_FRAME_RATE) else 30
            // Duration in microseconds times fps, over one million: for example, 1_000_000 µs at 3
            // fps gives 3 frames. A clip shorter than one frame still yields 1.
            val frames = (video.getLong(MediaFormat.KEY_DURATION) * fps / 1_000_000L).toInt().coerceAtLeast(1)

            val mux = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = mux
            // The audio track is added before start(), which happens once the encoder's format is known.
            val audioIndex = if (options.keepAudio && audioTrack >= 0) mux.addTrack(tracks[audioTrack]) else -1
            // Stays -1 until the encoder reports its output format. drain writes no video sample
            // before that.
            var videoIndex = -1
            val info = MediaCodec.BufferInfo()

            // Moves every ready encoded buffer into the muxer. Without endOfStream it returns as
            // soon as nothing is ready, so the frame loop can queue more input. With endOfStream
            // it keeps polling until the buffer flagged end of stream comes out.
            fun drain(enc: MediaCodec, endOfStream: Boolean) {
                while (true) {
                    val idx = enc.dequeueOutputBuffer(info, TIMEOUT_US)
                    if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        if (endOfStream) continue else return
                    }
                    if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The first format change registers the video track and starts the muxer.
                        // No track can be added after start, which is why the audio track was
                        // added earlier.
                        videoIndex = mux.addTrack(enc.outputFormat)
                        mux.start()
                        continue
                    }
                    // Other negative status codes carry no buffer and are skipped.
                    if (idx < 0) continue
                    val buf = enc.getOutputBuffer(idx)!!
                    // Codec config (SPS/PPS) is already carried by the output format.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0 && videoIndex >= 0) {
                        // Narrows the buffer to this sample's bytes before writing.
                        buf.position(info.offset).limit(info.offset + info.size)
                        mux.writeSampleData(videoIndex, buf, info)
                    }
                    enc.releaseOutputBuffer(idx, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }

            for (i in 0 until frames) {
                if (cancel.get()) throw CancelledException()
                // Evenly spaced times: at 3 fps, frames 0, 1 and 2 fall at 0, 333333 and 666666
                // µs. The same value is the encoder's presentation time.
                val timeUs = i * 1_000_000L / fps
                val frame = mmr.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST)
                    ?: error("读帧失败：第 ${i + 1} 帧")
                // limitLongEdge caps the longer side at the preset's exportLongEdge before the
                // frame is matted.
                val input = frame.limitLongEdge(options.preset.exportLongEdge)
                val composite = engine.processFrame(input, options.mode, options.preset.downsample)
                // Created on the first frame only, from the first composite's size, so later
                // composites must keep that width and height to fit the NV12 input. The bit rate
                // is four times the pixel count (1280×720 gives 3,686,400), and there is one
                // I-frame each second.
                val enc = codec ?: MediaCodec.createEncoderByType(MIME_AVC).also {
                    val format = MediaFormat.createVideoFormat(MIME_AVC, composite.width, composite.height).apply {
                        setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                        setInteger(MediaFormat.KEY_BIT_RATE, composite.width * composite.height * 4)
                        setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                    }
                    it.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    it.start()
                    codec = it
                }
                // Blocks with no timeout until an input buffer is free. The composite is converted
                // into it as NV12 and queued with nv12Size bytes.
                val inIdx = enc.dequeueInputBuffer(-1)
                ColorConvert.fillNv12Buffer(composite, enc.getInputBuffer(inIdx)!!)
                enc.queueInputBuffer(inIdx, 0, ColorConvert.nv12Size(composite.width, composite.height), timeUs, 0)
                drain(enc, false)
                progress((i + 1).toFloat() / frames, "正在导出 ${i + 1}/$frames 帧")
            }
            // Runs only if at least one frame created the encoder. It queues an empty
            // end-of-stream buffer stamped one frame past the last (1_000_000 µs for 3 frames at 3
            // fps), then drains until that flag comes out.
            codec?.let { enc ->
                val inIdx = enc.dequeueInputBuffer(-1)
                enc.queueInputBuffer(inIdx, 0, 0, frames * 1_000_000L / fps, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                drain(enc, true)
            }

            // Copies audio sample by sample without re-encoding. It reuses info for each sample's
            // size, time and flags until readSampleData returns a negative size.
            if (audioIndex >= 0) {
                extractor.selectTrack(audioTrack)
                // Each audio sample must fit in this AUDIO_BUFFER.
                val buf = ByteBuffer.allocate(AUDIO_BUFFER)
                while (true) {
                    val size = extractor.readSampleData(buf, 0)
                    if (size < 0) break
                    info.set(0, size, extractor.sampleTime, extractor.sampleFlags)
                    mux.writeSampleData(audioIndex, buf, info)
                    extractor.advance()
                }
            }
            mux.stop()
            done = true
            return out
        } finally {
            // The codec's stop is wrapped because it throws when the codec is not running. The
            // muxer is stopped here only on failure, since success already stopped it, and
            // stopping a muxer that never started throws, hence runCatching.
            codec?.let { runCatching { it.stop() }; it.release() }
            muxer?.let { if (!done) runCatching { it.stop() }; it.release() }
            extractor.release()
            runCatching { mmr.release() }
            // A cancelled or failed export leaves no partial file behind.
            if (!done) out.delete()
        }
    }

    private companion object {
        const val MIME_AVC = "video/avc"
        /**
         * Each dequeueOutputBuffer poll waits up to 10 ms.
         */
        const val TIMEOUT_US = 10_000L
        /**
         * 1 shl 20 is 1,048,576 bytes.
         */
        const val AUDIO_BUFFER = 1 shl 20
    }
}
