/*
 * Supplies yt-dlp arguments that trim saved file names to at most 150 characters.
 */
package com.bridelio.videosaver

/**
 * Keeps saved file names under filesystem limits by asking yt-dlp to trim them to
 * [MAX_FILENAME_LENGTH] characters.
 */
object FileNamePolicy {

    const val MAX_FILENAME_LENGTH = 150

    val ARGS = listOf("--trim-filenames", MAX_FILENAME_LENGTH.toString())
}
