/*
 * Runs media download jobs through yt-dlp on a three-thread pool and copies their results into the
 * shared Downloads collection. init starts the downloader and ffmpeg on a background thread and
 * opens a latch when that work ends, and run and update wait on it, so init must be called first.
 * add turns a request body into one Job per link, stores it in jobs and submits it. run resolves
 * TikTok links over HTTP, builds the command with args, feeds progress and title lines into the
 * Job, then hands the output folder to collect, which publishes each file. cancel, busy and clear
 * act only on the status strings that run sets.
 */
package app.grab

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.text.format.DateUtils
import android.webkit.MimeTypeMap

import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

object Engine {

    /**
     * Set once by init. Every other method reads it, so calling any of them before init throws.
     */
    lateinit var app: Context
    /**
     * Opened once by the start-up thread, whether or not start-up succeeded. run and update block
     * on it.
     */
    private val ready = CountDownLatch(1)
    /**
     * Null means start-up worked. It is written before the latch opens, so every job that passes
     * await sees the final value.
     */
    @Volatile private var startError: String? = null

    /**
     * Used as the path when inserting and as an exact match when querying, so files() and uri()
     * only find what publish wrote here.
     */
    private const val FOLDER = "Download/Grab/"
    private const val AGENT =
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/126.0 Safari/537.36"

    // Caption languages requested for transcripts.
    private const val CAPTIONS = "en,en-US,en-GB,en-orig"

    /**
     * Uploader, channel or creator, falling back to Unknown, cut to 60 characters. The title is
     * cut to 90, and the bracketed id keeps videos with the same title apart.
     */
    private const val NAME =
        "%(uploader,channel,creator|Unknown).60s - %(title).90s [%(id)s].%(ext)s"

    // Trim times: seconds or [h:]m:s, with an optional fraction.
    private val TIME = Regex("""^\d{1,3}(:\d{1,2}){0,2}(\.\d+)?$""")
    private val MODES = setOf("audio", "video", "transcript", "thumbnail")

    /**
     * Keyed by the 10-character job id. It is concurrent because pool threads, add, cancel and
     * clear all touch it.
     */
    val jobs = ConcurrentHashMap<String, Job>()

    /**
     * At most three jobs download at once. Later jobs wait in the executor's queue.
     */
    private val pool = Executors.newFixedThreadPool(3)

    fun init(context: Context) {
        // A second call returns here, so start-up runs once per process.
        if (::app.isInitialized) return
        app = context.applicationContext
        Thread {
            try {
                YoutubeDL.getInstance().init(app)
                FFmpeg.getInstance().init(app)
                // yt-dlp is updated at most once a day; a failed update is not
                // recorded, so the next launch simply tries again.
                val prefs = app.getSharedPreferences("grab", Context.MODE_PRIVATE)
                // With no stored time the default 0 makes the gap huge, so the first launch always
                // tries an update.
                if (System.currentTimeMillis() - prefs.getLong("updated", 0) > DateUtils.DAY_IN_MILLIS) {
                    val r = runCatching {
                        YoutubeDL.getInstance().updateYoutubeDL(app, YoutubeDL.UpdateChannel.STABLE)
                    }
                    if (r.isSuccess) prefs.edit().putLong("updated", System.currentTimeMillis()).apply()
                }
            } catch (e: Exception) {
                // Kept so every run can report why the downloader didn't start.
                startError = e.message ?: "unknown error"
            }
            // Outside the try, so the latch also opens after a caught failure. Otherwise run and
            // update would wait forever.
            ready.countDown()
        }.start()
    }

    fun busy() = jobs.values.any { it.status == "queued" || it.status == "running" }

