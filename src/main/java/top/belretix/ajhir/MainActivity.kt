/*
 * Hosts one WebView that runs the web client and acts as the native side of a JavaScript bridge.
 * Page code reaches the public request, notify and save methods here through the bridge, and every
 * answer goes back through nativeBridge.resolve under the caller's requestId. Runtime permission
 * prompts finish later, so request ids, WebView permission requests and geolocation callbacks wait
 * in fields until the matching ActivityResult launcher completes them. The activity also shows an
 * animated splash until an app-origin page loads, posts message and call notifications, saves
 * media to the gallery, runs biometric prompts and, while the secure-screen flag is on, reports
 * screenshot events to the page.
 */
package top.belretix.ajhir

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var splash: View
    /**
     * Set once by hideSplashWhenReady, so later page loads and icon callbacks do not replay the
     * fade-out.
     */
    private var splashHidden = false
    /**
     * Kept so the infinite ring animations can be cancelled when the splash hides or the activity
     * is destroyed; nothing else stops them.
     */
    private var splashAnimator: AnimatorSet? = null
    /**
     * Holds the WebView callback from the latest file-chooser request. pickFile answers it with
     * the picked URIs, or onShowFileChooser answers it with null when a newer request replaces it,
     * and it is cleared after each answer.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * A list rather than one id, because several web calls can arrive while one system prompt is
     * open. Only the first queued id launches the prompt, and the single result answers every
     * queued id.
     */
    private val pendingContactsRequestIds = mutableListOf<String>()
    /**
     * Holds one id at a time; the media launcher's result resolves whichever id is stored when
     * that result arrives.
     */
    private var pendingMediaRequestId: String? = null
    private var pendingLocationRequestId: String? = null
    /**
     * Set together with pendingGeoCallback by onGeolocationPermissionsShowPrompt, and cleared
     * together with it when the location result arrives.
     */
    private var pendingGeoOrigin: String? = null
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null
    /**
     * A WebView camera or microphone request that waits for the OS grant. When a newer request
     * replaces it, this one is denied first so the page still gets an answer.
     */
    private var pendingWebPermissionRequest: PermissionRequest? = null
    private var pendingNotifRequestId: String? = null
    /**
     * Both biometric callbacks read this and then clear it, so a later callback finds null and
     * resolves nothing.
     */
    private var pendingBiometricRequestId: String? = null
    /**
     * Created in setupWebView. Any code path that calls resolve must run only after onCreate has
     * reached that step.
     */
    private lateinit var nativeBridge: AjhirNativeBridge

    /**
     * Setting this adds or clears FLAG_SECURE on the window and starts or stops screenshot
     * watching. Assigning the value it already holds returns early, so watchers are not registered
     * twice.
     */
    var secureScreenEnabled: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            if (value) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                startScreenshotWatch()
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                stopScreenshotWatch()
            }
        }
    /**
     * The MediaStore observer is registered on every API level. The capture callback is stored as
     * Any and cast back only under an API 34 check, so the field's declared type does not name
     * Activity.ScreenCaptureCallback on older releases.
     */
    private var screenshotObserver: android.database.ContentObserver? = null
    private var screenCaptureCallback: Any? = null
    /**
     * Time of the last screenshot report, used by notifySecretScreenshotAttempt to allow at most
     * one report every 2.5 seconds.
     */
    private var lastScreenshotNotifyAt: Long = 0L

    /**
     * Launchers are created as property initializers, because registerForActivityResult must be
     * called before the activity starts. GetMultipleContents returns an empty list when the user
     * cancels, so even a cancelled pick completes the WebView callback.
     */
    private val pickFile =
        registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            fileCallback?.onReceiveValue(uris.toTypedArray())
            fileCallback = null
        }

    /**
     * The result is ignored. Each feature method checks permission state again when it runs, so
     * this only asks early.
     */
    private val requestStartupPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    /**
     * The ids are copied and the list is cleared before any delivery. requestNativeContacts
     * launches a prompt only when the list held no earlier entry, so after clearing, the next call
     * starts a fresh prompt.
     */
    private val requestContactsPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val requestIds = pendingContactsRequestIds.toList()
            pendingContactsRequestIds.clear()
            for (requestId in requestIds) {
                if (granted) {
                    deliverContacts(requestId)
                } else {
                    val empty =
                        JSONObject()
                            .put("ok", false)
                            .put("error", "PERMISSION_DENIED")
                            .put("contacts", JSONArray())
                    nativeBridge.resolve(requestId, empty)
                }
            }
        }

    /**
     * Returns when no id is waiting, so a result with nothing stored does not resolve anything.
     */
    private val requestNotifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val requestId = pendingNotifRequestId ?: return@registerForActivityResult
            pendingNotifRequestId = null
            val out =
                JSONObject()
                    .put("ok", granted)
                    .put("permission", if (granted) "granted" else "denied")
            nativeBridge.resolve(requestId, out)
        }

    /**
     * One launcher serves two callers: a bridge request stored in pendingMediaRequestId and a
     * parked WebView PermissionRequest. A single result settles both.
     */
    private val requestMediaPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            pendingMediaRequestId?.let { requestId ->
                pendingMediaRequestId = null
                // A permission counts as denied only when the result holds an explicit false.
                // Otherwise it counts as allowed if the result is true, if it was already granted,
                // or if it was not part of this request. Example: needVideo is false and audio is
                // granted, so CAMERA is missing from results and cameraOk becomes true through the
                // missing-key test.
                val cameraOk = results[Manifest.permission.CAMERA] != false && (
                    results[Manifest.permission.CAMERA] == true ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ||
                        !results.containsKey(Manifest.permission.CAMERA)
                    )
                val micOk = results[Manifest.permission.RECORD_AUDIO] != false && (
                    results[Manifest.permission.RECORD_AUDIO] == true ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ||
                        !results.containsKey(Manifest.permission.RECORD_AUDIO)
                    )
                val ok = cameraOk && micOk
                nativeBridge.resolve(
                    requestId,
                    JSONObject()
                        .put("ok", ok)
                        .put("permission", if (ok) "granted" else "denied")
                )
            }
            // The parked WebView request is checked again against the current OS state, so it is
            // granted only for resources whose permission is now held.
            pendingWebPermissionRequest?.let { request ->
                pendingWebPermissionRequest = null
                grantWebPermissionIfAllowed(request)
            }
        }

    /**
     * Either precision is enough, and grants made before the prompt also count. Example: the user
     * allows approximate location only, so coarse is true, fine is false, and ok is true.
     */
    private val requestLocationPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            val fineOk =
                results[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    ) == PackageManager.PERMISSION_GRANTED
            val coarseOk =
                results[Manifest.permission.ACCESS_COARSE_LOCATION] == true ||
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ) == PackageManager.PERMISSION_GRANTED
            val ok = fineOk || coarseOk
            pendingLocationRequestId?.let { requestId ->
                pendingLocationRequestId = null
                nativeBridge.resolve(
                    requestId,
                    JSONObject()
                        .put("ok", ok)
                        .put("permission", if (ok) "granted" else "denied"),
                )
            }
            // The same result also answers a parked WebView geolocation prompt. The third
            // argument, retain, is false, so WebView does not remember the decision for this
            // origin.
            pendingGeoCallback?.let { cb ->
                val origin = pendingGeoOrigin
                pendingGeoCallback = null
                pendingGeoOrigin = null
                if (origin != null) {
                    cb.invoke(origin, ok, false)
                }
            }
        }

    /**
     * Views are looked up first, because the splash animation and setupWebView use them.
     * setupWebView runs before the page is restored or loaded, so settings, the bridge and both
     * clients are in place before any page script runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webview)
        splash = findViewById(R.id.splash)
        ensureNotificationChannel()
        startSplashAnimation()
        ensureStartupPermissions()
        setupWebView()

        // On recreation the saved back-forward list is restored instead of reloading the start
        // URL.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else {
            webView.loadUrl(resolveStartUrl(intent))
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // The page may handle back first. evaluateJavascript delivers the result
                    // JSON-encoded, so a boolean true arrives as "true", and the quoted form also
                    // accepts a string. Only when the page does not take the event does the
                    // activity step back in history or finish. This choice happens in the
                    // callback, after the script returns.
                    webView.evaluateJavascript(
                        "(function(){try{return !!(window.__ajhirHandleBack&&window.__ajhirHandleBack());}catch(e){return false;}})()",
                    ) { result ->
                        if (result == "true" || result == "\"true\"") return@evaluateJavascript
                        if (webView.canGoBack()) {
                            webView.goBack()
                        } else {
                            finish()
                        }
                    }
                }
            },
        )
    }

    /**
     * setIntent makes later getIntent calls see the new intent. A notification tap carries only an
     * extra and no data, so resolveStartUrl returns BASE_URL and the current page is kept instead
     * of reloaded.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val url = resolveStartUrl(intent)
        if (url != BASE_URL) {
            webView.loadUrl(url)
        }
    }

    private fun resolveStartUrl(intent: Intent?): String {
        val data = intent?.data ?: return BASE_URL
        val scheme = data.scheme?.lowercase() ?: return BASE_URL
        if (scheme != "https" && scheme != "http") return BASE_URL
        val host = data.host?.lowercase()
        val baseHost =
            try {
                Uri.parse(BASE_URL).host?.lowercase()
            } catch (_: Exception) {
                null
            }
        if (host == null || baseHost == null || host != baseHost) return BASE_URL
        // The encoded path is decoded once, falling back to path and then to an empty string. An
        // empty path fails every prefix test and gives BASE_URL.
        val path = Uri.decode(data.encodedPath ?: data.path ?: "")
        // Only selected paths on the app's own host are opened directly.
        if (!path.startsWith("/@") &&
            !path.startsWith("/%40") &&
            !path.startsWith("/join/")
        ) {
            return BASE_URL
        }
        return data.toString()
    }

    /**
     * Cancels the infinite splash animation and unregisters both screenshot watchers before the
     * activity is torn down.
     */
    override fun onDestroy() {
        splashAnimator?.cancel()
        stopScreenshotWatch()
        super.onDestroy()
    }

    /**
     * Starts by stopping any watchers already registered, so repeated calls leave one
     * registration. On API 34 and above, the system capture callback reports on the main executor.
     * On all versions a MediaStore observer with descendant notifications also sees per-image
     * URIs. A registration that throws leaves its field null, which stopScreenshotWatch handles.
     */
    private fun startScreenshotWatch() {
        stopScreenshotWatch()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                val callback = Activity.ScreenCaptureCallback { notifySecretScreenshotAttempt() }
                screenCaptureCallback = callback
                registerScreenCaptureCallback(mainExecutor, callback)
            } catch (_: Exception) {
                screenCaptureCallback = null
            }
        }
        try {
            val handler = android.os.Handler(android.os.Looper.getMainLooper())
            val observer =
                object : android.database.ContentObserver(handler) {
                    override fun onChange(selfChange: Boolean, uri: Uri?) {
                        // The observer stays registered until stopScreenshotWatch runs, so the
                        // flag is checked again on each change.
                        if (!secureScreenEnabled) return
                        if (uri != null && isScreenshotUri(uri)) {
                            notifySecretScreenshotAttempt()
                        }
                    }
                }
            contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                observer,
            )
            screenshotObserver = observer
        } catch (_: Exception) {
            screenshotObserver = null
        }
    }

    /**
     * Works when nothing is registered: null fields are skipped, and exceptions from unregistering
     * are swallowed so the rest of the teardown still runs.
     */
    private fun stopScreenshotWatch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            (screenCaptureCallback as? Activity.ScreenCaptureCallback)?.let { cb ->
                try {
                    unregisterScreenCaptureCallback(cb)
                } catch (_: Exception) {
                }
            }
            screenCaptureCallback = null
        }
        screenshotObserver?.let {
            try {
                contentResolver.unregisterContentObserver(it)
            } catch (_: Exception) {
            }
        }
        screenshotObserver = null
    }

    /**
     * Reads the display name and, on Android 10 and later, the relative folder; older versions
     * read the DATA file path. Both are lowercased. Example: a display name of Screenshot_001.png
     * becomes screenshot_001.png and matches. A null cursor, an empty cursor or any exception
     * gives false.
     */
    private fun isScreenshotUri(uri: Uri): Boolean {
        return try {
            contentResolver.query(
                uri,
                arrayOf(
                    MediaStore.Images.Media.DISPLAY_NAME,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        MediaStore.Images.Media.RELATIVE_PATH
                    } else {
                        MediaStore.Images.Media.DATA
                    },
                ),
                null,
                null,
                null,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return false
                val name = cursor.getString(0)?.lowercase().orEmpty()
                val path = cursor.getString(1)?.lowercase().orEmpty()
                name.contains("screenshot") ||
                    name.contains("screen_shot") ||
                    path.contains("screenshot")
            } ?: false
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Throttles reports. Events at 1000 ms and 2000 ms send one report, because the second comes
     * within 2500 ms; an event at 3600 ms sends another. The script runs through webView.post, and
     * it does nothing when the page defines no handler.
     */
    private fun notifySecretScreenshotAttempt() {
        val now = System.currentTimeMillis()
        if (now - lastScreenshotNotifyAt < 2500L) return
        lastScreenshotNotifyAt = now
        webView.post {
            webView.evaluateJavascript(
                "(function(){try{window.__ajhirSecretScreenshot&&window.__ajhirSecretScreenshot();}catch(e){}})()",
                null,
            )
        }
    }

    /**
     * Writes WebView history into the same bundle that onCreate later passes to restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    /**
     * Contacts are read at once when already permitted. Otherwise the id is queued. Example: ids a
     * and b arrive before the user answers; a launches the prompt, b only joins the queue, and the
     * single result resolves both.
     */
    fun requestNativeContacts(requestId: String) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            deliverContacts(requestId)
            return
        }
        pendingContactsRequestIds.add(requestId)
        if (pendingContactsRequestIds.size > 1) return
        requestContactsPermission.launch(Manifest.permission.READ_CONTACTS)
    }

    /**
     * Below Android 13 notifications need no runtime permission, so the request is reported as
     * granted without a prompt.
     */
    fun requestNativeNotificationPermission(requestId: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            nativeBridge.resolve(
                requestId,
                JSONObject()
                    .put("ok", true)
                    .put("permission", "granted"),
            )
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            nativeBridge.resolve(
                requestId,
                JSONObject()
                    .put("ok", true)
                    .put("permission", "granted"),
            )
            return
        }
        pendingNotifRequestId = requestId
        requestNotifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * The microphone is always checked, and the camera only when needVideo is true. Only the
     * permissions still missing are requested, and with none missing the request resolves as
     * granted at once.
     */
    fun requestNativeMediaPermissions(requestId: String, needVideo: Boolean) {
        val needed = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            needed.add(Manifest.permission.RECORD_AUDIO)
        }
        if (needVideo &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            needed.add(Manifest.permission.CAMERA)
        }
        if (needed.isEmpty()) {
            nativeBridge.resolve(
                requestId,
                JSONObject()
                    .put("ok", true)
                    .put("permission", "granted"),
            )
            return
        }
        pendingMediaRequestId = requestId
        requestMediaPermissions.launch(needed.toTypedArray())
    }

    /**
     * Either fine or coarse location counts as permission.
     */
    fun hasNativeLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun requestNativeLocationPermission(requestId: String) {
        if (hasNativeLocationPermission()) {
            nativeBridge.resolve(
                requestId,
                JSONObject()
                    .put("ok", true)
                    .put("permission", "granted"),
            )
            return
        }
        pendingLocationRequestId = requestId
        requestLocationPermissions.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
        )
    }

    /**
     * On Android 13 and later it returns without posting when notifications are not permitted. The
     * notification is posted at once with the app logo. If a remote icon URL exists, the same id
     * is posted again later with the downloaded bitmap, which replaces the first notification in
     * place.
     */
    fun showMessageNotification(
        title: String,
        body: String,
        tag: String,
        iconUrl: String? = null,
        brandIconUrl: String? = null,
        category: String = "message",
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        ensureNotificationChannel()
        val isCall = category == "call"

        // The extra carries the tag without a leading "call:", so tag "call:42" opens conversation
        // "42". SINGLE_TOP and CLEAR_TOP send the intent to the running instance through
        // onNewIntent. The intent has no data, so onNewIntent does not reload the page.
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_OPEN_CONVERSATION, tag.removePrefix("call:"))
        }
        // Using the tag hash as request code keeps one PendingIntent per tag, and
        // FLAG_UPDATE_CURRENT refreshes its extras when the same tag posts again.
        val pending = PendingIntent.getActivity(
            this,
            tag.hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The hash is masked to a non-negative value, and 0 becomes 1. Example: hash -5 becomes
        // 2147483643. cancelNotificationByTag repeats this exact derivation so that a tag maps to
        // the same id.
        val notifyId = tag.hashCode().and(0x7fffffff).let { if (it == 0) 1 else it }

        postSystemNotification(title, body, pending, notifyId, appLogoBitmap(), isCall)

        // iconUrl is preferred and brandIconUrl is the fallback. Blank strings count as missing.
        val remoteThumb = iconUrl?.takeIf { it.isNotBlank() }
            ?: brandIconUrl?.takeIf { it.isNotBlank() }
        if (!remoteThumb.isNullOrBlank()) {
            // The download runs on the shared single-thread executor. If it fails, the logo
            // version stays; if it succeeds, the repost happens back on the UI thread.
            ioExecutor.execute {
                val remote = downloadNotificationBitmap(remoteThumb) ?: return@execute
                runOnUiThread {
                    postSystemNotification(title, body, pending, notifyId, remote, isCall)
                }
            }
        }
    }

    /**
     * Must stay in step with the id derivation in showMessageNotification.
     */
    fun cancelNotificationByTag(tag: String) {
        val notifyId = tag.hashCode().and(0x7fffffff).let { if (it == 0) 1 else it }
        NotificationManagerCompat.from(this).cancel(notifyId)
    }

    private fun postSystemNotification(
        title: String,
        body: String,
        pending: PendingIntent,
        notifyId: Int,
        largeIcon: Bitmap?,
        isCall: Boolean,
    ) {
        // Calls and messages go to separate channels and groups. A blank title falls back to the
        // app name.
        val channelId =
            if (isCall) CHANNEL_CALLS else CHANNEL_MESSAGES
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title.ifBlank { getString(R.string.app_name) })
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(if (isCall) NotificationCompat.CATEGORY_CALL else NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pending)
            .setGroup(if (isCall) GROUP_CALLS else GROUP_MESSAGES)
            .setColor(ContextCompat.getColor(this, R.color.ic_launcher_background))

        // Call notifications cannot be swiped away, and they are removed automatically after 60
        // seconds.
        if (isCall) {
            builder.setOngoing(true)
            builder.setTimeoutAfter(60000L)
        }

        largeIcon?.let { builder.setLargeIcon(it) }

        NotificationManagerCompat.from(this).notify(notifyId, builder.build())
    }

    /**
     * Tries the logo drawable, then the launcher mipmap. The size is 64 dp but never below 96 px.
     * Example: density 1.0 gives 64, which is raised to 96; density 3.0 gives 192.
     */
    private fun appLogoBitmap(): Bitmap? {
        return try {
            val drawable =
                ContextCompat.getDrawable(this, R.drawable.ic_launcher_logo)
                    ?: ContextCompat.getDrawable(this, R.mipmap.ic_launcher)
                    ?: return null
            val size = (64 * resources.displayMetrics.density).toInt().coerceAtLeast(96)
            drawable.toBitmap(size, size, Bitmap.Config.ARGB_8888)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Uses 6-second connect and read timeouts and the same size rule as appLogoBitmap. Content
     * that cannot be decoded, or any exception, gives null. The original bitmap is recycled only
     * when scaling produced a different object.
     */
    private fun downloadNotificationBitmap(url: String): Bitmap? {
        return try {
            val conn =
                (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6_000
                    readTimeout = 6_000
                    instanceFollowRedirects = true
                    setRequestProperty("Accept", "image/*")
                }
            conn.inputStream.use { input ->
                val raw = BitmapFactory.decodeStream(input) ?: return null
                val size = (64 * resources.displayMetrics.density).toInt().coerceAtLeast(96)
                if (raw.width == size && raw.height == size) {
                    raw
                } else {
                    val scaled = Bitmap.createScaledBitmap(raw, size, size, true)
                    if (scaled != raw) {
                        raw.recycle()
                    }
                    scaled
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Any exception from reading contacts becomes an error reply whose message is the exception
     * text, or READ_FAILED when there is none, together with an empty contacts array.
     */
    private fun deliverContacts(requestId: String) {
        try {
            val contacts = nativeBridge.readDeviceContacts()
            nativeBridge.resolve(
                requestId,
                JSONObject()
                    .put("ok", true)
                    .put("contacts", contacts),
            )
        } catch (e: Exception) {
            nativeBridge.resolve(
                requestId,
                JSONObject()
                    .put("ok", false)
                    .put("error", e.message ?: "READ_FAILED")
                    .put("contacts", JSONArray()),
            )
        }
    }

    /**
     * Channels exist from Android 8.0 onward. Creating a channel id that already exists is
     * allowed, so showMessageNotification can call this before every post.
     */
    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val messages =
            NotificationChannel(
                CHANNEL_MESSAGES,
                "پیام\u200cها",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "اعلان پیام\u200cهای جدید آژیر گپ"
                enableVibration(true)
                setShowBadge(true)
            }
        val calls =
            NotificationChannel(
                CHANNEL_CALLS,
                "تماس\u200cها",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "اعلان تماس صوتی و تصویری"
                enableVibration(true)
                setShowBadge(true)
            }
        manager.createNotificationChannel(messages)
        manager.createNotificationChannel(calls)
    }

    /**
     * The logo fades in over 500 ms and grows from 0.82 to full size over 700 ms. Meanwhile the
     * ring turns once every 2.4 s and pulses between 0.95 and 1.08 every 1.2 s each way, without
     * end. Because those parts repeat forever, the set never finishes by itself and has to be
     * cancelled.
     */
    private fun startSplashAnimation() {
        val logo = splash.findViewById<ImageView>(R.id.splash_logo)
        val ring = splash.findViewById<View>(R.id.splash_ring_outer)

        // The starting values are applied before the animators start, so the first frame does not
        // show the logo at full size.
        logo.scaleX = 0.82f
        logo.scaleY = 0.82f
        logo.alpha = 0f

        val logoFade =
            ObjectAnimator.ofFloat(logo, View.ALPHA, 0f, 1f).apply {
                duration = 500L
            }
        val logoScaleX =
            ObjectAnimator.ofFloat(logo, View.SCALE_X, 0.82f, 1f).apply {
                duration = 700L
                interpolator = AccelerateDecelerateInterpolator()
            }
        val logoScaleY =
            ObjectAnimator.ofFloat(logo, View.SCALE_Y, 0.82f, 1f).apply {
                duration = 700L
                interpolator = AccelerateDecelerateInterpolator()
            }

        val ringRotate =
            ObjectAnimator.ofFloat(ring, View.ROTATION, 0f, 360f).apply {
                duration = 2400L
                repeatCount = ObjectAnimator.INFINITE
                interpolator = LinearInterpolator()
            }
        val ringPulseX =
            ObjectAnimator.ofFloat(ring, View.SCALE_X, 0.95f, 1.08f).apply {
                duration = 1200L
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
                interpolator = AccelerateDecelerateInterpolator()
            }
        val ringPulseY =
            ObjectAnimator.ofFloat(ring, View.SCALE_Y, 0.95f, 1.08f).apply {
                duration = 1200L
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
                interpolator = AccelerateDecelerateInterpolator()
            }

        splashAnimator =
            AnimatorSet().apply {
                playTogether(
                    logoFade,
                    logoScaleX,
                    logoScaleY,
                    ringRotate,
                    ringPulseX,
                    ringPulseY,
                )
                start()
            }
    }

    /**
     * Requests only the missing permissions among camera, microphone and notifications, and does
     * nothing when all are held.
     */
    private fun ensureStartupPermissions() {
        val needed = mutableListOf<String>()
        val all =
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS,
            )
        for (p in all) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                needed.add(p)
            }
        }
        if (needed.isNotEmpty()) {
            requestStartupPermissions.launch(needed.toTypedArray())
        }
    }

    /**
     * The bridge is created first, because the JavaScript interface and every result launcher use
     * it. addJavascriptInterface exposes it to page scripts as window.AjhirNative.
     */
    private fun setupWebView() {
        nativeBridge = AjhirNativeBridge(this, webView)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            mediaPlaybackRequiresUserGesture = false
            setGeolocationEnabled(true)
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        webView.addJavascriptInterface(nativeBridge, "AjhirNative")
        webView.webViewClient =
            object : WebViewClient() {
                // Links with the same scheme, host and port as BASE_URL stay in the WebView. Any
                // other link goes to an ACTION_VIEW intent, and true is returned even if no app
                // can open it, so the WebView itself never loads the outside page.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?,
                ): Boolean {
                    val uri = request?.url ?: return false
                    if (isAppOrigin(uri, BASE_URL)) return false
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (_: Exception) {
                    }
                    return true
                }

                // Both this method and onReceivedIcon try to hide the splash. The first call with
                // an app URL wins, and later calls return early.
                override fun onPageFinished(view: WebView?, url: String?) {
                    hideSplashWhenReady(url, BASE_URL)
                }
            }
        webView.webChromeClient =
            object : WebChromeClient() {
                // Any earlier unanswered callback gets null before being replaced, so the page
                // that asked first still receives an answer.
                override fun onShowFileChooser(
                    view: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?,
                ): Boolean {
                    fileCallback?.onReceiveValue(null)
                    fileCallback = filePathCallback
                    pickFile.launch("*/*")
                    return true
                }

                // Runs on the UI thread, which the result launcher and the grant calls need. When
                // OS permissions are already held, the request is settled at once. Otherwise a
                // previously parked request is denied, this one is parked, and only the missing
                // permissions are requested.
                override fun onPermissionRequest(request: PermissionRequest?) {
                    runOnUiThread {
                        if (request == null) return@runOnUiThread
                        val neededOs = mutableListOf<String>()
                        val wantsCamera =
                            request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                        val wantsAudio =
                            request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                        if (wantsCamera &&
                            ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) !=
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            neededOs.add(Manifest.permission.CAMERA)
                        }
                        if (wantsAudio &&
                            ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) !=
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            neededOs.add(Manifest.permission.RECORD_AUDIO)
                        }
                        if (neededOs.isEmpty()) {
                            grantWebPermissionIfAllowed(request)
                        } else {
                            pendingWebPermissionRequest?.deny()
                            pendingWebPermissionRequest = request
                            requestMediaPermissions.launch(neededOs.toTypedArray())
                        }
                    }
                }

                // A blank origin or a missing callback returns without prompting. With location
                // already permitted, the origin is allowed at once without being retained.
                override fun onGeolocationPermissionsShowPrompt(
                    origin: String?,
                    callback: GeolocationPermissions.Callback?,
                ) {
                    if (origin == null || origin.isBlank() || callback == null) return
                    runOnUiThread {
                        if (hasNativeLocationPermission()) {
                            callback.invoke(origin, true, false)
                        } else {
                            pendingGeoOrigin = origin
                            pendingGeoCallback = callback
                            requestLocationPermissions.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                ),
                            )
                        }
                    }
                }

                override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
                    super.onReceivedIcon(view, icon)
                    hideSplashWhenReady(view?.url, BASE_URL)
                }
            }
    }

    private fun isAppOrigin(uri: Uri, baseUrl: String): Boolean {
        val base =
            try {
                Uri.parse(baseUrl)
            } catch (_: Exception) {
                return false
            }
        val scheme = uri.scheme?.lowercase() ?: return false
        val host = uri.host?.lowercase() ?: return false
        return scheme == base.scheme?.lowercase() &&
            host == base.host?.lowercase() &&
            uri.port == base.port
    }

    /**
     * Acts only once, only while the splash is visible, and only for a URL that starts with
     * baseUrl, so an about:blank load does not hide it. The splash fades and slightly enlarges
     * over 420 ms, then becomes GONE.
     */
    private fun hideSplashWhenReady(url: String?, baseUrl: String) {
        if (splashHidden || splash.visibility != View.VISIBLE) return
        val current = url ?: return
        if (!current.startsWith(baseUrl)) return
        splashHidden = true
        splashAnimator?.cancel()
        splash.animate()
            .alpha(0f)
            .scaleX(1.04f)
            .scaleY(1.04f)
            .setDuration(420L)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction { splash.visibility = View.GONE }
            .start()
    }

    /**
     * A blank URL is rejected at once. Otherwise the work runs on the shared executor, and each
     * error("...") message, such as DOWNLOAD_FAILED or INSERT_FAILED, becomes the reported error.
     * A file counts as video if the MIME type starts with video/ or the name contains .mp4 or
     * .webm. Example: an empty MIME type with the name clip.MP4 saves as video/mp4 under Movies.
     */
    fun saveMediaToGallery(requestId: String, urlOrDataUrl: String, mimeType: String, fileName: String) {
        if (urlOrDataUrl.isBlank()) {
            nativeBridge.resolve(
                requestId,
                JSONObject()
                    .put("ok", false)
                    .put("error", "INVALID_URL"),
            )
            return
        }
        ioExecutor.execute {
            try {
                val bytes = downloadMediaBytes(urlOrDataUrl) ?: error("DOWNLOAD_FAILED")
                val isVideo =
                    mimeType.startsWith("video/") ||
                        fileName.contains(".mp4", ignoreCase = true) ||
                        fileName.contains(".webm", ignoreCase = true)
                val collection =
                    if (isVideo) {
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    } else {
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    }
                val resolvedMime =
                    mimeType.ifBlank {
                        if (isVideo) "video/mp4" else "image/jpeg"
                    }
                val values =
                    ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName.ifBlank { if (isVideo) "video" else "image" })
                        put(MediaStore.MediaColumns.MIME_TYPE, resolvedMime)
                        // On Android 10 and later, IS_PENDING=1 keeps the new item hidden from
                        // other apps until the bytes are written, and the update below clears it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val folder =
                                if (isVideo) {
                                    Environment.DIRECTORY_MOVIES
                                } else {
                                    Environment.DIRECTORY_PICTURES
                                }
                            put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
                            put(MediaStore.MediaColumns.IS_PENDING, 1)
                        }
                    }
                val uri =
                    contentResolver.insert(collection, values) ?: error("INSERT_FAILED")
                // A null output stream falls through to WRITE_FAILED.
                contentResolver.openOutputStream(uri)?.use { out ->
                    out.write(bytes)
                    out.flush()
                } ?: error("WRITE_FAILED")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    contentResolver.update(uri, values, null, null)
                }
                nativeBridge.resolve(
                    requestId,
                    JSONObject().put("ok", true),
                )
            } catch (e: Exception) {
                nativeBridge.resolve(
                    requestId,
                    JSONObject()
                        .put("ok", false)
                        .put("error", e.message ?: "GALLERY_SAVE_FAILED"),
                )
            }
        }
    }

    /**
     * For a data URL, everything after the first comma is decoded as Base64, for example the
     * payload of "data:image/png;base64,...". An http URL is fetched with 30 s connect and 60 s
     * read timeouts and with the WebView's cookies for that URL. A status outside 200-299, or any
     * exception, gives null.
     */
    private fun downloadMediaBytes(url: String): ByteArray? {
        return try {
            if (url.startsWith("data:", ignoreCase = true)) {
                return Base64.decode(url.substringAfter(','), Base64.DEFAULT)
            }
            val conn =
                (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 30_000
                    readTimeout = 60_000
                    instanceFollowRedirects = true
                    setRequestProperty("Accept", "*/*")
                    CookieManager.getInstance().getCookie(url)?.let {
                        if (it.isNotBlank()) setRequestProperty("Cookie", it)
                    }
                }
            if (conn.responseCode !in 200..299) {
                conn.disconnect()
                null
            } else {
                conn.inputStream.use { it.readBytes() }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Video and audio permissions are each checked only if the request asks for them. When both
     * checks pass, only video capture, audio capture and protected-media resources are granted and
     * any others are dropped; with none of those left, the request is denied. Example: an
     * audio-only request with the microphone granted is granted just audio capture.
     */
    private fun grantWebPermissionIfAllowed(request: PermissionRequest) {
        val wantsCamera =
            request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        val wantsAudio =
            request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        val cameraOk =
            !wantsCamera ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        val audioOk =
            !wantsAudio ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        if (cameraOk && audioOk) {
            val allowed =
                request.resources.filter {
                    it == PermissionRequest.RESOURCE_VIDEO_CAPTURE ||
                        it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                        it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID
                }
            if (allowed.isNotEmpty()) {
                request.grant(allowed.toTypedArray())
            } else {
                request.deny()
            }
        } else {
            request.deny()
        }
    }

    /**
     * True only when canAuthenticate returns success for weak biometrics, so it is also false when
     * hardware exists but nothing is enrolled.
     */
    fun hasBiometricHardware(): Boolean {
        val manager = BiometricManager.from(this)
        return manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * A second call overwrites the stored id, and the next callback resolves whichever id is
     * stored then. Without DEVICE_CREDENTIAL among the allowed authenticators, BiometricPrompt
     * requires a negative button. Pressing that button ends in onAuthenticationError, whose text
     * becomes the reported error.
     */
    fun requestBiometricAuth(requestId: String) {
        if (!hasBiometricHardware()) {
            nativeBridge.resolve(
                requestId,
                JSONObject()
                    .put("ok", false)
                    .put("error", "BIOMETRIC_UNAVAILABLE"),
            )
            return
        }
        pendingBiometricRequestId = requestId
        val promptInfo =
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.app_name))
                .setSubtitle("باز کردن قفل اپ")
                .setNegativeButtonText("انصراف")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .build()
        val prompt =
            BiometricPrompt(
                this,
                ContextCompat.getMainExecutor(this),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        val id = pendingBiometricRequestId
                        pendingBiometricRequestId = null
                        id?.let {
                            nativeBridge.resolve(
                                it,
                                JSONObject().put("ok", true),
                            )
                        }
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        val id = pendingBiometricRequestId
                        pendingBiometricRequestId = null
                        id?.let {
                            nativeBridge.resolve(
                                it,
                                JSONObject()
                                    .put("ok", false)
                                    .put("error", errString.toString()),
                            )
                        }
                    }

                    // One rejected attempt leaves the prompt open, so nothing is resolved here.
                    // The final outcome arrives through success or error.
                    override fun onAuthenticationFailed() = Unit
                },
            )
        prompt.authenticate(promptInfo)
    }

    companion object {
        const val CHANNEL_MESSAGES: String = "ajhir_messages"
        const val CHANNEL_CALLS: String = "ajhir_calls"
        const val GROUP_MESSAGES: String = "ajhir_messages_group"
        const val GROUP_CALLS: String = "ajhir_calls_group"
        const val EXTRA_OPEN_CONVERSATION: String = "open_conversation"

        /**
         * Used by the start-URL check, the origin test for link handling and the splash hiding
         * rule.
         */
        private const val BASE_URL = "https://web.chatapp.example"

        /**
         * A single thread shared by notification icon downloads and gallery saves, so these tasks
         * run one at a time in submission order. It lives in the companion, so all activity
         * instances share it.
         */
        private val ioExecutor = Executors.newSingleThreadExecutor()
    }
}
