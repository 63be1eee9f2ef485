/*
 * Robolectric tests of the bridge's saveToGallery. The save helper calls it and waits for the
 * resolve payload. The shadow content resolver records each MediaStore insert and captures the
 * bytes written for a registered URI, so the tests can check where each file went and what it
 * contained. A local HTTP server serves the downloadable media.
 */
package top.belretix.ajhir

import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    /**
     * These are field initialisers, so each test method launches its own activity and resolver
     * shadow.
     */
    private val activity = launch()
    private val resolver = shadowOf(activity.contentResolver)

    /**
     * Blocks until the bridge has evaluated its resolve call for this id, then returns that
     * payload.
     */
    private fun save(id: String, payload: String): JSONObject {
        activity.bridge.saveToGallery(id, payload)
        return activity.resolved(id)
    }

    @Test
    fun videosByNameGoToMoviesAndDataUrlImagesToPictures() {
        val photo = byteArrayOf(1, 2, 3)
        val server = serve("/clip.mp4", "video/mp4", byteArrayOf(4, 5))
        val written = ByteArrayOutputStream()
        // The shadow resolver numbers its inserts from 1: the video is 1, the image 2.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), written)
        try {
            val url = "http://127.0.0.1:${server.address.port}"
            // The mimeType is empty, yet the insert below is typed video/mp4 and goes to Movies,
            // so the type comes from the file name.
            assertEquals("""{"ok":true}""", save("v1", """{"url":"$url/clip.mp4","mimeType":"","fileName":"clip.mp4"}""").toString())
            // A data URL carrying the three photo bytes in base64. They reach the captured stream
            // decoded, without any download.
            val data = "data:image/png;base64," + Base64.encodeToString(photo, Base64.NO_WRAP)
            assertEquals("""{"ok":true}""", save("i1", """{"url":"$data","mimeType":"image/png","fileName":"me.png"}""").toString())
        } finally {
            server.stop(0)
        }
        // The destructuring needs at least two recorded inserts, the video's first.
        val (video, image) = resolver.insertStatements
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video.uri)
        assertEquals(Environment.DIRECTORY_MOVIES, video.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("video/mp4", video.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image.uri)
        assertEquals(Environment.DIRECTORY_PICTURES, image.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertArrayEquals(photo, written.toByteArray())
    }

    @Test
    fun blankMissingAndUnparsableMediaResolveOkFalse() {
        val server = serve("/there.jpg", "image/jpeg", byteArrayOf(1))
        try {
            val missing = "http://127.0.0.1:${server.address.port}/gone.jpg"
            // A URL that is only a space resolves with INVALID_URL.
            assertEquals("""{"ok":false,"error":"INVALID_URL"}""", save("e1", """{"url":" "}""").toString())
            // The server answers 404 for any other path, which resolves with DOWNLOAD_FAILED.
            assertEquals("""{"ok":false,"error":"DOWNLOAD_FAILED"}""", save("e2", """{"url":"$missing"}""").toString())
            // A payload that is not JSON still resolves, with ok false.
            assertFalse(save("e3", "not json").getBoolean("ok"))
        } finally {
            server.stop(0)
        }
        // None of the failures created a MediaStore entry.
        assertEquals(0, resolver.insertStatements.size)
    }
}
