/*
 * Robolectric tests of MainActivity itself: what launch does, the splash, deep links, link
 * routing, back handling, the file chooser, and the page's camera, microphone and location
 * prompts. Each test launches its own activity and calls the web view's clients by hand. It then
 * checks the shadow web view's last loaded URL and evaluated script, and the shadow activity's
 * started activities. OS permission prompts are answered with answerPermissions. The startup
 * request is cleared first wherever a test needs its own prompt to be the next one.
 */
package top.belretix.ajhir

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.app.NotificationManager
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchLoadsTheBaseUrlAnimatesTheSplashMakesTheChannelsAndAsksForPermissions() {
        val activity = launch()
        // With no intent, the page loaded is the base URL itself.
        assertEquals(BASE, activity.web.lastLoadedUrl)
        // The startup request asks for exactly these three permissions, in this order.
        assertEquals(
            listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
        )
        // After 1000 ms the splash logo has faded fully in.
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
        // A page from another host finishing leaves the splash showing.
        activity.web.webViewClient.onPageFinished(webView, "https://elsewhere.example/")
        idle(1000)
        assertEquals(View.VISIBLE, splash.visibility)
        // A page under the base URL hides the splash. The idle lets any hiding animation complete.
        activity.web.webViewClient.onPageFinished(webView, "$BASE/chats")
        idle(1000)
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun deepLinksOpenOnlySelectedPathsOnTheAppHost() {
        val link = { url: String -> Intent(Intent.ACTION_VIEW, Uri.parse(url)) }
        // Each entry maps a link to the URL the activity should load. Profile (@) and join paths
        // open as given. Other paths on the app host, other hosts, and a non-https scheme all fall
        // back to the base URL.
        val opened = mapOf(
            "$BASE/@sara" to "$BASE/@sara",
            "$BASE/join/abc" to "$BASE/join/abc",
            "$BASE/settings" to BASE,
            "https://other.example/@sara" to BASE,
            "ftp://web.chatapp.example/@sara" to BASE,
        )
        // The URL serves as the assertion message, which names the case that failed.
        for ((url, expected) in opened) assertEquals(url, expected, launch(link(url)).web.lastLoadedUrl)

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A browsable VIEW link resolves to MainActivity in singleTask mode, so a link opened
        // while it runs arrives as a new intent.
        val target = controller.get().packageManager.resolveActivity(link("$BASE/@ali").addCategory(Intent.CATEGORY_BROWSABLE), 0)!!
        assertEquals(MainActivity::class.java.name, target.activityInfo.name)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.activityInfo.launchMode)
        // The new intent is loaded in the existing activity rather than a new one.
        controller.newIntent(link("$BASE/@ali"))
        assertEquals("$BASE/@ali", controller.get().web.lastLoadedUrl)
    }

    @Test
    fun appOriginLinksStayInTheWebViewAndOthersGoToActionView() {
        val activity = launch()
        // Clears the activities started during launch, so that any started activity seen below
        // comes from the override.
        shadowOf(activity).clearNextStartedActivities()
        val client = activity.web.webViewClient
        // False means the WebView loads the app-origin URL itself, and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(null, request("$BASE/chats")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // True means the WebView skips the load, and the link is handed out as an ACTION_VIEW
        // intent.
        assertTrue(client.shouldOverrideUrlLoading(null, request("https://other.example/x")))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://other.example/x", view.action to view.dataString)
    }

    @Test
    fun backAsksThePageThenTheWebViewThenFinishes() {
        val activity = launch()
        // Presses back, checks that the page's __ajhirHandleBack was asked, then passes the answer
        // to the evaluation callback as the page would.
        val back = { answer: String ->
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(activity.web.lastEvaluatedJavascript.contains("__ajhirHandleBack"))
            activity.web.lastEvaluatedJavascriptCallback.onReceiveValue(answer)
        }
        // "true" means the page handled back, so the WebView does not go back.
        back("true")
        assertEquals(0, activity.web.goBackInvocations)
        activity.web.setCanGoBack(true)
        // Any other answer falls through to the WebView's own history while it can go back.
        back("false")
        assertEquals(1, activity.web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.web.setCanGoBack(false)
        // With no history left, the activity finishes.
        back("null")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileChooserHandsThePickedUrisToThePage() {
        val activity = launch()
        activity.answerPermissions(false)
        var picked: List<Uri>? = null
        // Returning true keeps the chooser open. The callback stores the URIs the page would
        // receive.
        assertTrue(activity.web.webChromeClient.onShowFileChooser(null, { picked = it?.toList() }, null))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // The picker accepts any content type.
        assertEquals(Intent.ACTION_GET_CONTENT to "*/*", picker.action to picker.type)
        val uris = listOf(Uri.parse("content://files/1"), Uri.parse("content://files/2"))
        // Two picks arrive as ClipData items and reach the callback in the same order.
        val result = Intent().apply { clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result)
        assertEquals(uris, picked)
    }

    @Test
    fun webCameraAndMicrophoneAreGrantedOnlyWithTheOsPermissions() {
        val activity = launch()
        activity.answerPermissions(false)
        // Each call sends a fresh request for microphone and camera through the chrome client.
        val ask = {
            val request = WebRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            activity.web.webChromeClient.onPermissionRequest(request)
            request
        }
        val denied = ask()
        // The web request triggers an OS prompt for both permissions, and denying it denies the
        // page.
        assertEquals(setOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), activity.answerPermissions(false).toSet())
        assertEquals("denied", denied.answer)
        val granted = ask()
        activity.answerPermissions(true)
        // Once both are granted, the page gets every resource it asked for.
        assertEquals(granted.resources.toList(), granted.answer)
    }

    @Test
    fun geolocationIsAllowedOnlyWithTheLocationPermission() {
        val activity = launch()
        activity.answerPermissions(false)
        val answers = mutableListOf<Boolean>()
        // Records each allow value the page's location prompt is answered with.
        val prompt = { activity.web.webChromeClient.onGeolocationPermissionsShowPrompt(BASE) { _, allow, _ -> answers += allow } }
        // The first two prompts each wait for an OS answer: denied gives false, granted gives
        // true. The third is answered true at once, because the permission is already held and no
        // OS prompt is needed.
        prompt()
        activity.answerPermissions(false)
        prompt()
        activity.answerPermissions(true)
        prompt()
        assertEquals(listOf(false, true, true), answers)
    }

    @Test
    fun recreationRestoresTheWebViewInsteadOfReloading() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Moves the web view to a page other than the one loaded at launch.
        controller.get().web.pushEntryToHistory("$BASE/@sara")
        controller.recreate()
        // The recreated web view shows the saved page, not the base URL, so its state was
        // restored.
        assertEquals("$BASE/@sara", controller.get().findViewById<WebView>(R.id.webview).url)
    }

    /**
     * A main-frame GET with a user gesture, where only the URL varies.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The page's request for capture devices; [answer] is what was granted, or "denied", null until answered. */
    private class WebRequest(private vararg val wanted: String) : PermissionRequest() {
        var answer: Any? = null
        override fun getOrigin(): Uri = Uri.parse(BASE)
        /**
         * Returns a copy of the requested resources, so grant(getResources()) records all of them.
         */
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { answer = resources.toList() }
        override fun deny() { answer = "denied" }
    }
}
