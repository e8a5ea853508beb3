/*
 * Stands in for the phone and for the page's JavaScript: runs the real MainActivity under
 * Robolectric, then reads commands from standard input (see the README). The phone's part:
 * the media provider, starting DownloadService, the page's load, the clipboard, shares and the
 * back key. The page's part: calls on the object MainActivity registers as "GrabNative".
 * Started by ./start; the test command does not run it.
 */
package app.grab

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import app.grab.stubs.MediaProvider
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import kotlin.system.exitProcess

/** The page's WebView, inside the holder that MainActivity sets as its content. */
internal fun webOf(activity: MainActivity) =
    (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView

/**
 * A Robolectric test so that it gets an Android runtime; main runs it through JUnitCore.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The controller of the running DownloadService, or null when none runs; wait keeps looping
     * while it is set.
     */
    private var service: ServiceController<DownloadService>? = null
    /**
     * The last script that was printed, so the same evaluation isn't printed twice.
     */
    private var script: String? = null
    /**
     * isFinishing from the previous report, so that activity finished prints only once.
     */
    private var finished = false

    @Test
    fun run() {
        val media = Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        // grab.share is set by main from --share. Without it, share gives a plain launch intent.
        val controller = Robolectric.buildActivity(MainActivity::class.java, share(System.getProperty("grab.share"))).setup()
        val activity = controller.get()
        val web = webOf(activity)
        // Finishes the page load by hand, so text shared at launch reaches the page.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        val page = shadowOf(web).getJavascriptInterface("GrabNative") as Bridge
        // Prints what launching did before the first command is read.
        report(web, activity.isFinishing)

        while (true) {
            // At the end of input, the loop stops and the provider is shut down.
            val line = readLine()?.trim() ?: break
            val command = line.substringBefore(" ")
            // The rest of the line after the first space, or an empty string when there is none.
            val arg = line.substringAfter(' ', "").trim()
            when (command) {
                "start" -> println(page.start(arg))
                "jobs" -> println(page.jobs())
                "files" -> println(page.files())
                "cancel" -> page.cancel(arg)
                "clear" -> page.clear()
                "update" -> println(page.update())
                "remove" -> page.remove(arg)
                "version" -> println(page.version())
                "browse" -> page.browse(arg)
                "paste" -> println(page.paste())
                "open" -> page.open(arg)
                "share" -> page.share(arg)
                "copy" -> app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", arg))
                "send" -> controller.newIntent(share(arg))
                @Suppress("DEPRECATION") "back" -> activity.onBackPressed()
                "wait" -> {
                    // Prints the job list only when it changes, and keeps polling while Engine is
                    // busy or the service hasn't stopped.
                    var last = ""
                    do {
                        val now = page.jobs()
                        if (now != last) println(now)
                        last = now
                        report(web, activity.isFinishing)
                        Thread.sleep(200)
                    } while (Engine.busy() || service != null)
                }
                "" -> {}
                else -> println("unknown command: $command")
            }
            report(web, activity.isFinishing)
        }
        media.shutdown()
    }

    /**
     * A null text gives a plain launch intent; any other text becomes a text/plain ACTION_SEND.
     */
    private fun share(text: String?) = Intent(app, MainActivity::class.java).apply {
        if (text != null) setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    }

    /** Prints what the app did outside the page since the last report, and does the phone's part of it. */
    private fun report(web: WebView, finishing: Boolean) {
        // Runs the tasks queued on the main looper first, so their effects show up in this report.
        shadowOf(Looper.getMainLooper()).idle()
        // Prints every activity started since the last report.
        while (true) println("activity: " + describe(shadowOf(app).nextStartedActivity ?: break))
        // Prints a script only when it is a different string object from the last one printed.
        shadowOf(web).lastEvaluatedJavascript?.takeIf { it !== script }?.let { script = it; println("script: $it") }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Reuses the existing service if there is one, so a repeated start reaches it as
            // another start command.
            val controller = service ?: Robolectric.buildService(DownloadService::class.java, intent).create()
            service = controller.withIntent(intent).startCommand(0, 1)
            println("notification: " + controller.get().let { shadowOf(it).lastForegroundNotification }
                ?.extras?.getCharSequence("android.title"))
        }
        // Once the service has stopped itself, it is destroyed and forgotten, which lets wait
        // return.
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
            it.destroy()
            service = null
            println("DownloadService stopped" + if (shadowOf(it.get()).isForegroundStopped) ", notification removed" else "")
        }
        if (finishing && !finished) println("activity finished")
        finished = finishing
    }

    /**
     * Gives the action, data and type followed by the extras. A nested Intent is described the
     * same way, so a chooser shows the SEND it wraps.
     */
    private fun describe(intent: Intent): String {
        val extras = intent.extras?.let { b ->
            b.keySet().joinToString(", ", " {", "}") { key ->
                @Suppress("DEPRECATION") val value = b.get(key)
                "$key=" + when (value) { is Intent -> describe(value); is Array<*> -> value.contentToString(); else -> value }
            }
        } ?: ""
        return listOfNotNull(intent.action, intent.data, intent.type).joinToString(" ") + extras
    }

    companion object {
        /** ./start [--share TEXT]: TEXT is shared into the app as it launches. */
        @JvmStatic
        fun main(args: Array<String>) {
            // JUnitCore creates Start itself, so the shared text is passed through a system
            // property.
            if (args.size == 2 && args[0] == "--share") System.setProperty("grab.share", args[1])
            val result = JUnitCore().run(Start::class.java)
            result.failures.forEach { println(it.trace) }
            // Exits with 1 when run failed, after printing each failure's trace.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
