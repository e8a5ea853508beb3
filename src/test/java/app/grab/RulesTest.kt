/*
 * Checks Engine's pure helpers with no activity running: the yt-dlp arguments built for a Job, the
 * SRT to text conversion, and the reason taken from yt-dlp's output.
 */
package app.grab

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** The rules the jobs rest on: yt-dlp's arguments, transcripts and error reasons. */
class RulesTest {

    /**
     * Only mode, quality, range and playlist vary; the link and the output folder stay fixed.
     */
    private fun args(mode: String, quality: String = "", start: String = "", end: String = "", playlist: Boolean = false) =
        Engine.args("https://a.b/c", Job("id", "https://a.b/c", mode, quality, playlist, start, end), File("out"))

    /**
     * Returns the value that follows an option in the argument list.
     */
    private fun List<String>.after(option: String) = this[indexOf(option) + 1]

    @Test
    fun argsPickFormatQualityAndRange() {
        assertEquals("mp3", args("audio").after("--audio-format"))
        assertEquals("m4a", args("audio", "m4a").after("--audio-format"))
        assertEquals("vcodec:h264,res:720,acodec:aac", args("video", "720").after("-S"))
        assertEquals("vcodec:h264,res,acodec:aac", args("video", "best").after("-S"))
        // With only a start the range is open-ended up to inf, and with only an end it starts at
        // 0.
        assertEquals("*1:05-inf", args("audio", start = "1:05").after("--download-sections"))
        assertEquals("*0-30", args("video", end = "30").after("--download-sections"))
        // Transcripts ignore trim times.
        assertFalse("--download-sections" in args("transcript", start = "5"))
        assertTrue("--yes-playlist" in args("thumbnail", playlist = true))
        // The link comes after --, so it can't be read as an option.
        assertEquals(listOf("--", "https://a.b/c"), args("audio").takeLast(2))
    }

    @Test
    fun srtToTextKeepsOnlyTheSpokenLinesOnce() {
        // Cue numbers, timings, tags and a line left blank by empty tags all go, and the repeated
        // Hi you is kept only once.
        val srt = "1\n00:00:00,000 --> 00:00:01,000\n<i>Hi</i> you\n\n2\n00:00:01,000 --> 00:00:02,000\nHi you\n<b></b>\n42\nBye\n"
        assertEquals("Hi you\nBye\n", Engine.srtToText(srt))
        assertEquals("\n", Engine.srtToText(""))
    }

    @Test
    fun reasonTakesTheLastErrorWithoutItsPrefix() {
        // The last ERROR line wins, with everything up to the reason removed.
        assertEquals("Video unavailable", Engine.reason("[info] x\nERROR: [youtube] a: Gone\nERROR: [youtube] abc-1: Video unavailable\nbye"))
        assertEquals("last line", Engine.reason("first\nlast line\n"))
        // Blank output falls back to the generic message.
        assertEquals("Download failed.", Engine.reason(" \n"))
    }
}
