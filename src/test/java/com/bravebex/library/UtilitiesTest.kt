/*
 * Exercises the math, stream, disk-cache and Kotlin helper functions of the utility code, each
 * test driving a group of helpers with small hand-worked inputs. The interpolation, angle and
 * quaternion checks compare against numbers that can be traced by hand. The cache checks go from a
 * missing file to a written PNG and back again. The helper checks cover view visibility,
 * substrings, HTML conversion and executor submission, including the cases where a helper swallows
 * a failure or lets it through.
 */
package com.bravebex.library

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Environment
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import com.bravebex.HostTest
import com.bravebex.basevr.framework.Utilities
import com.bravebex.executeSafe
import com.bravebex.framework.cast
import com.bravebex.framework.safe
import com.bravebex.framework.toList
import com.bravebex.infrastructure.tools.HtmlUtils
import com.bravebex.main.*
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper

class UtilitiesTest : HostTest() {
    /**
     * Shorthand that builds a FloatArray from its arguments.
     */
    private fun f(vararg v: Float) = v

    @Test
    fun interpolationAnglesAndVectors() {
        // 5 within 0..10 maps to 1.5 within 0..3, and the Int version truncates that to 1.
        assertEquals(1, Utilities.interpolate(5, 0, 10, 0, 3))
        // An input range of zero width returns the start of the output range, 7, instead of
        // dividing by zero.
        assertEquals(7, Utilities.interpolate(3, 3, 3, 7, 9))
        assertEquals(0.75, Utilities.interpolate(5L, 0L, 10L, 0.0, 1.5), 1e-9)
        assertEquals(2.5f, Utilities.interpolate(5, 0, 10, 0f, 5f))
        assertEquals(25f, Utilities.interpolate(15f, 10f, 20f, 20f, 30f))
        val times = f(0f, 10f, 20f)
        // The values 0, 100 and 40 sit at times 0, 10 and 20. Time 5 gives 50 and time 15 gives
        // 70, while times before the first or after the last clamp to 0 and 40.
        assertEquals(listOf(0f, 50f, 100f, 70f, 40f), listOf(-1f, 5f, 10f, 15f, 30f).map { Utilities.interpolate(f(0f, 100f, 40f), times, it) })
        // A one-value array set against three times gives 0.
        assertEquals(0f, Utilities.interpolate(f(1f), times, 5f))
        // The result is the second angle minus the first, wrapped into ±π: 6.2 − 0.1 = 6.1, and
        // subtracting 2π ≈ 6.2832 gives −0.1832. The pair (2, 1) giving −1 confirms the order.
        assertEquals(-0.1832f, Utilities.getDifferenceAngle(0.1f, 6.2f), 1e-4f)
        assertEquals(0.1832f, Utilities.getDifferenceAngle(6.2f, 0.1f), 1e-4f)
        assertEquals(-1f, Utilities.getDifferenceAngle(2f, 1f), 1e-6f)
        // Radius 5 and chord 8 give 5 − √(25 − 4²) = 2.
        assertEquals(2f, Utilities.getSagitta(5f, 8f))
        assertEquals(Math.PI / 4, Utilities.getAngle(2.0, 2.0, 1.0, 1.0, 1.0, 3.0), 1e-9)
        // Component 0 is the lowest byte of 0xFF8000, so indices 0, 1 and 2 give 0x00, 0x80 and
        // 0xFF scaled to 0..1.
        assertEquals(listOf(0f, 0x80 / 255f, 1f), (0..2).map { Utilities.getColorComponent(0xFF8000, it) })
        // 1·4 + 2·5 + 3·6 = 32.
        assertEquals(32f, Utilities.dotProduct(f(1f, 2f, 3f), f(4f, 5f, 6f)))
        val out = f(9f, 9f)
        // A zero-length vector leaves the output array untouched.
        Utilities.normalizeVector(f(0f, 0f), out)
        assertArrayEquals(f(9f, 9f), out, 0f)
        // (3, −4) has length 5, so it becomes (0.6, −0.8).
        Utilities.normalizeVector(f(3f, -4f), out)
        assertArrayEquals(f(.6f, -.8f), out, 1e-6f)
        val q = f(0f, 0f, 0f, 0f)
        // One target array for two calls: the first must leave it as it was.
        val end = f(0f, 0f, 1f, 0f)
        repeat(2) {
            // Halfway from the identity to a half turn about z is a quarter turn: (0, 0, sin 45°,
            // cos 45°).
            Utilities.interpolateQuaternion(f(0f, 0f, 0f, 1f), end, 0.5f, q)
            assertArrayEquals(f(0f, 0f, .70710677f, .70710677f), q, 1e-6f)
        }
        // This end has a negative dot product with the start, so the path goes to its negation (0,
        // 0, −0.6, 0.8). The halfway sum (0, 0, −0.3, 0.9), normalised, gives the expected values.
        Utilities.interpolateQuaternion(f(0f, 0f, 0f, 1f), f(0f, 0f, .6f, -.8f), 0.5f, q)
        assertArrayEquals(f(0f, 0f, -.31622776f, .9486833f), q, 1e-6f)
        // With a factor of 1.5, q is expected to still hold the previous call's result.
        Utilities.interpolateQuaternion(f(0f, 0f, 0f, 1f), f(0f, 0f, 1f, 0f), 1.5f, q)
        assertArrayEquals(f(0f, 0f, -.31622776f, .9486833f), q, 1e-6f)
    }

