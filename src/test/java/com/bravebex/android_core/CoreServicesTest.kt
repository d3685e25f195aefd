/*
 * Exercises the speech, volume, permission, thumbnail and browser-engine setup services under
 * Robolectric, with a CardboardActivity set up before each test. Calls made from the engine's side
 * go through fromUnity, which runs them on a separate thread, joins it and rethrows any failure.
 * Main-looper idling then runs whatever those calls posted. Assertions pin the recognizer intent,
 * the callback order, volume scaling, the mapping from permission codes to grant states, and
 * thumbnail names and JPEG contents.
 */
package com.bravebex.android_core

import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager.STREAM_MUSIC
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.bravebex.HostTest
import com.bravebex.android_core.permissions.PermissionsHelper
import com.bravebex.android_core.speechrecognition.SpeechRecognition
import com.bravebex.android_core.storage.ThumbnailManager
import com.bravebex.android_core.storage.ThumbnailType
import com.bravebex.android_core.volume.VolumeManager
import com.bravebex.application.ApplicationConfiguration
import com.bravebex.vr.CardboardActivity
import java.io.File
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.mozilla.gecko.mozglue.GeckoLoader
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.util.ReflectionHelpers

class CoreServicesTest : HostTest() {
    @Before
    fun player() {
        Robolectric.buildActivity(CardboardActivity::class.java).setup()
    }

    /**
     * The failure is captured inside the thread and rethrown after join, so an exception thrown
     * off the test thread still fails the test.
     */
    private fun fromUnity(call: () -> Unit) {
        var error: Throwable? = null
        thread { runCatching(call).onFailure { error = it } }.join()
        error?.let { throw it }
    }

