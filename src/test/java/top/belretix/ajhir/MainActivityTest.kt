package top.belretix.ajhir

import android.Manifest
import android.app.NotificationManager
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchLoadsTheBaseUrlAnimatesTheSplashMakesTheChannelsAndAsksForPermissions() {
        val activity = launch()
        assertEquals(BASE, activity.web.lastLoadedUrl)
        assertEquals(
            listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
        )
        idle(1000)
        assertEquals(1f, activity.findViewById<ImageView>(R.id.splash_logo)!!.alpha)
        val manager = activity.getSystemService(NotificationManager::class.java)
        assertEquals("پیام\u200cها", manager.getNotificationChannel(MainActivity.CHANNEL_MESSAGES).name)
        assertEquals("تماس\u200cها", manager.getNotificationChannel("ajhir_calls").name)
    }

    @Test
    fun splashHidesOnlyForAPageUnderTheBaseUrl() {
        val activity = launch()
        val splash = activity.findViewById<View>(R.id.splash)!!
        val webView = activity.findViewById<WebView>(R.id.webview)
        activity.web.webViewClient.onPageFinished(webView, "https://elsewhere.example/")
        idle(1000)
        assertEquals(View.VISIBLE, splash.visibility)
        activity.web.webViewClient.onPageFinished(webView, "$BASE/chats")
        idle(1000)
        assertEquals(View.GONE, splash.visibility)
    }
}
