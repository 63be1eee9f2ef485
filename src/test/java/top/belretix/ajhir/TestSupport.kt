package top.belretix.ajhir

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

const val BASE = "https://web.chatapp.example"

fun launch(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper until [done], for work that a background thread hands back; 10 s at most. */
fun awaitMain(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    do idle(10) while (!done() && System.currentTimeMillis() < deadline)
}

val MainActivity.web: ShadowWebView get() = shadowOf(findViewById<WebView>(R.id.webview))

/** Answers the pending permission request as the system does, granting the permissions when [granted]. */
fun MainActivity.answerPermissions(granted: Boolean): List<String> {
    val request = shadowOf(this).nextStartedActivityForResult.intent
    val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
    if (granted) shadowOf(application).grantPermissions(*names)
    val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    val answer = Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
    shadowOf(this).receiveResult(request, Activity.RESULT_OK, answer)
    idle()
    return names.toList()
}

val MainActivity.bridge: AjhirNativeBridge get() = web.getJavascriptInterface("AjhirNative") as AjhirNativeBridge

/** The payload that the bridge handed to the page's __ajhirNativeResolve for [id]. */
fun MainActivity.resolved(id: String): JSONObject {
    val call = "window.__ajhirNativeResolve(${JSONObject.quote(id)},"
    awaitMain { web.lastEvaluatedJavascript?.contains(call) == true }
    return JSONObject(web.lastEvaluatedJavascript.substringAfter(call).removeSuffix(")"))
}

/** A local HTTP server that answers [path] with [body], and 404 otherwise. */
fun serve(path: String, type: String, body: ByteArray): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val found = exchange.requestURI.path == path
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) body.size.toLong() else -1)
            if (found) exchange.responseBody.write(body)
            exchange.close()
        }
        start()
    }

/** The device's part: a provider that answers every query with [rows], columns in the projection's order. */
class RowsProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply { rows.forEach { addRow(it) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        var rows = listOf<Array<String>>()
    }
}
