/*
 * Stand-in for youtubedl-android's FFmpeg, whose Android binaries can't run here: there is nothing
 * to unpack, and yt-dlp merges separate video and audio with the machine's ffmpeg where one is
 * installed.
 */
package com.yausername.ffmpeg

import android.content.Context

object FFmpeg {
    fun init(context: Context) = Unit
}
