/*
 * Reduces yt-dlp console output to one user-facing line, and maps known phrases to fixed advice.
 * The checks run in order, so a line that mentions both "Private" and "login" gets the
 * private-media message. For example, "WARNING: x" followed by "ERROR: Video unavailable" picks
 * the second line and returns the removal message.
 */
package com.bridelio.videosaver

/**
 * Turns yt-dlp console output into something a person can act on.
 *
 * Blank and `[debug]` lines are skipped and the first line that is not a warning is used.
 */
object ErrorText {

    fun describe(detail: String): String {
        val lines = detail.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .filterNot { it.startsWith("[debug]") }
            .toList()

        val line = lines.firstOrNull { !it.startsWith("WARNING") }
            ?: lines.firstOrNull()
            ?: return "Download failed"

        return when {
            line.contains("Private", ignoreCase = true) ->
                "This media is private, sign in material such as cookies would be needed."
            line.contains("Video unavailable", ignoreCase = true) ->
                "Video unavailable, it may have been removed."
            line.contains("login", ignoreCase = true) || line.contains("cookies", ignoreCase = true) ->
                "This link needs an account. Try a public link."
            line.contains("Unsupported URL", ignoreCase = true) ->
                "This link is not supported."
            line.contains("HTTP Error 403", ignoreCase = true) ->
                "The site refused the request (403). Try again later or update the engine."
            // 157 characters plus "..." makes exactly 160, so an unmatched line is never longer
            // than the 160-character limit.
            line.length > 160 -> line.take(157) + "..."
            else -> line
        }
    }
}
