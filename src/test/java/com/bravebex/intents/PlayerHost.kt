/*
 * Base class for host tests that need the running CardboardActivity, a thumbnail directory, bitmap
 * helpers and a fake MediaStore. `freshMediaFilter` clears IntentFilterHelper's private static
 * one-shot flag by reflection. `await` polls a condition while draining the main looper, so work
 * posted back from background threads gets to run. `image` writes a real PNG under DCIM and
 * returns the MediaStore columns for it, which `mediaStore` loads into MediaStoreProvider. The
 * provider answers id lookups, GROUP BY bucket queries and column-equals-argument queries, and can
 * be made to fail for one bucket.
 */
package com.bravebex.intents

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.bravebex.HostTest
import com.bravebex.android_core.storage.ThumbnailManager
import com.bravebex.vr.CardboardActivity
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Lets IntentFilterHelper read one more intent, as in a new process. */
internal fun freshMediaFilter() =
        IntentFilterHelper::class.java.getDeclaredField("initMedia").apply { isAccessible = true }.setBoolean(null, false)

/** The running Cardboard player activity, with Unity's setup, and the media store's host part. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class PlayerHost : HostTest() {
    protected lateinit var activity: CardboardActivity
    protected val storage: File get() = Environment.getExternalStorageDirectory()

    @Before
    fun startPlayer() {
        activity = Robolectric.buildActivity(CardboardActivity::class.java).setup().get()
        // Thumbnails are written under the activity's external files directory, which is the
        // location the tests check.
        ThumbnailManager.applicationDataPath = activity.getExternalFilesDir(null)!!.path
    }

    // Times out after 10 s of wall-clock time with "no answer"; each round sleeps 10 ms and then
    // runs everything pending on the main looper.
    protected fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no answer" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    // Pixels are filled row by row: for w = 30, index 35 is x = 5, y = 1.
    protected fun bitmap(w: Int, h: Int, color: (Int, Int) -> Int): Bitmap =
            Bitmap.createBitmap(IntArray(w * h) { color(it % w, it / w) }, w, h, Bitmap.Config.ARGB_8888)

    // Creates the parent directories and returns the file, so it can be chained after resolve.
    protected fun File.write(b: Bitmap, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG) = apply {
        parentFile!!.mkdirs()
        outputStream().use { b.compress(format, 100, it) }
    }

    // Registered under the "media" authority, which MediaStore URIs use, so queries on them reach
    // this fake.
    protected fun mediaStore(vararg rows: Map<String, Any>) =
            Robolectric.buildContentProvider(MediaStoreProvider::class.java).create("media").get().also { it.rows += rows }

    protected fun image(id: Long, bucket: String, name: String, w: Int, h: Int): Map<String, Any> {
        // Each column gets its own colour, so the file is not one flat colour.
        val file = storage.resolve("DCIM/$bucket/$name").write(bitmap(w, h) { x, _ -> 0xFF000000.toInt() + x * 3 })
        // datetaken reuses the id, so the date order matches the id order.
        return mapOf("_id" to id, "bucket_id" to "b$bucket", "bucket_display_name" to bucket, "datetaken" to id,
                "_data" to file.path, "width" to w, "height" to h, "_display_name" to name)
    }
}

class MediaStoreProvider : ContentProvider() {
    val rows = ArrayList<Map<String, Any>>()
    var failingBucket: String? = null

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
        // A null selection means an id lookup from the URI's last path segment; a GROUP BY
        // selection gives one row per bucket_id, reversed; any other selection is read as
        // "column=?" and matched against the first argument, and the failing bucket throws after
        // filtering.
        val found = when {
            s == null -> rows.filter { it["_id"].toString() == uri.lastPathSegment }
            s.contains("GROUP BY") -> rows.distinctBy { it["bucket_id"] }.reversed()
            else -> rows.filter { it[s.substringBefore("=").trim()] == a!![0] }
                    .also { check(a!![0] != failingBucket) { "query failed" } }
        }
        // Columns follow the projection, so a key missing from a row, such as a removed width,
        // comes back as null.
        return MatrixCursor(p).apply { found.forEach { r -> addRow(p!!.map { r[it] }) } }
    }

    override fun getType(uri: Uri) = "image/png"
    /**
     * Opens the file of the row whose id matches the URI's last segment, read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
            File(rows.first { it["_id"].toString() == uri.lastPathSegment }["_data"] as String), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}
