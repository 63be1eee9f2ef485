/*
 * Robolectric tests that call the AjhirNativeBridge methods which MainActivity registers on its
 * web view, then read each answer from the last JavaScript the web view evaluated, through
 * resolved(id). Permission prompts are answered with answerPermissions, which also grants the
 * permissions on the application when it approves them, so a later has*Permission call sees the
 * grant. RowsProvider serves fixed rows to the contacts and media queries, and a local HTTP server
 * supplies the notification icon. Work the bridge posts to the main looper only lands after idle()
 * or awaitMain.
 */
package top.belretix.ajhir

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.hardware.biometrics.BiometricManager
import android.graphics.Color
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.WindowManager
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class AjhirNativeBridgeTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own launched
     * activity.
     */
    private lateinit var activity: MainActivity

    /**
     * Launching queues the startup request for camera, microphone and notifications. Denying it
     * first means the next request answerPermissions picks up is the one the test triggers.
     */
    @Before
    fun launchAndDenyTheStartupRequest() {
        activity = launch()
        activity.answerPermissions(false)
    }

    @Test
    fun pageFindsTheBridgeAsAjhirNative() {
        // The bridge accessor looks the object up under the name AjhirNative, so getting "android"
        // back shows the interface was registered under that name.
        assertEquals("android", activity.bridge.getPlatform())
    }

    @Test
    fun notificationPermissionResolvesAsAnswered() {
        activity.bridge.requestNotificationPermission("n1")
        // Only POST_NOTIFICATIONS is asked for. Denying it resolves n1 with ok false and the
        // string "denied" rather than an error code.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), activity.answerPermissions(false))
        assertEquals("""{"ok":false,"permission":"denied"}""", activity.resolved("n1").toString())
        activity.bridge.requestNotificationPermission("n2")
        activity.answerPermissions(true)
        assertEquals("""{"ok":true,"permission":"granted"}""", activity.resolved("n2").toString())
        // This holds because answerPermissions(true) granted the permission on the application
        // shadow.
        assertTrue(activity.bridge.hasNotificationPermission())
    }

    @Test
    fun contactsAreReadOncePerNumberAfterTheGrant() {
        // RowsProvider fills its columns in the projection's order, so these rows match only a
        // projection that lists the name before the number. The expected result keeps Ali and
        // Dara. It drops Bahar, whose number has the same digits as Ali's once spaces, brackets
        // and dashes are ignored, and Cyrus, whose number has only four digits.
        RowsProvider.rows = listOf(
            arrayOf("Ali", "+98 912 111 2222"),
            arrayOf("Bahar", "+98 (912) 111-2222"),
            arrayOf("Cyrus", "12 34"),
            arrayOf("Dara", "09121234567"),
        )
        // Registering under ContactsContract.AUTHORITY routes the resolver's contacts queries to
        // RowsProvider.
        Robolectric.setupContentProvider(RowsProvider::class.java, ContactsContract.AUTHORITY)
        activity.bridge.requestContacts("c1")
        activity.answerPermissions(false)
        // A denial resolves with PERMISSION_DENIED and an empty contacts array.
        assertEquals("""{"ok":false,"error":"PERMISSION_DENIED","contacts":[]}""", activity.resolved("c1").toString())
        activity.bridge.requestContacts("c2")
        // READ_CONTACTS is asked for again because the denial above granted nothing.
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), activity.answerPermissions(true))
        assertEquals(
            """{"ok":true,"contacts":[{"name":"Ali","phone":"+98 912 111 2222"},{"name":"Dara","phone":"09121234567"}]}""",
            activity.resolved("c2").toString(),
        )
        assertTrue(activity.bridge.hasContactsPermission())
    }

    @Test
    fun mediaPermissionsAskForTheCameraOnlyWhenVideoIsWanted() {
        activity.bridge.requestMediaPermissions("m1", """{"video":false}""")
        // With video false, only the microphone is requested.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), activity.answerPermissions(true))
        assertTrue(activity.resolved("m1").getBoolean("ok"))
        // With null options the video is wanted. RECORD_AUDIO was granted at the previous request,
        // so only CAMERA is asked for, and denying it makes ok false.
        activity.bridge.requestMediaPermissions("m2", null)
        assertEquals(listOf(Manifest.permission.CAMERA), activity.answerPermissions(false))
        assertFalse(activity.resolved("m2").getBoolean("ok"))
    }

    @Test
    fun locationPermissionResolvesAsAnswered() {
        activity.bridge.requestLocationPermission("l1")
        activity.answerPermissions(false)
        assertFalse(activity.resolved("l1").getBoolean("ok"))
        assertFalse(activity.bridge.hasLocationPermission())
        activity.bridge.requestLocationPermission("l2")
        activity.answerPermissions(true)
        assertTrue(activity.resolved("l2").getBoolean("ok"))
        assertTrue(activity.bridge.hasLocationPermission())
    }

    @Test
    fun secureScreenSetsTheFlagAndReportsAScreenshotOnceIn2500Ms() {
        // A single image row whose name and path look like a screenshot. Every media query returns
        // it.
        RowsProvider.rows = listOf(arrayOf("Screenshot_20261218.png", "Pictures/Screenshots/"))
        Robolectric.setupContentProvider(RowsProvider::class.java, MediaStore.AUTHORITY)
        // Notifying a change on this image URI makes it look to the bridge as though a new picture
        // was added.
        val shot = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")
        // Reads the window flags on each call, so it reflects the state after every idle.
        val secure = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        activity.bridge.setSecureScreen(true)
        // The flag change only takes effect once the main looper runs.
        idle()
        assertTrue(secure() && activity.bridge.isSecureScreen())

        activity.contentResolver.notifyChange(shot, null)
        idle()
        assertTrue(activity.web.lastEvaluatedJavascript.contains("__ajhirSecretScreenshot"))
        // Evaluating a marker call makes it possible to tell whether the second change triggers a
        // new screenshot report.
        activity.bridge.resolve("mark", JSONObject())
        activity.contentResolver.notifyChange(shot, null)
        idle()
        // The last script still holds the marker, so the second change inside the 2500 ms window
        // reported nothing.
        assertTrue(activity.web.lastEvaluatedJavascript.contains("mark"))

        activity.bridge.setSecureScreen(false)
        idle()
        assertFalse(secure() || activity.bridge.isSecureScreen())
    }

    @Test
    fun notificationsPostOnTheirChannelsThenTakeTheDownloadedIconAndCancelByTag() {
        // Granting directly lets showNotification post without a prompt.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val icon = ByteArrayOutputStream()
        // An 8×8 solid red PNG, served as the notification icon.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, icon)
        val server = serve("/icon.png", "image/png", icon.toByteArray())
        val manager = shadowOf(activity.getSystemService(NotificationManager::class.java))
        // Looks a notification up by the tag's hash code with the sign bit cleared, so a negative
        // hash still gives a non-negative id.
        val posted = { tag: String -> manager.getNotification(tag.hashCode() and 0x7fffffff) }
        val centre = { n: Notification -> n.getLargeIcon().bitmap.let { it.getPixel(it.width / 2, it.height / 2) } }
        try {
            activity.bridge.showNotification(
                """{"title":"Sara","body":"Hi","tag":"chat:1","icon":"http://127.0.0.1:${server.address.port}/icon.png"}""",
            )
            idle()
            val message = posted("chat:1")
            assertEquals(MainActivity.CHANNEL_MESSAGES, message.channelId)
            // The notification is first posted before the icon has downloaded, with a large icon
            // whose centre is this colour.
            assertEquals(0xFFFF9800.toInt(), centre(message))
            // Tapping the notification opens MainActivity.
            assertEquals(MainActivity::class.java.name, shadowOf(message.contentIntent).savedIntent.component?.className)
            // The download finishes on another thread, so the main looper is polled until the same
            // id carries the red icon.
            awaitMain { centre(posted("chat:1")) == Color.RED }
            assertEquals(Color.RED, centre(posted("chat:1")))
        } finally {
            server.stop(0)
        }

        // The call category moves the notification to the calls channel. It is marked ongoing and
        // times out after 60000 ms.
        activity.bridge.showNotification("""{"title":"Sara","tag":"call:1","category":"call"}""")
        idle()
        val call = posted("call:1")
        assertEquals("ajhir_calls", call.channelId)
        assertTrue(call.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(60000L, call.timeoutAfter)
        activity.bridge.cancelNotification("chat:1")
        idle()
        // Cancelling by tag removes only chat:1, so the call notification is all that remains.
        assertEquals(listOf(call), manager.allNotifications)
    }

    @Test
    fun biometricUnlockPromptsOnlyWhenItCanAuthenticateAndResolvesTheResult() {
        val biometrics = Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))
        // When the device cannot authenticate, hasBiometric is false and the request resolves at
        // once with BIOMETRIC_UNAVAILABLE, without showing a prompt.
        biometrics.setCanAuthenticate(false)
        assertFalse(activity.bridge.hasBiometric())
        activity.bridge.authenticateBiometric("b1")
        assertEquals("""{"ok":false,"error":"BIOMETRIC_UNAVAILABLE"}""", activity.resolved("b1").toString())
        biometrics.setCanAuthenticate(true)
        activity.bridge.authenticateBiometric("b2")
        // Idling lets the prompt fragment be added under the androidx biometric tag.
        idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment"))
        // A successful session resolves b2 with ok true only, with no other fields.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertEquals("""{"ok":true}""", activity.resolved("b2").toString())
    }
}