    @Test
    fun readsAndBitmapDiskCache() {
        // Each ż is two UTF-8 bytes, so the input is over 12,000 bytes and must decode whole.
        val text = "ż".repeat(6000) + "end"
        assertEquals(text, Utilities.readString(text.byteInputStream()))
        val broken = object : InputStream() { override fun read(): Int = throw IOException() }
        // A read failure gives null from both readers instead of an exception.
        assertNull(Utilities.readString(broken))
        assertNull(broken.safetyRead())
        var closed = false
        // safetyRead keeps the newline and closes the stream it was given.
        assertEquals("a\nb", object : InputStream() {
            val data = "a\nb".byteInputStream()
            override fun read() = data.read()
            override fun close() { closed = true }
        }.safetyRead())
        assertTrue(closed)
        val url = "http://127.0.0.1/p.png"
        val file = Utilities.getCachedBitmapFile(app, "thumbs", url)
        // The cached file is named by the URL's hashCode, under the named folder of the external
        // cache directory.
        assertEquals(File(app.externalCacheDir, "thumbs/${url.hashCode()}"), file)
        val cache = { listOf(Utilities.existsCachedBitmap(app, "thumbs", url), Utilities.getCachedBitmap(app, "thumbs", url)?.width) }
        assertEquals(listOf(false, null), cache())
        // Deleting a file that does not exist reports false.
        assertFalse(Utilities.deleteCachedBitmap(app, "thumbs", url))
        file.parentFile!!.mkdirs()
        // A 3×2 PNG is written straight to the cache path; the getters then find it and decode it
        // with width 3.
        file.outputStream().use { Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertEquals(listOf(true, 3), cache())
        assertTrue(Utilities.deleteCachedBitmap(app, "thumbs", url))
        assertEquals(listOf(false, null), cache())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true)
        // With external storage unmounted and removable, the cache directory falls back to the
        // app's internal cache.
        assertEquals(File(app.cacheDir, "thumbs/1"), Utilities.getDiskCacheDir(app, "thumbs/1"))
    }

    @Test
    fun kotlinHelpers() {
        var ran = false
        // safe runs the block and swallows the exception it throws.
        safe { ran = true; throw IllegalStateException() }
        assertTrue(ran)
        // An Error is not swallowed, so the AssertionError reaches the test.
        assertThrows(AssertionError::class.java) { safe { throw AssertionError() } }
        assertEquals(listOf("a", 2), JSONArray("[\"a\",2]").toList())
        assertEquals(listOf("x"), listOf<Any>("x").cast<String>())
        val view = View(app)
        val states = mutableListOf<Int>()
        // setVisible(false) gives GONE and setInvisible(true) gives INVISIBLE, while either call
        // with the opposite flag gives VISIBLE.
        for (step in listOf({ view.setVisible(false) }, { view.setInvisible(true) }, { view.setVisible(true) }, { view.setInvisible(false) })) {
            step()
            states += view.visibility
        }
        assertEquals(listOf(View.GONE, View.INVISIBLE, View.VISIBLE, View.VISIBLE), states)
        // A null receiver is a no-op, and isVisible on null is false.
        null.setVisible(true)
        assertFalse(null.isVisible())
        val label = TextView(app)
        // An empty text hides the label with GONE.
        label.setTextOrHide("")
        assertEquals(View.GONE, label.visibility)
        label.setTextOrHide("t")
        assertEquals(View.VISIBLE to "t", label.visibility to label.text.toString())
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        view.setAnimatedVisible(false)
        // Hiding with animation keeps the view visible until the fade ends; after 300 ms of looper
        // time it is GONE with alpha 0.
        assertEquals(View.VISIBLE, view.visibility)
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals(View.GONE to 0f, view.visibility to view.alpha)
        // fromStart resets alpha to 0 before fading in, so the view is visible but transparent
        // until the fade completes.
        view.setAnimatedVisible(true, fromStart = true)
        assertEquals(View.VISIBLE to 0f, view.visibility to view.alpha)
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals(1f, view.alpha)
        // Ranges are inclusive and index pairs are end-exclusive, so 1..3 is "ell" but (1, 3) is
        // "el". Any reversed or out-of-bounds bound returns the whole string, which is why 1..5
        // gives "hello" while (1, 5) gives "ello".
        val subs = listOf("hello".safetySubstring(1..3), "hello".safetySubstring(1..5), "hello".safetySubstring(3..1),
            "hello".safetySubstring(1, 3), "hello".safetySubstring(3, 1), "hello".safetySubstring(-1, 2), "hello".safetySubstring(1, 9), "hello".safetySubstring(1, 5))
        assertEquals(listOf("ell", "hello", "hello", "el", "hello", "hello", "hello", "ello"), subs)
        // The plain-text form drops tags and decodes entities.
        assertEquals("a & b", HtmlUtils.fromHtmlToString("<b>a</b> &amp; b"))
        val spanned = HtmlUtils.fromHtmlToSpanned("<b>a</b> b")
        val bold = spanned.getSpans(0, spanned.length, StyleSpan::class.java).single()
        // The bold span covers only the first character, "a".
        assertEquals(listOf(Typeface.BOLD, 0, 1), listOf(bold.style, spanned.getSpanStart(bold), spanned.getSpanEnd(bold)))
        val executor = Executors.newSingleThreadExecutor()
        val done = CountDownLatch(2)
        // Both the Runnable overload and the Kotlin lambda overload run their task.
        executor.executeSafe(Runnable { done.countDown() })
        executor.executeSafe { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        executor.shutdown()
        // After shutdown the executor refuses new tasks, yet executeSafe does not throw.
        // Termination still completes because neither failing task was accepted.
        executor.executeSafe(Runnable { throw AssertionError() })
        executor.executeSafe { throw AssertionError() }
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))
        // Submitting to an executor that has already terminated also returns without throwing.
        executor.executeSafe { throw AssertionError() }
    }
}
