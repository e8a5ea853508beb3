/*
 * Stand-in for youtubedl-android's YoutubeDL, whose Python and yt-dlp are Android-native binaries
 * that can't run on this JVM. It runs Debian's yt-dlp from the PATH instead, with only the members
 * Engine calls.
 */
package com.yausername.youtubedl_android

import android.content.Context
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

class YoutubeDL private constructor() {

    enum class UpdateChannel { STABLE }
    enum class UpdateStatus { DONE, ALREADY_UP_TO_DATE }

    class CanceledException : Exception()

    // Running processes by job id; destroyProcessById takes a process out of here.
    private val processes = ConcurrentHashMap<String, Process>()

    fun init(context: Context) {
        output("yt-dlp", "--version")
    }

    fun versionName(context: Context): String? = output("yt-dlp", "--version").trim()

    // Debian's package manager owns yt-dlp here, so there is no release to fetch.
    fun updateYoutubeDL(context: Context, channel: UpdateChannel) = UpdateStatus.ALREADY_UP_TO_DATE

    /** Runs yt-dlp, handing each line it prints to [callback] with the percentage it carries. */
    fun execute(request: YoutubeDLRequest, processId: String, callback: (Float, Long, String) -> Unit) {
        val process = ProcessBuilder(listOf("yt-dlp") + request.commands).start()
        processes[processId] = process
        val err = StringBuilder()
        // destroyProcessById closes the streams, which ends both reads.
        val errors = Thread {
            try { err.append(process.errorStream.bufferedReader().readText()) } catch (_: IOException) {}
        }.apply { start() }
        try {
            process.inputStream.bufferedReader().forEachLine { line ->
                val percent = PROGRESS.find(line)?.groupValues?.get(1)?.toFloat() ?: 0f
                callback(percent, 0L, line)
            }
        } catch (_: IOException) {}
        val code = process.waitFor()
        errors.join()
        if (processes.remove(processId) == null) throw CanceledException()
        if (code != 0) throw IllegalStateException(err.toString().ifBlank { "yt-dlp exited with $code" })
    }

    fun destroyProcessById(id: String): Boolean {
        val process = processes.remove(id) ?: return false
        process.descendants().forEach { it.destroy() }
        process.destroy()
        return true
    }

    companion object {
        private val PROGRESS = Regex("""^\[download]\s+(\d+(?:\.\d+)?)%""")
        private val instance = YoutubeDL()

        @JvmStatic
        fun getInstance() = instance

        /** Runs a program to its end and returns what it printed; fails when it doesn't run. */
        internal fun output(vararg command: String): String {
            val process = try {
                ProcessBuilder(*command).redirectErrorStream(true).start()
            } catch (e: IOException) {
                throw IllegalStateException("${command[0]} isn't installed (${e.message})")
            }
            val out = process.inputStream.bufferedReader().readText()
            if (process.waitFor() != 0) throw IllegalStateException("${command[0]} failed: $out")
            return out
        }
    }
}
