/* Stand-in for youtubedl-android's YoutubeDLRequest: the links and options of one yt-dlp run. */
package com.yausername.youtubedl_android

class YoutubeDLRequest(private val urls: List<String>) {
    private val options = mutableListOf<String>()

    fun addCommands(commands: List<String>) = apply { options += commands }

    /** yt-dlp's arguments: the options, then the links. */
    val commands get() = options + urls
}
