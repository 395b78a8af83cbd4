package com.bridelio.videosaver

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun screenOpensWithEveryViewAndEmptyState() {
        val activity = launchScreen().get()
        val binding = bindingOf(activity)
        assertEquals(activity.getString(R.string.hint_paste_link), binding.layoutUrl.hint)
        assertEquals(View.VISIBLE, binding.emptyState.visibility)
        waitUntil("engine ready") { EngineManager.state == EngineManager.State.READY }
        assertEquals(activity.getString(R.string.engine_ready, "2024.09.27"), binding.engineStatus.text.toString())
    }
}
