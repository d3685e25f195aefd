/*
 * Runs ExoPlayerBridge end to end under Robolectric against a local HTTP server that serves a
 * synthetic MP3, a copy of it, a junk file and a one-segment HLS playlist. Setup starts the
 * server, registers a fake MP3 decoder, starts the activity and builds the bridge with proxy
 * listeners that log every callback into `calls`. Playback runs off the test thread and reports
 * back through the main looper, so every wait goes through `until`, which alternates real sleeps
 * with advancing that looper. The server logs request paths and user agents, so tests can check
 * what a switch fetched and which agent was sent.
 */
package com.bravebex.exoplayer

import android.media.MediaFormat
import android.os.Looper
import com.bravebex.HostTest
import com.bravebex.external_texture.wrappers.ExternalTexturesPoolWrapperObject
import com.bravebex.external_texture.wrappers.ITextureIdListenerWrapperProxy
import com.bravebex.vr.CardboardActivity
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.time.Duration

class ExoPlayerBridgeTest : HostTest() {
    /**
     * Port 0 lets the system pick a free port, so `url` is a getter that reads the bound port on
     * each use.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val url get() = "http://127.0.0.1:${server.address.port}"
    /**
     * Each listener call is stored as its name plus comma-joined arguments in parentheses, or the
     * bare name when there are none, and tests compare these exact strings.
     */
    private val calls = mutableListOf<String>()
    private val served = mutableListOf<String>()
    /**
     * A set, so repeated requests with the same agent collapse into one entry.
     */
    private val agents = mutableSetOf<String>()
    private lateinit var bridge: ExoPlayerBridge

    // 5 s of silent MPEG-1 Layer III frames, 32 kbit/s, 32 kHz mono: 144 bytes, 36 ms each.
    private val mp3 = ByteArray(139 * 144).also { for (i in it.indices step 144) { it[i] = -1; it[i + 1] = -5; it[i + 2] = 0x18; it[i + 3] = -64 } }

    /**
     * Every proxied method returns null, so this fits listener interfaces whose methods return
     * nothing; arguments are rendered with their toString, which is why the error entry below
     * carries the exception text.
     */
    private inline fun <reified T> record(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a ->
        calls += m.name + (a?.joinToString(",", "(", ")") ?: ""); null
    } as T

    @Before
    fun serveAndStart() {
        // The playlist lists a single 5 s segment, a.mp3, resolved relative to the playlist URL,
        // and EXT-X-ENDLIST marks it as complete.
        val files = mapOf("/a.mp3" to mp3, "/b.mp3" to mp3, "/bad.mp3" to ByteArray(9000) { 7 },
            "/list.m3u8" to "#EXTM3U\n#EXT-X-TARGETDURATION:5\n#EXTINF:5.0,\na.mp3\n#EXT-X-ENDLIST\n".toByteArray())
        server.createContext("/") { ex ->
            val body = files[ex.requestURI.path.also { served += it }]
            agents += ex.requestHeaders.getFirst("User-Agent")
            // A length of -1 tells HttpServer there is no body, which is what the 404 case sends.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
        // Robolectric's codec list is empty: one MP3 "decoder" that copies its input.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.mp3").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 32000, 1)).build()).build())
        Robolectric.buildActivity(CardboardActivity::class.java).setup()
        val pool = ExternalTexturesPoolWrapperObject()
        bridge = ExoPlayerBridge(pool, record<ITextureIdListenerWrapperProxy>(), record())
        // This render pass runs after the bridge is built, so it covers whatever the bridge
        // obtained from the pool.
        pool.render()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Up to 1000 rounds, each a 5 ms real sleep plus 10 ms of main-looper time; on timeout the
     * recorded calls are put in the message.
     */
    private fun until(what: () -> Boolean) {
        repeat(1000) {
            if (what()) return
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        throw AssertionError("timed out; calls: $calls")
    }

    private fun playsSwitchesAndCleansUp(play: () -> Unit, switch: () -> Unit, switched: Set<String>) {
        play()
        until { "onPlayerReady" in calls }
        // 139 frames of 36 ms come to about 5004 ms, which is why the accepted length is
        // 4900..5100.
        assertTrue(bridge.getVideoLength() in 4900..5100 && bridge.isPrepared())
        // The user agent carries the manifest's version
        assertEquals(listOf("BraveBexX/1.0"), agents.map { it.substringBefore(" ") })
        // Being ready does not yet mean playing, so this waits separately.
        until { bridge.getIsPlaying() }
        bridge.setIsPlaying(false)
        assertFalse(bridge.getIsPlaying())
        bridge.setTime(2000)
        // The seek completes asynchronously, so this polls until the reported position is exactly
        // 2000.
        until { bridge.getCurrentTime() == 2000L }
        // Clearing both logs here means the checks below see only the switch's callbacks and
        // requests.
        calls.clear(); served.clear()
        switch()
        until { "onPlayerReady" in calls && bridge.getIsPlaying() }
        assertEquals(switched, served.toSet())
        // The switch keeps the seek position, allowing up to 1 s of playback since then.
        assertTrue(bridge.getCurrentTime() in 2000..3000)
        bridge.cleanUp()
        // A released player's audio sink no longer listens for audio outputs.
        assertEquals(0, shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction("android.media.action.HDMI_AUDIO_PLUG") })
    }

    @Test
    fun compositePlays() = playsSwitchesAndCleansUp({ bridge.playComposite("$url/a.mp3", null, 640, 360) },
        { bridge.switchComposite("$url/b.mp3", "$url/a.mp3", 640, 360) }, setOf("/b.mp3", "/a.mp3"))

    @Test
    fun hlsPlays() = playsSwitchesAndCleansUp({ bridge.playHLS("$url/list.m3u8", 640, 360) },
        { bridge.switchHLS("$url/list.m3u8", 640, 360) }, setOf("/list.m3u8", "/a.mp3"))

    @Test
    fun brokenSourcesReportErrors() {
        // missing.mp3 gets a 404, and bad.mp3 is 9000 bytes of 7 with no playable frame; each must
        // produce exactly one listener call, the source error.
        for (source in listOf("missing.mp3", "bad.mp3")) {
            calls.clear()
            bridge.playComposite("$url/$source", null, 640, 360)
            until { calls.any { it.startsWith("onError") } }
            assertEquals(listOf("onError(com.google.android.exoplayer2.ExoPlaybackException: Source error)"), calls)
        }
        // The broken sources' waits end with their players: the next one is ready once
        calls.clear()
        bridge.playComposite("$url/a.mp3", null, 640, 360)
        until { "onPlayerReady" in calls }
        // About 400 ms more of sleeping and looper time, to catch a late second onPlayerReady.
        repeat(40) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }
        assertEquals(1, calls.count { it == "onPlayerReady" })
    }
}
