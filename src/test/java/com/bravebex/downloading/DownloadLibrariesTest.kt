/*
 * Runs the onboarding download step against a local HTTP server. The server serves the files map,
 * and its address reaches the app through the bravebex.cdn system property. start() opens the
 * Cardboard onboarding, skips to the download fragment, and records every progress label text once
 * the latch lets the server answer. The success test checks the downloaded bytes, the unpacked
 * libraries, preference markers, the library path and load order, and repeat starts that download
 * again or skip the download. The failure test expects a red error label and no progress past the
 * download fragment.
 */
package com.bravebex.downloading

import android.graphics.Color
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.bravebex.HostTest
import com.bravebex.application.ApplicationConfiguration
import com.bravebex.main.R
import com.bravebex.onboarding.fragments.OrientationFragment
import com.bravebex.vr.CardboardOnboardingActivity
import com.bravebex.vr.OnboardingActivity
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.mozilla.gecko.mozglue.GeckoLoader
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

class DownloadLibrariesTest : HostTest() {
    /**
     * Bodies are keyed by the request path without its leading slash, and a missing key is
     * answered with 404.
     */
    private val files = HashMap<String, ByteArray>()
    // Holds the answers until the label is watched
    private val gate = CountDownLatch(1)
    /**
     * Port 0 takes a free port, and address.port gives the port actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            gate.await(10, TimeUnit.SECONDS)
            val body = files[exchange.requestURI.path.substring(1)]
            // A length of -1 sends no body, which is used for the 404 answer.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
        // Set before HostTest's @Before creates the app
        System.setProperty("bravebex.cdn", "http://127.0.0.1:${address.port}/")
    }
    /**
     * Read on each access from the application configuration, so the values follow the app created
     * for the running test.
     */
    private val info get() = ApplicationConfiguration.remoteLibrariesInfo
    private val zipFile get() = File(info.zip.destination, info.zip.filename)
    private val obbFile get() = File(info.obb.destination, info.obb.filename)

    // The host's obb folder outlives a test
    @Before
    fun deleteSharedObb() {
        obbFile.delete()
    }

    // The setting must not reach the tests that run after this one
    @After
    fun stopServer() {
        server.stop(0)
        System.clearProperty("bravebex.cdn")
    }

    @Test
    fun downloadsUnpacksLoadsLibrariesAndMovesOn() {
        val random = Random(1)
        // Random(1) gives the same bytes on every run. Even-indexed libraries sit at the zip root
        // and odd ones under lib/armeabi-v7a/, so both layouts must end up flat in one folder.
        val libraries = info.remoteLibraries.mapIndexed { i, library ->
            (if (i % 2 == 0) library.filename else "lib/armeabi-v7a/${library.filename}") to random.nextBytes(300_000)
        }
        files[info.zip.filename] = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                (libraries + ("lib/libunrelated.so" to ByteArray(9))).forEach { (name, bytes) ->
                    zip.putNextEntry(ZipEntry(name))
                    zip.write(bytes)
                }
            }
        }.toByteArray()
        files[info.obb.filename] = random.nextBytes(4_000_000)

        val (activity, texts) = start()
        await { activity.getCurrentFragment() is OrientationFragment }
        // The label shows exactly ten texts, from "10 %" to "100 %" in steps of 10.
        assertEquals((1..10).map { "${it * 10} %" }, texts)
        assertArrayEquals(files[info.zip.filename], zipFile.readBytes())
        assertArrayEquals(files[info.obb.filename], obbFile.readBytes())
        val folder = ApplicationConfiguration.remoteLibrariesFolder(app)
        // The folder holds only the libraries' base names, with the folder prefix dropped.
        assertEquals(libraries.map { File(it.first).name }.sorted(), folder.list()!!.sorted())
        libraries.forEach { (name, bytes) -> assertArrayEquals(bytes, File(folder, File(name).name).readBytes()) }
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals(info.zip.filename, preferences.getString("LATEST_DOWNLOADED_ZIP", null))
        assertEquals(info.obb.filename, preferences.getString("LATEST_DOWNLOADED_OBB", null))
        assertEquals(folder.absolutePath, GeckoLoader.customLibraryPath)
        // Each Load log message is a library path, and they come in this order.
        assertEquals(listOf("c++_shared", "vlc", "vlcjni").map { File(folder, "lib$it.so").absolutePath },
            ShadowLog.getLogsForTag("Load").map { it.msg })

        // A partial zip with no marker, and an obb deleted under its marker, are fetched again
        preferences.edit().remove("LATEST_DOWNLOADED_ZIP").commit()
        // A 9-byte zip without its preference marker is treated as incomplete and downloaded
        // again.
        zipFile.writeBytes(ByteArray(9))
        obbFile.delete()
        val again = start().first
        await { again.getCurrentFragment() is OrientationFragment }
        assertArrayEquals(files[info.zip.filename], zipFile.readBytes())
        assertArrayEquals(files[info.obb.filename], obbFile.readBytes())

        server.stop(0)
        // With the server stopped and both files present under their markers, a third start still
        // reaches OrientationFragment without any download.
        val second = start().first
        await { second.getCurrentFragment() is OrientationFragment }
        assertTrue(second.getCurrentFragment() is OrientationFragment)
    }

    @Test
    fun failureShowsErrorAndStays() {
        // The zip is absent and answered with 404, so the step fails.
        files[info.obb.filename] = ByteArray(9)
        assertError()
        // A 9-byte zip is not a readable archive, so the step still fails.
        files[info.zip.filename] = ByteArray(9)
        assertError()
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
        zipFile.delete()
        // With no markers, no zip and no server, the connection itself fails.
        server.stop(0)
        assertError()
    }

    private fun assertError() {
        val activity = start().first
        await { label(activity).currentTextColor == Color.RED }
        // Further idling and waiting confirm that the error and the fragment stay as they are and
        // do not change afterwards.
        repeat(5) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        assertEquals("Can't load program files", label(activity).text.toString())
        assertEquals(Color.RED, label(activity).currentTextColor)
        assertTrue(activity.getCurrentFragment() is DownloadLibrariesFragment)
    }

    private fun start(): Pair<OnboardingActivity, List<String>> {
        val activity = Robolectric.buildActivity(CardboardOnboardingActivity::class.java).setup().get()
        // Skipping the earlier onboarding screen brings up the download fragment.
        activity.findViewById<View>(R.id.skipButton).performClick()
        ShadowLooper.idleMainLooper()
        val texts = mutableListOf<String>()
        label(activity).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { texts += s.toString() }
        })
        // The latch opens only once, so the server answers later starts at once, because the
        // watcher is already in place by then.
        gate.countDown()
        return activity to texts
    }

    private fun label(activity: OnboardingActivity) = activity.findViewById<TextView>(R.id.progressText)

    /**
     * Polls for about 10 seconds, in 500 steps of 20 ms. On timeout it returns without failing,
     * and the assertions that follow report the problem.
     */
    private fun await(done: () -> Boolean) {
        for (i in 0 until 500) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(20)
        }
    }
}