    /**
     * All checks run before any job is created, so a rejected body creates nothing. It returns the
     * new ids in link order.
     */
    fun add(body: JSONObject): List<String> {
        val mode = body.optString("mode", "audio")
        if (mode !in MODES) throw GrabError("Unknown mode.")

        val start = body.optString("start").trim()
        val end = body.optString("end").trim()
        for (t in listOf(start, end))
            // For example "65", "1:05" and "1:02:05.5" pass, an empty field is allowed, and "1m5s"
            // throws.
            if (t.isNotEmpty() && !TIME.matches(t))
                throw GrabError("Trim times look like 1:05 or 65.")

        // A link ends at whitespace, angle brackets or quotes. Repeated links are not merged, so
        // pasting one twice gives two jobs, and only the first 50 are kept.
        val links = Regex("""https?://[^\s<>"']+""")
            .findAll(body.optString("links")).map { it.value }.take(50).toList()
        if (links.isEmpty()) throw GrabError("Paste a link that starts with http.")

        return links.map { url ->
            val job = Job(
                UUID.randomUUID().toString().take(10),
                url, mode,
                body.optString("quality"),
                body.optBoolean("playlist"),
                start, end,
            )
            // Stored before submission so cancel and status readers can find the job at once.
            jobs[job.id] = job
            pool.execute { run(job) }
            job.id
        }.also { DownloadService.start(app) }
    }

    /**
     * Does nothing for unknown or finished jobs. The status is set before the process is
     * destroyed, so run sees "cancelled" and leaves it instead of recording an error.
     */
    fun cancel(id: String) {
        val job = jobs[id] ?: return
        if (job.status !in setOf("queued", "running")) return
        job.status = "cancelled"
        // A queued job never reaches execute(), so destroying it is a no-op and the
        // status is what stops the pool thread before it starts.
        YoutubeDL.getInstance().destroyProcessById(job.id)
    }

    /** Removes only finished jobs. */
    fun clear() =
        jobs.values.removeIf { it.status == "done" || it.status == "error" || it.status == "cancelled" }

    /**
     * Waits for start-up so it never races the init thread's own update. Failures come back as
     * text, not exceptions.
     */
    fun update(): String = try {
        ready.await()
        val status = YoutubeDL.getInstance()
            .updateYoutubeDL(app, YoutubeDL.UpdateChannel.STABLE)
        val v = YoutubeDL.getInstance().versionName(app) ?: ""
        if (status == YoutubeDL.UpdateStatus.ALREADY_UP_TO_DATE) "Already up to date ($v)."
        else "Updated to $v."
    } catch (e: Exception) {
        "Couldn't update: ${e.message}"
    }

    /** Builds the yt-dlp command line for one job, writing into [out]. */
    fun args(link: String, job: Job, out: File, name: String = NAME): List<String> {
        // The before_dl prints emit the TITLE and THUMB lines that run's callback reads. -o puts
        // every output inside this job's own folder.
        val a = mutableListOf(
            "--newline", "--progress", "--no-warnings", "--no-mtime",
            "--print", "before_dl:TITLE %(title)s",
            "--print", "before_dl:THUMB %(thumbnail)s",
            if (job.playlist) "--yes-playlist" else "--no-playlist",
            "-o", File(out, name).path,
        )
        // add admits only the four modes, so else handles thumbnail jobs. Transcript and thumbnail
        // jobs skip the media but still need --no-simulate, because a plain --print would
        // otherwise stop yt-dlp before it writes any files.
        when (job.mode) {
            "transcript" -> a += listOf(
                "--skip-download", "--write-subs", "--write-auto-subs",
                "--sub-langs", CAPTIONS, "--convert-subs", "srt",
                "--print", "TITLE %(title)s", "--no-simulate",
            )
            "audio" -> a += listOf(
                "-x", "--audio-format", if (job.quality == "m4a") "m4a" else "mp3",
                "--audio-quality", "0", "--embed-metadata",
            )
            "video" -> {
                // For example quality "720" gives "res:720", while "1440" or an empty value gives
                // plain "res", which sorts by highest resolution.
                val res = "res:${job.quality}".takeIf { job.quality in setOf("1080", "720", "480") } ?: "res"
                // Prefer H.264 video and AAC audio, merged into an MP4.
                a += listOf("-S", "vcodec:h264,$res,acodec:aac", "--merge-output-format", "mp4")
            }
            else -> a += listOf(
                "--skip-download", "--write-thumbnail", "--convert-thumbnails", "jpg",
                "--print", "TITLE %(title)s", "--no-simulate",
            )
        }
        // Trimming applies only to media downloads. Start "1:05" with no end becomes "*1:05-inf",
        // and end "30" alone becomes "*0-30".
        if ((job.mode == "audio" || job.mode == "video") && (job.start.isNotEmpty() || job.end.isNotEmpty())) {
            // Only the trimmed range is downloaded.
            val s = job.start.ifEmpty { "0" }
            val e = job.end.ifEmpty { "inf" }
            a += listOf("--download-sections", "*$s-$e", "--force-keyframes-at-cuts")
        }
        // The "--" stops a link that starts with a dash from being read as an option.
        return a + listOf("--", link)
    }

