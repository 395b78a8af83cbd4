/*
 * Reads the version of a yt-dlp zip app and tells whether an extracted engine is older than the
 * bundled one. yt-dlp versions are dates such as 2024.09.27, at times with a fourth part.
 */
package com.bridelio.videosaver

import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream

object YtDlpVersion {

    private val VERSION = Regex("""__version__\s*=\s*['"]([^'"]+)['"]""")
    private val ZIP_START = byteArrayOf(0x50, 0x4b, 0x03, 0x04)

    fun fromZip(file: File): String? =
        runCatching { file.inputStream().use { fromZip(it) } }.getOrNull()

    /** `__version__` of yt_dlp/version.py, the line before the zip skipped; null when unreadable. */
    fun fromZip(stream: InputStream): String? = runCatching {
        val bytes = stream.readBytes()
        val start = (0..bytes.size - ZIP_START.size).firstOrNull { i ->
            ZIP_START.indices.all { bytes[i + it] == ZIP_START[it] }
        } ?: return null
        ZipInputStream(bytes.inputStream(start, bytes.size - start)).use { zip ->
            generateSequence { zip.nextEntry }.firstOrNull { it.name == "yt_dlp/version.py" }
                ?: return null
            VERSION.find(zip.readBytes().decodeToString())?.groupValues?.get(1)
        }
    }.getOrNull()

    /** True when the extracted engine can't be read or is older than a readable bundled one. */
    fun needsRefresh(current: String?, bundled: String?): Boolean {
        if (bundled == null) return false
        if (current == null) return true
        val a = current.split('.').map { it.toIntOrNull() ?: 0 }
        val b = bundled.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (diff != 0) return diff < 0
        }
        return false
    }
}
