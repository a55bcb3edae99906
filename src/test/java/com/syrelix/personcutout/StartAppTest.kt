/*
 * Launches the app from the manifest's launcher intent, waits for the model to load from assets,
 * then checks the default state. That state is green screen, white colour, smart quality and audio
 * on; the colour choices, picture, cancel and share controls are hidden; and only the pick button
 * is enabled.
 */
package com.syrelix.personcutout

import android.view.View
import android.widget.ProgressBar
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAppTest {

    @Test
    fun launcherStartsTheAppWhichLoadsTheModelFromAssets() {
        val activity = launchApp()
        fun <T : View> view(id: Int): T = activity.findViewById(id)

        // Waits for any change away from the loading status, so a failed load also ends the wait.
        // The assert then demands the ready status.
        waitUntil("the model") { activity.status() != "正在加载模型…" }
        println("status: ${activity.status()}")
        assertEquals("就绪 · 本地处理 · 无登录", activity.status())
        assertEquals(View.GONE, view<ProgressBar>(R.id.progress).visibility)

        assertTrue(view<Chip>(R.id.chipBgGreen).isChecked)
        assertTrue(view<Chip>(R.id.chipColorWhite).isChecked)
        assertTrue(view<Chip>(R.id.chipQSmart).isChecked)
        assertTrue(view<SwitchMaterial>(R.id.switchAudio).isChecked)
        assertEquals(View.GONE, view<ChipGroup>(R.id.colorGroup).visibility)
        for (id in listOf(R.id.btnPickBg, R.id.btnCancel, R.id.btnShare)) {
            assertEquals(View.GONE, view<MaterialButton>(id).visibility)
        }
        // Nothing to process before a video is picked.
        assertFalse(view<MaterialButton>(R.id.btnProcess).isEnabled)
        assertFalse(view<MaterialButton>(R.id.btnExport).isEnabled)
        assertTrue(view<MaterialButton>(R.id.btnPick).isEnabled)
    }
}
