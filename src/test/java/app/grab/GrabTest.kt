/*
 * Drives MainActivity under Robolectric from end to end. Each test launches the activity, takes
 * the GrabNative bridge from its WebView and calls it as the page would. The links point at a
 * local HTTP server that the companion object starts once for the whole class, serving media made
 * by ffmpeg. start sends a JSON body and returns job ids, jobs narrows the bridge's job list to
 * those ids, and wait polls until the jobs finish or meet a given condition. Saved files land in
 * the MediaProvider that launch registers under the media authority, and are read back through
 * Engine.uri and the bridge's files list.
 */
package app.grab

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.webkit.WebView
import app.grab.stubs.MediaProvider
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.Executors

/** Each job through MainActivity and the object it registers as GrabNative, as the page calls it. */
@RunWith(RobolectricTestRunner::class)
class GrabTest {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var web: WebView
    private lateinit var page: Bridge
    /**
     * A getter, so every use reads the current test's application, since Robolectric makes a new
     * one for each test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Every test calls this first. It registers the provider before the activity is built, because
     * storage goes through that provider.
     */
    private fun launch(intent: Intent? = null) {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Engine keeps the first test's application; each test is a new one.
        Engine.app = app
        web = webOf(controller.get())
        // The bridge is looked up by the same name the page's JavaScript uses.
        page = shadowOf(web).getJavascriptInterface("GrabNative") as Bridge
        // Drops activities started during setup, so later nextStartedActivity checks see only what
        // the test's own calls started.
        shadowOf(app).clearNextStartedActivities()
    }

    private fun start(vararg body: Pair<String, Any>): List<String> {
        // Turns the pairs into the body the page sends; for example, links and mode audio give
        // {"links":"…","mode":"audio"}. The ids array is then read from the reply. Tests that
        // expect the body to be refused call page.start themselves and read the error.
        val ids = JSONObject(page.start(JSONObject(body.toMap()).toString())).getJSONArray("ids")
        return List(ids.length()) { ids.getString(it) }
    }

    /**
     * filter keeps the bridge's own order among the matching jobs, and the newest-first checks
     * depend on that order.
     */
    private fun jobs(ids: List<String>) = JSONArray(page.jobs()).let { a ->
        List(a.length()) { a.getJSONObject(it) }.filter { it.getString("id") in ids }
    }

    /**
     * Polls up to 600 times at 100 ms, about a minute, until every job passes until. By default a
     * job counts as finished once its status is anything but queued or running.
     */
    private fun wait(ids: List<String>, until: (JSONObject) -> Boolean = { it.getString("status") !in setOf("queued", "running") }): List<JSONObject> {
        repeat(600) {
            val jobs = jobs(ids)
            if (jobs.all(until)) return jobs
            Thread.sleep(100)
        }
        // Reads the jobs once more, so the failure message shows their last state.
        throw AssertionError("jobs didn't finish: " + jobs(ids))
    }

    /**
     * single fails the test unless the body made exactly one job.
     */
    private fun download(vararg body: Pair<String, Any>) = wait(start(*body)).single()

    /**
     * The !! fail the test when the name has no uri or its stream can't be opened.
     */
    private fun text(name: String) = app.contentResolver.openInputStream(Engine.uri(name)!!)!!.use { it.readBytes() }

    private fun names() = JSONArray(page.files()).let { a -> List(a.length()) { a.getJSONObject(it).getString("name") } }

    @Test
    fun launchRegistersTheBridgeAndLoadsThePage() {
        launch()
        assertEquals("file:///android_asset/index.html", shadowOf(web).lastLoadedUrl)
        assertTrue("index.html" in app.assets.list("")!!)
    }

    @Test
    fun audioIsSavedAsMp3() {
        launch()
        val job = download("links" to "$url/clip.mp4", "mode" to "audio")
        assertEquals("done", job.getString("status"))
        assertEquals("clip", job.getString("title"))
        assertEquals(1.0, job.getDouble("progress"), 0.0)
        assertEquals("Unknown - clip [clip].mp3", job.getJSONArray("files").getString(0))
        // The size in the file list must equal the bytes actually stored, and the provider's
        // update takes _size from the file itself.
        assertEquals(text("Unknown - clip [clip].mp3").size.toLong(), JSONArray(page.files()).getJSONObject(0).getLong("size"))
    }

