/*
 * Holds one download's request fields, fixed at creation, alongside volatile state fields. Another
 * thread can update those state fields while the page reads them through json.
 */
package app.grab

import org.json.JSONArray
import org.json.JSONObject

/** One download as the page sees it. */
class Job(
    val id: String,
    val url: String,
    val mode: String,
    val quality: String,
    val playlist: Boolean,
    val start: String,
    val end: String,
) {
    @Volatile var title = ""
    @Volatile var thumb = ""
    @Volatile var status = "queued"
    @Volatile var progress = 0f
    @Volatile var files: List<String> = emptyList()
    @Volatile var error = ""
    /**
     * Milliseconds at creation; Bridge.jobs sorts by it, newest first.
     */
    val added = System.currentTimeMillis()

    fun json(): JSONObject = JSONObject()
        .put("id", id).put("url", url).put("mode", mode)
        .put("quality", quality).put("playlist", playlist)
        .put("start", start).put("end", end)
        .put("title", title).put("thumb", thumb)
        .put("status", status).put("progress", progress)
        .put("files", JSONArray(files))
        .put("error", error)
}
