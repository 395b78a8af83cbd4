/*
 * Checks link handling on the main screen and in UrlHelper. Typing, pasting and launching with a
 * link on the clipboard each fill the field and set the badge label that UrlHelper.detect gives.
 * The last two tests call normalize and detect directly on tables of inputs and expected results.
 */
package com.bridelio.videosaver

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The link check and badge, paste and prefill, and UrlHelper's rules. */
@RunWith(RobolectricTestRunner::class)
class LinksTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun setClipboard(text: String?) {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // null clears the clip, so a paste then finds nothing to paste.
        if (text == null) clipboard.clearPrimaryClip() else clipboard.setPrimaryClip(ClipData.newPlainText("", text))
    }

    @Test
    fun typedLinkShowsThePlatformBadge() {
        val binding = bindingOf(launchScreen().get())
        assertEquals(View.GONE, binding.platformBadge.visibility)
        // m.youtube.com is a subdomain of youtube.com, so it still reads YouTube.
        binding.inputUrl.setText("https://m.youtube.com/watch?v=abc")
        assertEquals(View.VISIBLE, binding.platformBadge.visibility)
        assertEquals("YouTube", binding.platformBadge.text.toString())
        binding.inputUrl.setText("just some words")
        // Text with no link leaves the badge as it was instead of clearing it.
        assertEquals("YouTube", binding.platformBadge.text.toString())
    }

    @Test
    fun pasteFillsTheFieldOrToastsWhenEmpty() {
        val binding = bindingOf(launchScreen().get())
        binding.layoutUrl.error = "old error"
        setClipboard("watch this https://vimeo.com/42 !")
        binding.btnPaste.performClick()
        // The field keeps the whole pasted text, not just the link, while the badge reads the link
        // inside it.
        assertEquals("watch this https://vimeo.com/42 !", binding.inputUrl.text.toString())
        assertNull(binding.layoutUrl.error)
        assertEquals("Vimeo", binding.platformBadge.text.toString())

        setClipboard(null)
        binding.btnPaste.performClick()
        assertEquals(app.getString(R.string.clipboard_empty), lastToast())
    }

    @Test
    fun openingPrefillsOnlyALinkFromTheClipboard() {
        setClipboard("no link here")
        // A clip with no link leaves the field empty at launch; the next launch shows only a link
        // clip is taken.
        assertEquals("", bindingOf(launchScreen().get()).inputUrl.text.toString())
        setClipboard("https://www.tiktok.com/@a/video/1")
        val binding = bindingOf(launchScreen().get())
        assertEquals("https://www.tiktok.com/@a/video/1", binding.inputUrl.text.toString())
        assertEquals("TikTok", binding.platformBadge.text.toString())
    }

    @Test
    fun normalizeKeepsOnlyALink() {
        assertEquals(
            listOf(null, null, null, null, "https://example.org/v/1", "http://a.b/c"),
            listOf("  ", "plain words", "htp:/x", "https://", "look at this https://example.org/v/1 !", " http://a.b/c\n")
                .map(UrlHelper::normalize),
        )
    }

    @Test
    fun detectNamesThePlatformByHost() {
        // notyoutube.com gives Link because a host matches only exactly or after a dot.
        assertEquals(
            listOf("YouTube", "YouTube", "X", "Instagram", "Facebook", "Link", "Link"),
            listOf(
                "https://youtu.be/x", "https://www.youtube.com/watch?v=1", "https://mobile.twitter.com/a/status/1",
                "https://instagram.com/reel/1", "https://m.facebook.com/watch/?v=1", "https://example.org/v.mp4",
                "https://notyoutube.com/x",
            ).map { UrlHelper.detect(it).label },
        )
    }
}
