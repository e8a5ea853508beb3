/*
 * Turns calls from the page's script into Engine calls and Android intents. File actions first
 * resolve the given name through Engine.uri and quietly do nothing when it yields null, and every
 * activity start goes through launch.
 */
package app.grab

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject

/**
 * The JavaScript interface bridges the web page to the engine.
 * Lists and results are returned as JSON strings; the page parses them.
 * Starting activities is posted to the main thread.
 */
class Bridge(private val activity: Activity) {

    @JavascriptInterface
    fun start(json: String): String = try {
        // Only a GrabError becomes {"error": message}; otherwise the result of Engine.add is
        // wrapped as the ids array.
        JSONObject().put("ids", JSONArray(Engine.add(JSONObject(json)))).toString()
    } catch (e: GrabError) {
        JSONObject().put("error", e.message).toString()
    }

    /**
     * Sorted on added descending, so a job added at 2000 ms comes before one added at 1000 ms.
     */
    @JavascriptInterface
    fun jobs(): String =
        JSONArray(Engine.jobs.values.sortedByDescending { it.added }.map { it.json() }).toString()

    @JavascriptInterface
    fun files(): String = Engine.files().toString()

    @JavascriptInterface
    fun cancel(id: String) {
        Engine.cancel(id)
    }

    @JavascriptInterface
    fun clear() {
        Engine.clear()
    }

    @JavascriptInterface
    fun update(): String = Engine.update()

    @JavascriptInterface
    fun remove(name: String) {
        val uri = Engine.uri(name) ?: return
        activity.contentResolver.delete(uri, null, null)
    }

    /**
     * versionName may be null, in which case the page gets an empty string.
     */
    @JavascriptInterface
    fun version(): String =
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""

    // Only https links are handed to the system browser.
    @JavascriptInterface
    fun browse(url: String) {
        if (url.startsWith("https://")) launch(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    @JavascriptInterface
    fun paste(): String {
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // No clip or an empty clip gives an empty string; only the first item is read, coerced to
        // text.
        val clip = cm.primaryClip ?: return ""
        if (clip.itemCount <= 0) return ""
        return clip.getItemAt(0).coerceToText(activity).toString()
    }

    @JavascriptInterface
    fun open(name: String) {
        val uri = Engine.uri(name) ?: return
        // The read grant lets the receiving app open the content uri, and the type from
        // Engine.mime narrows which apps are offered.
        launch(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, Engine.mime(name))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    @JavascriptInterface
    fun share(name: String) {
        val uri = Engine.uri(name) ?: return
        val send = Intent(Intent.ACTION_SEND)
            .setType(Engine.mime(name))
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        launch(Intent.createChooser(send, name))
    }

    /**
     * Interface methods are called off the main thread, hence the post; runCatching drops failures
     * such as no app handling the intent.
     */
    private fun launch(intent: Intent) = activity.runOnUiThread {
        runCatching { activity.startActivity(intent) }
    }
}