    private fun run(job: Job) {
        if (job.status == "cancelled") return
        // Emptied first so files from an earlier attempt with the same id can't be collected. The
        // finally block removes it on every exit, early returns included.
        val out = File(app.cacheDir, "jobs/${job.id}").apply { deleteRecursively(); mkdirs() }
        try {
            ready.await()
            // A job cancelled while start-up was finishing stays cancelled and stops here.
            if (job.status == "cancelled") return
            startError?.let { throw GrabError("The downloader didn't start: $it") }
            job.status = "running"

            var url = job.url
            // Short TikTok links are followed to the page they redirect to.
            if (Regex("""^https://(v[mt]\.tiktok\.com/|(www\.)?tiktok\.com/t/).""").containsMatchIn(url))
                url = get(url).second

            // Takes a run of six or more digits ending the music path segment, so
            // ".../music/name-7012345678?x=1" gives "7012345678".
            val sid = Regex("""tiktok\.com/music/[^/?#]*?(\d{6,})(?=[/?#]|$)""").find(url)?.groupValues?.get(1)
            // For sounds, yt-dlp downloads the direct audio URL found by sound(). The file name is
            // built by hand, with % doubled because yt-dlp reads it as an output template.
            val args = if (sid != null) {
                if (job.mode != "audio") throw GrabError("Sound links only have audio. Switch to Audio.")
                val found = sound(sid, job)
                // The sound's own audio URL is downloaded, named after its author and title.
                val title = "${safe(found.optString("authorName"))} - ${safe(found.optString("title"))} [$sid]"
                    .replace("%", "%%") + ".%(ext)s"
                // Sent with a desktop browser User-Agent.
                listOf("--user-agent", AGENT) +
                    args(found.getString("playUrl"), job, out, title)
            } else {
                args(url, job, out)
            }

            var err: String? = null
            try {
                // Progress arrives as 0 to 100, so 42.5 becomes 0.425. Only the first title and
                // thumbnail are kept, so a playlist shows its first item, and a sound job keeps
                // what sound() already set.
                YoutubeDL.getInstance()
                    .execute(YoutubeDLRequest(emptyList()).addCommands(args), job.id) { p, _, line ->
                        if (p > 0f) job.progress = minOf(p / 100f, 1f)
                        when {
                            line.startsWith("TITLE ") && job.title.isEmpty() -> job.title = line.drop(6)
                            line.startsWith("THUMB ") && job.thumb.isEmpty()
                                    && line.drop(6) != "NA" ->
                                job.thumb = line.drop(6)
                        }
                    }
            } catch (_: YoutubeDL.CanceledException) {
                // Raised when cancel destroys the process. The status is already "cancelled".
                return // the job was cancelled
            } catch (e: Exception) {
                err = e.message ?: "Download failed."
            }
            // Covers a cancel that lands after yt-dlp has returned, so nothing is published.
            if (job.status == "cancelled") return

            // A failed run still counts if it left files behind.
            if (err != null && out.list().isNullOrEmpty()) throw GrabError(reason(err))

            // collect throws GrabError when nothing usable was produced, and that is reported as
            // the job's error.
            job.files = collect(job.mode, out)
            job.progress = 1f
            job.status = "done"
        } catch (e: GrabError) {
            job.error = e.message ?: "Download failed."
            job.status = "error"
        } catch (e: Exception) {
            // Catches failures outside GrabError, such as a null output stream in publish or a
            // file read error.
            job.error = "Something went wrong: ${e.message}"
            job.status = "error"
        } finally {
            out.deleteRecursively()
        }
    }

