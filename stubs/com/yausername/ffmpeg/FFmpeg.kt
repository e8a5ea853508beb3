/* Stand-in for youtubedl-android's FFmpeg: here Debian's ffmpeg is on the PATH, and init checks that it runs. */
package com.yausername.ffmpeg

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDL

object FFmpeg {
    @JvmStatic
    fun getInstance() = this

    fun init(context: Context) {
        YoutubeDL.output("ffmpeg", "-version")
    }
}
