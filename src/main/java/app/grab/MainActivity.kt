/*
 * Builds a WebView that loads the bundled page and registers Bridge, then wraps it in a frame
 * padded by the system bar and keyboard insets. It also asks for notification permission on
 * Android 13 and later. Text from ACTION_SEND intents, at creation or later, waits in shared. It
 * is pushed to the page's grabShared function by deliver. Both the page-load callback and take
 * call deliver, so whichever happens second hands it over.
 */
package app.grab

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowInsets
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import org.json.JSONObject

/**
 * Hosts the whole UI, which is the page in assets/. The page reaches the
 * engine through Bridge.
 */
class MainActivity : Activity() {

    private lateinit var web: WebView
    private var loaded = false
    private var shared: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        Engine.init(this)

        web = WebView(this).apply {
            setBackgroundColor(0xFF0F1012.toInt())
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // The page's script sees Bridge's annotated methods as the global object GrabNative.
            addJavascriptInterface(Bridge(this@MainActivity), "GrabNative")
            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    loaded = true
                    deliver()
                }
            }
        }
        web.loadUrl("file:///android_asset/index.html")

        // Keep the content clear of the system bars and the keyboard.
        val holder = FrameLayout(this).apply {
            setBackgroundColor(0xFF0F1012.toInt())
            addView(web)
            setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                // Returning CONSUMED keeps the insets from reaching the WebView, so they are
                // applied once, as padding here.
                WindowInsets.CONSUMED
            }
        }
        setContentView(holder)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        take(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        take(intent)
    }

    @Deprecated("Back goes back in the page first")
    override fun onBackPressed() {
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    // Shared text is handed to the page once it has loaded; until then it waits.
    private fun take(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND) return
        val url = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
        // Only one pending text is kept; a second share before the page loads replaces the first.
        shared = url
        deliver()
    }

    private fun deliver() {
        val url = shared
        if (url == null || !loaded) return
        // Cleared before the call, so a later onPageFinished, for example after a reload, does not
        // send it again.
        shared = null
        // JSONObject.quote escapes quotes and backslashes, turning a"b into "a\"b", so the text
        // arrives as one JavaScript string literal.
        web.evaluateJavascript("grabShared(${JSONObject.quote(url)})", null)
    }
}