    /**
     * Only extensions listed for the mode are published, which leaves out intermediate files. The
     * lookup throws for a mode not in the map.
     */
    private fun collect(mode: String, out: File): List<String> {
        val ext = mapOf(
            "audio" to setOf("mp3", "m4a"),
            "video" to setOf("mp4"),
            "transcript" to setOf("srt"),
            "thumbnail" to setOf("jpg"),
        )[mode]!!
        // Shortest name first, then alphabetical. For transcripts, "X [id].en.srt" comes before "X
        // [id].en-US.srt", so the plain-language file wins the shared .txt name.
        val files = out.listFiles()?.filter { it.extension in ext }
            ?.sortedWith(compareBy<File> { it.name.length }.thenBy { it.name })
            ?: emptyList()
        if (files.isEmpty()) throw GrabError(
            when (mode) {
                "transcript" -> "This video has no English subtitles to make a transcript from."
                "thumbnail" -> "This link has no thumbnail."
                else -> "Nothing was downloaded."
            }
        )

        val published = mutableListOf<String>()
        for (f in files) {
            if (mode == "transcript") {
                // Drops the language and .srt suffixes: "X [id].en.srt" becomes "X [id].txt".
                val txt = f.name.substringBeforeLast('.').substringBeforeLast('.') + ".txt"
                // publish returns the name it was given, so this skips later caption files that
                // map to the same text file.
                if (txt in published) continue
                File(out, txt).writeText(srtToText(f.readText()))
                published += publish(File(out, txt))
            } else {
                published += publish(f)
            }
        }
        return published
    }

