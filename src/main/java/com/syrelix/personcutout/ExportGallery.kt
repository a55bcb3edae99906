/*
 * Copies a finished mp4 file into the shared video collection: it inserts a MediaStore row with a
 * name and MIME type, streams the file bytes into the returned Uri, and on Android 10+ then clears
 * the pending flag so the video becomes visible.
 */
package com.syrelix.personcutout

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * 把导出的 mp4 通过 MediaStore 写入系统相册
 * - Android 10+ 写入 Movies 子目录，写完前标记 IS_PENDING
 * - 写入失败时删除已插入的条目
 */
object ExportGallery {
    /** 同步写入；返回相册里的 Uri */
    fun saveVideo(context: Context, file: File, displayName: String): Uri {
        val cv = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Video.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/personcutout")
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
        }
        val resolver = context.contentResolver
        // The collection Uri follows the API level, matching the RELATIVE_PATH and IS_PENDING keys
        // that are only set on Q and later.
        val target = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val uri = resolver.insert(target, cv) ?: throw IllegalStateException("无法写入相册")
        try {
            resolver.openOutputStream(uri)?.use { out ->
                file.inputStream().use { it.copyTo(out) }
            } ?: throw IllegalStateException("无法打开输出流")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The same ContentValues is reused, so it is cleared first and the update changes
                // only the pending flag.
                cv.clear(); cv.put(MediaStore.Video.Media.IS_PENDING, 0)
                resolver.update(uri, cv, null, null)
            }
        } catch (t: Throwable) {
            resolver.delete(uri, null, null); throw t
        }
        return uri
    }
}
