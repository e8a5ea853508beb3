package app.grab

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.webkit.WebView
import android.view.ViewGroup

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchRegistersBridgeAndLoadsPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView
        assertTrue(shadowOf(web).getJavascriptInterface("GrabNative") is Bridge)
        assertEquals("file:///android_asset/index.html", shadowOf(web).lastLoadedUrl)
        assertTrue("index.html" in activity.assets.list("")!!)
    }
}