    /** Copies the file into Download/Grab/, replacing one of the same name, and returns its name. */
    private fun publish(file: File): String {
        val resolver = app.contentResolver
        uri(file.name)?.let { resolver.delete(it, null, null) }

        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, file.name)
            put(MediaStore.Downloads.MIME_TYPE, mime(file.name))
            put(MediaStore.Downloads.RELATIVE_PATH, FOLDER)
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw GrabError("Couldn't save to Downloads.")
        resolver.openOutputStream(uri)!!.use { o -> file.inputStream().use { it.copyTo(o) } }
        resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
        return file.name
    }

    /**
     * Lists this folder's downloads, newest first. Time is MediaStore's modification time in
     * seconds.
     */
    fun files(): JSONArray {
        val arr = JSONArray()
        app.contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.SIZE,
                MediaStore.Downloads.DATE_MODIFIED,
            ),
            "${MediaStore.Downloads.RELATIVE_PATH}=?", arrayOf(FOLDER),
            "${MediaStore.Downloads.DATE_MODIFIED} DESC",
        )?.use { c ->
            while (c.moveToNext()) arr.put(
                JSONObject().put("name", c.getString(0)).put("size", c.getLong(1)).put("time", c.getLong(2))
            )
        }
        return arr
    }

    /**
     * Returns the first matching entry, or null when none matches or the query gives no cursor.
     */
    fun uri(name: String): Uri? =
        app.contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Downloads._ID),
            "${MediaStore.Downloads.DISPLAY_NAME}=? AND ${MediaStore.Downloads.RELATIVE_PATH}=?",
            arrayOf(name, FOLDER), null,
        )?.use { c ->
            if (c.moveToFirst()) ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0))
            else null
        }

    fun mime(name: String): String {
        // "Song.MP3" gives "mp3" and audio/mpeg. A name with no dot uses the whole name, which
        // usually falls through to octet-stream.
        val ext = name.substringAfterLast('.').lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    }

    /**
     * Plain text from SRT: cue numbers, timings and tags are dropped, and a line equal
     * to the one before it is kept once.
     */
    fun srtToText(srt: String): String {
        val out = mutableListOf<String>()
        for (raw in srt.lines()) {
            val line = raw.replace(Regex("""<[^>]+>"""), "").trim()
            // For cues "1", "00:00:01,000 --> 00:00:02,000", "<i>Hi</i>" and then "Hi", the output
            // is "Hi\n". Only repeats that are next to each other are merged.
            if (line.isEmpty() || "-->" in line || line.all(Char::isDigit) || line == out.lastOrNull()) continue
            out += line
        }
        return out.joinToString("\n") + "\n"
    }

    /** The last yt-dlp error line, with its "[site] id:" prefix lifted. */
    fun reason(err: String): String {
        // "ERROR: [youtube] abc123: Video unavailable" becomes "Video unavailable". With no ERROR
        // line, the last line is used, and the result is capped at 300 characters.
        val raw = err.lines().lastOrNull { it.startsWith("ERROR:") }?.drop(6)?.trim()
            ?: err.trim().lines().lastOrNull()
            ?: "Download failed."
        val clean = raw.replace(Regex("""^\[[^\]]+\]\s*[\w-]+:\s*"""), "").take(300)
        return clean.ifEmpty { "Download failed." }
    }

    /** A file name part with path and control characters replaced. */
    private fun safe(name: String): String =
        name.replace(Regex("""[/\\:*?"<>|\x00-\x1f]"""), "_").trim().take(80).ifEmpty { "sound" }

    /** Loads a page with a desktop User-Agent, retrying twice; returns its body and final URL. */
    private fun get(url: String): Pair<String, String> {
        var last: Exception? = null
        // Three attempts, sleeping 2 s and then 5 s between them. A non-200 reply is not an
        // exception, so it leaves last unchanged and can end in "refused".
        for (delay in listOf(2000L, 5000L, 0L)) {
            try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.setRequestProperty("User-Agent", AGENT)
                c.connectTimeout = 30000
                c.readTimeout = 30000
                if (c.responseCode == HttpURLConnection.HTTP_OK) {
                    val body = c.inputStream.bufferedReader().use { it.readText() }
                    return body to c.url.toString()
                }
                c.disconnect()
            } catch (e: Exception) {
                last = e
            }
            Thread.sleep(delay)
        }
        throw GrabError("The page didn't load (${last?.message ?: "refused"}).")
    }

    /** The JSON inside the page's script element with the given id. */
    private fun pageData(url: String, script: String): JSONObject {
        // The lazy match stops at the first closing tag. A missing element leaves data null, and
        // the !! failure is reported as a changed page.
        val regex = Regex("<script id=\"$script\"[^>]*>(.*?)</script>", RegexOption.DOT_MATCHES_ALL)
        val data = regex.find(get(url).first)?.groupValues?.get(1)
        return try {
            JSONObject(data!!)
        } catch (e: Exception) {
            throw GrabError("This sound page has changed and can't be read right now.")
        }
    }

    /**
     * Finds the sound's music data through one of the first five videos its embed page
     * lists, and fills in the job's title and thumbnail from it.
     */
    private fun sound(sid: String, job: Job): JSONObject {
        // Uses the first entry under data that has a videoList.
        val data = pageData("https://www.tiktok.com/embed/music/$sid", "__FRONTITY_CONNECT_STATE__")
            .optJSONObject("source")?.optJSONObject("data")
        val videos = data?.keys()?.asSequence()
            ?.firstNotNullOfOrNull { data.optJSONObject(it)?.optJSONArray("videoList") }
            ?: JSONArray()
        for (i in 0 until minOf(5, videos.length())) {
            val video = videos.optJSONObject(i) ?: continue
            // Each video page goes through get's retries, and any failure just moves on to the
            // next video.
            val music = runCatching {
                pageData(
                    "https://www.tiktok.com/@" + video.getString("authorUniqueId") + "/video/" + video.getString("id"),
                    "__UNIVERSAL_DATA_FOR_REHYDRATION__",
                ).getJSONObject("__DEFAULT_SCOPE__")
                    .getJSONObject("webapp.video-detail").getJSONObject("itemInfo").getJSONObject("itemStruct")
                    .getJSONObject("music")
            }.getOrNull()
            // The music must have the same id and a playable URL, so a video that uses a different
            // sound is skipped.
            if (music != null && music.optString("id") == sid && music.optString("playUrl").isNotEmpty()) {
                job.title = music.optString("authorName") + " - " + music.optString("title")
                job.thumb = music.optString("coverThumb")
                return music
            }
        }
        throw GrabError("Couldn't find the audio for this sound. No public video seems to use it.")
    }
}
