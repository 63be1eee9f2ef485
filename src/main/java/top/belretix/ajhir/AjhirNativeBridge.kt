/*
 * Lets a page loaded in the WebView query device capabilities and trigger native actions through
 * one object whose annotated methods are callable from JavaScript. Checks return a value at once.
 * Requests that need the UI are handed to the activity on its main thread, tagged with a
 * caller-chosen requestId. Results keyed by that id reach the page through resolve, which calls a
 * global resolver function. readDeviceContacts builds a deduplicated, capped phone list for the
 * activity to use.
 */
package top.belretix.ajhir

import android.Manifest
import android.content.ContentResolver
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.provider.ContactsContract
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

class AjhirNativeBridge(
    private val activity: MainActivity,
    private val webView: WebView
) {
    @JavascriptInterface
    fun getPlatform(): String = "android"

    @JavascriptInterface
    fun hasNotificationPermission(): Boolean {
        // Before Android 13 (TIRAMISU) there is no runtime notification permission, so older
        // devices always report it as granted.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) true else ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    @JavascriptInterface
    fun hasContactsPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
    }

    @JavascriptInterface
    fun requestNotificationPermission(requestId: String) {
        // Interface methods run on a WebView background thread, so work that touches the activity
        // is posted to the main thread. The call returns before that work runs, so any answer can
        // only come back later through the requestId.
        activity.runOnUiThread {
            activity.requestNativeNotificationPermission(requestId)
        }
    }

    @JavascriptInterface
    fun requestContacts(requestId: String) {
        activity.runOnUiThread {
            activity.requestNativeContacts(requestId)
        }
    }

    @JavascriptInterface
    fun showNotification(payloadJson: String) {
        activity.runOnUiThread {
            // If payloadJson does not parse, the exception is swallowed, so no notification is
            // shown and nothing is reported back to the page.
            try {
                val o = JSONObject(payloadJson)
                val title = o.optString("title", activity.getString(R.string.app_name))
                val body = o.optString("body", "")
                // A missing or blank tag becomes "ajhir-message", the same default
                // cancelNotification uses, so a blank cancel removes a notification shown without
                // a tag.
                val tag = o.optString("tag", "ajhir-message").ifBlank { "ajhir-message" }
                // An empty or missing icon URL becomes null, so the activity gets no value instead
                // of an empty string.
                val iconUrl = o.optString("icon", "").ifBlank { null }
                val brandIconUrl = o.optString("brandIcon", "").ifBlank { null }
                val category = o.optString("category", "message").ifBlank { "message" }
                activity.showMessageNotification(title, body, tag, iconUrl, brandIconUrl, category)
            } catch (ignore: Exception) {
            }
        }
    }

    @JavascriptInterface
    fun cancelNotification(tag: String) {
        activity.runOnUiThread {
            activity.cancelNotificationByTag(tag.ifBlank { "ajhir-message" })
        }
    }

    @JavascriptInterface
    fun requestMediaPermissions(requestId: String, payloadJson: String?) {
        activity.runOnUiThread {
            // wantVideo is false only when the payload parses and says "video": false. A null,
            // blank or malformed payload counts as true.
            val wantVideo = try {
                if (payloadJson.isNullOrBlank()) true else {
                    val o = JSONObject(payloadJson)
                    o.optBoolean("video", true)
                }
            } catch (_: Exception) {
                true
            }
            activity.requestNativeMediaPermissions(requestId, wantVideo)
        }
    }

    @JavascriptInterface
    fun hasLocationPermission(): Boolean = activity.hasNativeLocationPermission()

    @JavascriptInterface
    fun requestLocationPermission(requestId: String) {
        activity.runOnUiThread {
            activity.requestNativeLocationPermission(requestId)
        }
    }

    @JavascriptInterface
    fun setSecureScreen(enabled: Boolean) {
        activity.runOnUiThread {
            // The write happens later on the main thread, so an isSecureScreen call made right
            // after this may still see the old value.
            activity.secureScreenEnabled = enabled
        }
    }

    @JavascriptInterface
    fun isSecureScreen(): Boolean = activity.secureScreenEnabled

    @JavascriptInterface
    fun hasBiometric(): Boolean = activity.hasBiometricHardware()

    @JavascriptInterface
    fun authenticateBiometric(requestId: String) {
        activity.runOnUiThread {
            activity.requestBiometricAuth(requestId)
        }
    }

    @JavascriptInterface
    fun saveToGallery(requestId: String, payloadJson: String) {
        activity.runOnUiThread {
            try {
                val o = JSONObject(payloadJson)
                activity.saveMediaToGallery(
                    requestId = requestId,
                    urlOrDataUrl = o.optString("url", ""),
                    mimeType = o.optString("mimeType", "image/jpeg"),
                    fileName = o.optString("fileName", "image")
                )
            } catch (e: Exception) {
                // A malformed payload is answered at once with ok false and the exception message,
                // or "GALLERY_SAVE_FAILED" if there is none.
                resolve(requestId, JSONObject().put("ok", false).put("error", e.message ?: "GALLERY_SAVE_FAILED"))
            }
        }
    }

    /**
     * Posted to the WebView because evaluateJavascript must run on its thread. JSONObject.quote
     * makes requestId a valid JS string literal, and the payload is inserted as JSON object text.
     * The guard skips the call if the page has not defined the resolver.
     */
    fun resolve(requestId: String, payload: JSONObject) {
        webView.post {
            webView.evaluateJavascript(
                "window.__ajhirNativeResolve&&window.__ajhirNativeResolve(${JSONObject.quote(requestId)},$payload)",
                null
            )
        }
    }

    /**
     * Requires READ_CONTACTS to be granted. Rows come back ordered by display name.
     */
    fun readDeviceContacts(): JSONArray {
        val out = JSONArray()
        val seen = HashSet<String>()
        val resolver: ContentResolver = activity.contentResolver
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        )
        var cursor: Cursor? = null
        try {
            cursor = resolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                null,
                null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
            )
            // A null cursor skips the loop and returns an empty array.
            while (cursor?.moveToNext() == true) {
                val name = cursor.getString(0)?.trim().orEmpty()
                val phone = cursor.getString(1)?.trim().orEmpty()
                if (phone.isEmpty()) continue
                // Deduplicate by the number reduced to digits and '+'
                val key = phone.replace(Regex("[^0-9+]"), "")
                // Example: "+1 (555) 123-4567" becomes "+15551234567" (12 characters) and is kept,
                // while "112" (3 characters) is dropped.
                if (key.length < 8) continue
                // Only the first row for each key is kept, which is the one earliest by name, even
                // if its formatting differs from later rows.
                if (seen.add(key)) {
                    out.put(
                        JSONObject()
                            .put("name", name)
                            .put("phone", phone)
                    )
                    // Stops after 2000 entries.
                    if (out.length() >= 2000) break
                }
            }
        } finally {
            // Closes the cursor even if the query or a read throws.
            cursor?.close()
        }
        return out
    }
}
