/*
 * Holds the yt-dlp format selector and the merge argument. yt-dlp tries the slash-separated
 * alternatives from left to right, so it falls back only when an earlier choice is unavailable.
 */
package com.bridelio.videosaver

/**
 * What we ask yt-dlp for.
 *
 * Prefers H.264 (avc1) mp4 video with m4a audio, then any mp4 video with m4a audio, then a single
 * mp4 file, and finally the best available format.
 */
object FormatPolicy {

    const val SELECTION =
        "bestvideo[ext=mp4][vcodec^=avc1]+bestaudio[ext=m4a]/" +
            "bestvideo[ext=mp4]+bestaudio[ext=m4a]/" +
            "best[ext=mp4][vcodec^=avc1]/" +
            "best[ext=mp4]/" +
            "best"

    /** Merged downloads are written as mp4. */
    val EXTRA_ARGS = listOf("--merge-output-format", "mp4")
}
