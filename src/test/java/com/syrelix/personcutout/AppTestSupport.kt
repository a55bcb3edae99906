package com.syrelix.personcutout

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity from the launcher intent that the manifest declares. */
fun launchApp(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
}

/** Lets the app's background work finish and its results reach the main thread. */
fun waitUntil(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun MainActivity.status(): String = findViewById<TextView>(R.id.status).text.toString()

fun launchReady(): MainActivity = launchApp().also { a -> waitUntil("the model") { a.status() == "就绪 · 本地处理 · 无登录" } }

/** Clicks [button], checks the picker it opens and answers it with [uri] (null: nothing picked). */
fun MainActivity.pick(button: Int, mime: String, uri: Uri?) {
    click(button)
    val started = shadowOf(this).nextStartedActivityForResult
    assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
    assertEquals(mime, started.intent.type)
    val result = if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
    shadowOf(this).receiveResult(started.intent, result, uri?.let { Intent().setData(it) })
}

fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

/** Picks [uri] as the video and waits for its first frame. */
fun MainActivity.pickVideo(uri: Uri) {
    pick(R.id.btnPick, "video/*", uri)
    waitUntil("the first frame") { status().startsWith("已选视频") }
}

fun solid(w: Int, h: Int, color: Int): Bitmap =
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
