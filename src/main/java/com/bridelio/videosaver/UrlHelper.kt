/*
 * Finds the http or https link in typed or shared text and names the platform that its host
 * belongs to, for the badge and the download queue.
 */
package com.bridelio.videosaver

import android.net.Uri

object UrlHelper {

    /** Each platform with the word its badge shows and the hosts it answers to. */
    enum class Platform(val label: String, vararg val hosts: String) {
        YOUTUBE("YouTube", "youtube.com", "youtu.be"),
        INSTAGRAM("Instagram", "instagram.com"),
        TIKTOK("TikTok", "tiktok.com"),
        FACEBOOK("Facebook", "facebook.com", "fb.watch"),
        X("X", "x.com", "twitter.com"),
        VIMEO("Vimeo", "vimeo.com"),
        OTHER("Link"),
    }

    private val LINK = Regex("""https?://\S+""", RegexOption.IGNORE_CASE)

    /** The first link in the text, or null when it holds none with a host. */
    fun normalize(raw: String): String? {
        val link = LINK.find(raw)?.value ?: return null
        return link.takeIf { !Uri.parse(it).host.isNullOrBlank() }
    }

    /** The platform whose host, or a subdomain of it, the link names; OTHER for any other host. */
    fun detect(url: String): Platform {
        val host = Uri.parse(url).host?.lowercase() ?: return Platform.OTHER
        return Platform.values().firstOrNull { platform ->
            platform.hosts.any { host == it || host.endsWith(".$it") }
        } ?: Platform.OTHER
    }
}