    @Test
    fun speechFromUnityThreadReachesListener() {
        val got = mutableListOf<String>()
        val listener = object : SpeechRecognition.OnResultListener {
            override fun onResultReceived(result: String) { got += "result $result" }
            override fun onError(error: Int) { got += "error $error" }
            override fun onReadyForSpeech() { got += "ready" }
            override fun onBeginningOfSpeech() { got += "begin" }
            override fun onRmsChanged(rmsdB: Float) { got += "rms $rmsdB" }
            override fun onEndOfSpeech() { got += "end" }
        }
        lateinit var speech: SpeechRecognition
        // Creating and starting the recognizer from a non-main thread must not touch
        // SpeechRecognizer directly.
        fromUnity { speech = SpeechRecognition(listener); speech.startListening() }
        // No recognizer exists yet, which shows that creation was posted to the main thread and
        // not run on the calling thread.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Draining the main looper runs the posted creation and startListening.
        ShadowLooper.idleMainLooper()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        val intent = recognizer.lastRecognizerIntent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, intent.action)
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL))
        assertEquals("en_US", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertEquals(1, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0))
        recognizer.triggerOnReadyForSpeech(Bundle())
        val state = ReflectionHelpers.callInstanceMethod<Any>(recognizer, "getState")
        // onBeginningOfSpeech is called on the listener registered with the shadow, read through
        // reflection from its state object.
        ReflectionHelpers.getField<RecognitionListener>(state, "recognitionListener").onBeginningOfSpeech()
        recognizer.triggerOnRmsChanged(2.5f)
        recognizer.triggerOnEndOfSpeech()
        // Two hypotheses are delivered, and the expected log holds only "result hi", so only the
        // first one reaches onResultReceived.
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hi", "high")) })
        // ERROR_NO_MATCH has the value 7, which the expected "error 7" entry reflects.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        fromUnity { speech.stopListening() }
        ShadowLooper.idleMainLooper()
        // Every callback reaches the listener once and in the order it was triggered, and
        // stopListening adds no entry.
        assertEquals(listOf("ready", "begin", "rms 2.5", "end", "result hi", "error 7"), got)
        // destroy is posted like the other calls, so isDestroyed turns true only after the looper
        // is drained.
        fromUnity { speech.destroy() }
        ShadowLooper.idleMainLooper()
        assertTrue(recognizer.isDestroyed)
    }

    @Test
    fun volumeAndPermissionsFromUnity() {
        val audio = VolumeManager.audioManager
        val max = audio.getStreamMaxVolume(STREAM_MUSIC)
        audio.setStreamVolume(STREAM_MUSIC, 6, 0)
        // The getter divides the stream index by the maximum, so with a maximum of 15 an index of
        // 6 reads as 0.4.
        assertEquals(6f / max, VolumeManager.volume, 1e-6f)
        VolumeManager.volume = 0.5f
        // Setting 0.5 stores half the maximum index, so a maximum of 15 gives index 7 through
        // integer division, the same value as max / 2.
        assertEquals(max / 2, audio.getStreamVolume(STREAM_MUSIC))
        VolumeManager.volume = 1f
        assertEquals(1f, VolumeManager.volume)
        // Codes 1 to 3 and 0 are checked with the current grants, and true marks a code whose
        // permission is not granted.
        val missing = { listOf(1, 2, 3, 0).map { PermissionsHelper.ensurePermission(it) } }
        // At the start neither storage nor audio is granted, so codes 1 and 2 report true, and
        // codes 3 and 0 stay false in every case below.
        assertEquals(listOf(true, true, false, false), missing())
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // Granting WRITE_EXTERNAL_STORAGE turns only code 1 false, which ties code 1 to that
        // permission.
        assertEquals(listOf(false, true, false, false), missing())
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE)
        // Granting RECORD_AUDIO clears code 2, and revoking storage brings code 1 back to true.
        assertEquals(listOf(true, false, false, false), missing())
    }

    @Test
    fun thumbnailsNamedAndStoredAsJpeg() {
        // Reading applicationDataPath can throw while it is unset, and only in that case is it
        // pointed at the app's files folder.
        runCatching { ThumbnailManager.applicationDataPath }.onFailure { ThumbnailManager.applicationDataPath = app.filesDir.path }
        val dir = File(ThumbnailManager.applicationDataPath, "thumbnails")
        val path = ThumbnailManager.getThumbnailPath(ThumbnailType.GALLERY, "a/b c.png")
        // The name joins the type, the path with its slash and space turned into underscores, a
        // number and ".jpg", and lands in the thumbnails folder under the data path.
        assertEquals(File(dir, "GALLERY_a_b_c.png1131626190.jpg"), path)
        // A leading dot is dropped from the name part.
        assertEquals("GALLERY_hidden952976216.jpg", ThumbnailManager.getThumbnailPath(ThumbnailType.GALLERY, ".hidden").name)
        // For a long name the run of x's is absent from the result, while the 112-character tail
        // after the dot is kept.
        assertEquals("EXTERNALAPPS__." + "w".repeat(112) + "-452458962.jpg",
            ThumbnailManager.getThumbnailPath(ThumbnailType.EXTERNALAPPS, "x".repeat(50) + "." + "w".repeat(112)).name)
        val bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        ThumbnailManager.storeThumbnail(bitmap, path)
        // Storing from a Bitmap recycles that bitmap, so a caller must not use it afterwards.
        assertTrue(bitmap.isRecycled)
        val drawn = File(dir, "d.jpg")
        ThumbnailManager.storeThumbnail(BitmapDrawable(app.resources, Bitmap.createBitmap(5, 2, Bitmap.Config.ARGB_8888)), drawn)
        val raw = File(dir, "r.jpg")
        // 24 bytes for a 3x2 image is 4 bytes per pixel, and all of them set to 0xFF give the
        // white pixel checked below.
        ThumbnailManager.storeThumbnail(3, 2, ByteArray(24) { -1 }, raw)
        for ((file, size, color) in listOf(Triple(path, "4x3", Color.RED), Triple(drawn, "5x2", null), Triple(raw, "3x2", Color.WHITE))) {
            // Every stored file must begin with the JPEG start-of-image marker FF D8.
            assertEquals(0xFFD8, file.readBytes().let { (it[0].toInt() and 255) shl 8 or (it[1].toInt() and 255) })
            val image = ImageIO.read(file)
            assertEquals(size, "${image.width}x${image.height}")
            // Shifts 0, 8 and 16 compare the blue, green and red channels of pixel (1, 1), each
            // within 8 to allow for JPEG loss. The drawable case has a null color, so only its
            // size is checked.
            if (color != null) assertTrue((0..16 step 8).all { Math.abs((color shr it and 255) - (image.getRGB(1, 1) shr it and 255)) < 8 })
        }
    }

    @Test
    fun geckoLoaderAndRuntime() {
        GeckoLoader.customLibraryPath = null
        // With false, no custom library path is set.
        ApplicationConfiguration.setupGeckoLoader(app, false)
        assertNull(GeckoLoader.customLibraryPath)
        // With true, the path is the absolute path of the app's remote_libraries folder.
        ApplicationConfiguration.setupGeckoLoader(app, true)
        assertEquals(app.getDir("remote_libraries", 0).absolutePath, GeckoLoader.customLibraryPath)
        // The runtime may not exist yet, and the getter can throw, so a failure counts as null.
        val before = runCatching { ApplicationConfiguration.geckoRuntime }.getOrNull()
        ApplicationConfiguration.startGeckoRuntime(app)
        // Starting the runtime installs a new instance in place of any earlier one.
        assertNotSame(before, ApplicationConfiguration.geckoRuntime)
    }
}