    @Test
    fun videoIsSavedAsMp4() {
        launch()
        val job = download("links" to "$url/clip.mp4", "mode" to "video", "quality" to "480")
        assertEquals("Unknown - clip [clip].mp4", job.getJSONArray("files").getString(0))
    }

    @Test
    fun transcriptIsPlainTextOfTheEnglishSubtitles() {
        launch()
        val job = download("links" to "$url/page.html", "mode" to "transcript")
        val name = job.getJSONArray("files").getString(0)
        assertTrue(name, name.endsWith("].txt"))
        // en.vtt has three cues. The first two are both Hello there once the <b> tags are
        // stripped, so they collapse into one line, leaving two lines.
        assertEquals("Hello there\nGeneral Kenobi\n", String(text(name)))
    }

    @Test
    fun thumbnailIsSavedAsJpg() {
        launch()
        val job = download("links" to "$url/page.html", "mode" to "thumbnail")
        // The poster attribute in page.html is relative, so thumb is that attribute resolved
        // against the page's address.
        assertEquals("$url/poster.jpg", job.getString("thumb"))
        val name = job.getJSONArray("files").getString(0)
        assertTrue(name, name.endsWith("].jpg"))
    }

    @Test
    fun trimDownloadsOnlyTheRange() {
        launch()
        // A start of 0:01 and an end of 2 ask for about one second of the 4 second clip. A
        // duration under 1.5 s therefore shows that only the range was downloaded.
        val job = download("links" to "$url/clip.mp4", "mode" to "audio", "start" to "0:01", "end" to "2")
        assertEquals(job.toString(), "done", job.getString("status"))
        val file = File.createTempFile("trim", ".mp3").apply { writeBytes(text(job.getJSONArray("files").getString(0))) }
        // With these options ffprobe prints just the duration in seconds, which is parsed as a
        // Double.
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path)
            .start().inputStream.bufferedReader().readText().trim().toDouble()
        assertTrue("duration $probe", probe < 1.5)
    }

    @Test
    fun severalLinksMakeOneJobEachListedNewestFirst() {
        launch()
        // Words around the links and a line break between them still give two jobs, one for each
        // http link.
        val first = start("links" to "see $url/clip.mp4 and\n$url/page.html", "mode" to "audio")
        // Makes the second start come strictly later than the first.
        Thread.sleep(5)
        val second = start("links" to "$url/clip.mp4", "mode" to "thumbnail")
        val jobs = wait(first + second)
        assertEquals(second[0], jobs[0].getString("id"))
        // clip.mp4 is served bare, with no page around it, so there is no poster for thumbnail
        // mode to save.
        assertEquals("This link has no thumbnail.", jobs[0].getString("error"))
        assertEquals(listOf("done", "done"), jobs.drop(1).map { it.getString("status") })
        assertEquals("$url/poster.jpg", jobs.single { it.getString("url").endsWith("page.html") }.getString("thumb"))
        // 51 links return only 50 ids, so one start makes at most 50 jobs. Each job is cancelled
        // at once, so none is left trying to reach the unserved address.
        assertEquals(50, start("links" to (1..51).joinToString(" ") { "http://127.0.0.1:1/$it" }).onEach(page::cancel).size)
    }

    @Test
    fun refusedInputAndUnreadableLinksGiveErrors() {
        launch()
        for ((body, error) in listOf(
            """{"links":"$url/a","mode":"book"}""" to "Unknown mode.",
            """{"links":"$url/a","start":"1:2:3:4"}""" to "Trim times look like 1:05 or 65.",
            """{"links":"no link here"}""" to "Paste a link that starts with http.",
        )) assertEquals(error, JSONObject(page.start(body)).getString("error"))
        // The server answers 404 for any path that isn't a file in its folder, and the job's error
        // carries yt-dlp's reason.
        val job = download("links" to "$url/missing.mp4")
        assertEquals("error", job.getString("status"))
        assertTrue(job.getString("error"), job.getString("error").startsWith("Unable to download webpage: HTTP Error 404"))
    }

    @Test
    fun cancelEndsQueuedAndRunningJobsAndClearKeepsRunningOnes() {
        launch()
        // The query strings make four distinct links. slow.mp4 never finishes, so the jobs stay
        // busy until they are cancelled.
        val ids = start("links" to (1..4).joinToString(" ") { "$url/slow.mp4?$it" }, "mode" to "video")
        // Waits only for the first three to run, and the fourth is then cancelled while still
        // queued.
        wait(ids.take(3)) { it.getString("status") == "running" }
        // Waits up to ten seconds for at least three descendant processes, so that the later
        // cancels hit jobs whose processes have started.
        repeat(100) { if (ProcessHandle.current().descendants().count() < 3) Thread.sleep(100) }
        page.cancel(ids[3])
        assertEquals("cancelled", jobs(ids).single { it.getString("id") == ids[3] }.getString("status"))
        // clear takes away the cancelled fourth job, and the three running jobs remain.
        page.clear()
        assertEquals(ids.take(3).toSet(), jobs(ids).map { it.getString("id") }.toSet())
        ids.forEach(page::cancel)
        assertEquals(List(3) { "cancelled" }, wait(ids).map { it.getString("status") })
        // Cancelling destroys each process and its descendants, so after a short wait none may be
        // left.
        repeat(100) { if (ProcessHandle.current().descendants().count() > 0) Thread.sleep(100) }
        assertEquals(0, ProcessHandle.current().descendants().count())
        // Cancelled jobs leave no files behind.
        assertEquals(emptyList<String>(), names())
    }

    @Test
    fun updateAndVersion() {
        launch()
        val version = ProcessBuilder("yt-dlp", "--version").start().inputStream.bufferedReader().readText().trim()
        // Here updateYoutubeDL always answers ALREADY_UP_TO_DATE, so the message carries the
        // installed yt-dlp's version.
        assertEquals("Already up to date ($version).", page.update())
        assertEquals("1.0", page.version())
    }

    @Test
    fun filesAreListedNewestFirstOpenedSharedAndRemoved() {
        launch()
        download("links" to "$url/clip.mp4", "mode" to "audio")
        // The provider stores date_modified in whole seconds, so this pause makes the two files'
        // times differ and the newest-first order certain.
        Thread.sleep(1000)
        download("links" to "$url/page.html", "mode" to "thumbnail")
        val names = names()
        assertEquals(listOf(".jpg", ".mp3"), names.map { it.takeLast(4) })
        val mp3 = names[1]
        page.open(mp3)
        // open starts an ACTION_VIEW with the file's uri and its audio MIME type.
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Engine.uri(mp3), view.data)
        assertEquals("audio/mpeg", view.type)
        page.share(mp3)
        @Suppress("DEPRECATION")
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        assertEquals(Engine.uri(mp3), send.getParcelableExtra(Intent.EXTRA_STREAM))
        // Only the jpg is left after the mp3 is removed.
        page.remove(mp3)
        assertEquals(names.take(1), names())
    }

    @Test
    fun pasteAndBrowse() {
        launch()
        // With nothing on the clipboard, paste returns an empty string.
        assertEquals("", page.paste())
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "https://a.b/c"))
        assertEquals("https://a.b/c", page.paste())
        // A plain http link starts no activity; only the https link opens.
        page.browse("http://a.b/c")
        assertNull(shadowOf(app).nextStartedActivity)
        page.browse("https://a.b/c")
        assertEquals("https://a.b/c", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun sharedTextReachesThePageOnceLoaded() {
        fun send(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        launch(send("https://first"))
        // Shared text is held back until the page has loaded.
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        // Robolectric doesn't finish page loads by itself, so the load is finished here by hand.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        // The text reaches the page as a JSON string literal, so the slashes appear escaped as \/.
        assertEquals("grabShared(\"https:\\/\\/first\")", shadowOf(web).lastEvaluatedJavascript)
        // Once the page has loaded, a later share is passed on at once.
        controller.newIntent(send("second"))
        assertEquals("grabShared(\"second\")", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun backGoesBackInThePageElseCloses() {
        launch()
        shadowOf(web).setCanGoBack(true)
        @Suppress("DEPRECATION") controller.get().onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(controller.get().isFinishing)
        shadowOf(web).setCanGoBack(false)
        @Suppress("DEPRECATION") controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun serviceHoldsItsNotificationWhileJobsRun() {
        launch()
        val ids = start("links" to "$url/clip.mp4")
        assertEquals(DownloadService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Robolectric doesn't run a started service by itself, so it is built and started here by
        // hand.
        val service = Robolectric.buildService(DownloadService::class.java).create().startCommand(0, 1).get()
        assertEquals("Grab is downloading", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        wait(ids)
        // Waits up to five seconds for the service to stop itself once its jobs are done.
        repeat(50) { if (!shadowOf(service).isStoppedBySelf) Thread.sleep(100) }
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    companion object {
        /**
         * Set by serve, with the port the server was given.
         */
        lateinit var url: String

        /** Makes the media with ffmpeg and serves it from 127.0.0.1; slow.mp4 trickles forever. */
        @BeforeClass
        @JvmStatic
        fun serve() {
            val dir = Files.createTempDirectory("media").toFile()
            fun ffmpeg(vararg args: String) =
                assertEquals(0, ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args).directory(dir).start().waitFor())
            // faststart puts the index first: the server answers no ranges, so ffmpeg mustn't seek back.
            ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-f", "lavfi", "-i", "sine", "-t", "4",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", "-movflags", "+faststart", "clip.mp4")
            // A single red frame, used as the page's poster.
            ffmpeg("-f", "lavfi", "-i", "color=red:size=160x90", "-frames:v", "1", "poster.jpg")
            // The second cue repeats the first without its tags, to check that duplicate lines are
            // dropped.
            File(dir, "en.vtt").writeText("WEBVTT\n\n00:00:00.000 --> 00:00:01.000\n<b>Hello</b> there\n\n" +
                "00:00:01.000 --> 00:00:02.000\nHello there\n\n00:00:02.000 --> 00:00:03.000\nGeneral Kenobi\n")
            // The poster, source and track paths are relative, so yt-dlp resolves them against the
            // page's address.
            File(dir, "page.html").writeText("<html><head><title>Sample page</title></head><body><video poster=\"poster.jpg\">" +
                "<source src=\"clip.mp4\" type=\"video/mp4\"><track kind=\"subtitles\" srclang=\"en\" src=\"en.vtt\"></video></body></html>")
            // Port 0 lets the system pick a free port.
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            // A cached pool keeps slow.mp4's endless responses from holding up the other requests.
            server.executor = Executors.newCachedThreadPool()
            server.createContext("/") { x ->
                val file = File(dir, x.requestURI.path.drop(1))
                try {
                    if (x.requestURI.path == "/slow.mp4") {
                        x.responseHeaders.add("Content-Type", "video/mp4")
                        // Promises 100 MB but sends 10 bytes every 200 ms, so the download never
                        // ends by itself. runCatching ends the loop once the client goes away and
                        // the write fails.
                        x.sendResponseHeaders(200, 100_000_000)
                        runCatching { while (true) { x.responseBody.write(ByteArray(10)); x.responseBody.flush(); Thread.sleep(200) } }
                    } else if (file.isFile) {
                        x.sendResponseHeaders(200, file.length())
                        file.inputStream().use { it.copyTo(x.responseBody) }
                    } else x.sendResponseHeaders(404, -1)
                } finally {
                    // Closed in every case, including after slow.mp4's loop ends.
                    x.close()
                }
            }
            server.start()
            url = "http://127.0.0.1:${server.address.port}"
        }
    }
}
