/*
 * Robolectric tests of CardboardActivity's key handling and of how a video view intent fills
 * IntentFilterHelper.localVideoInfoBytes. Volume keys step the music stream and are consumed,
 * while other keys reach the player view. movie() writes a file and its provider row, so it must
 * run before openVideo(), which resets the shared state and launches the activity. ParsedMedia
 * supplies the results of VLC's native parse.
 */
package com.bravebex.vr

import android.content.Intent
import android.media.AudioManager.STREAM_MUSIC
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.ViewGroup
import com.bravebex.HostTest
import com.bravebex.android_core.volume.VolumeManager
import com.bravebex.application.ApplicationConfiguration
import com.bravebex.intents.IntentFilterHelper
import com.bravebex.intents.MediaStoreProvider
import com.bravebex.intents.freshMediaFilter
import com.bravebex.local_video.data.nano.LocalVideo
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media

class PlayerActivityTest : HostTest() {
    @Test
    fun volumeKeysStepMusicOthersGoToPlayer() {
        // Setting up an activity makes it ApplicationConfiguration.currentActivity, so the
        // Cardboard activity built next has to replace the Daydream one.
        assertSame(Robolectric.buildActivity(DaydreamActivity::class.java).setup().get(), ApplicationConfiguration.currentActivity)
        val activity = Robolectric.buildActivity(CardboardActivity::class.java).setup().get()
        assertSame(activity, ApplicationConfiguration.currentActivity)
        val audio = VolumeManager.audioManager
        // Starting at 5 means one volume-up step reads 6 and two volume-down steps read 4.
        audio.setStreamVolume(STREAM_MUSIC, 5, 0)
        val played = mutableListOf<Int>()
        // Child 0 of the content root is the player view. It is focused so that keys dispatched to
        // it reach this listener, which records each code and consumes it.
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).run {
            isFocusableInTouchMode = true
            requestFocus()
            setOnKeyListener { _, code, _ -> played += code; true }
        }
        // Calls onKeyDown directly and returns whether the activity handled the key.
        fun press(code: Int) = activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(6, audio.getStreamVolume(STREAM_MUSIC))
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(4, audio.getStreamVolume(STREAM_MUSIC))
        assertEquals(listOf<Int>(), played)
        press(KeyEvent.KEYCODE_A)
        press(KeyEvent.KEYCODE_BUTTON_A)
        assertEquals(listOf(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_BUTTON_A), played)
        assertEquals(4, audio.getStreamVolume(STREAM_MUSIC))
    }

    /**
     * Clearing localVideoInfoBytes first means a null afterwards shows that this open set nothing.
     * For example, id 3 gives the URI EXTERNAL_CONTENT_URI/3.
     */
    private fun openVideo(id: Int) {
        freshMediaFilter()
        IntentFilterHelper.localVideoInfoBytes = null
        val uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "$id")
        Robolectric.buildActivity(CardboardActivity::class.java, Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4")).setup()
    }

    /**
     * Writes a one-byte file under Movies and adds an _id/_data row for it to the media provider,
     * so the id resolves to this path.
     */
    private fun movie(id: Int, name: String) = Environment.getExternalStorageDirectory().resolve("Movies/$name").apply {
        parentFile!!.mkdirs(); writeText("x")
        Robolectric.buildContentProvider(MediaStoreProvider::class.java).create("media").get().rows += mapOf("_id" to id, "_data" to path)
    }

    // A cold start: Unity has set no data path yet. VLC's natives can't load on this JVM: the helper and VLC run
    // instrumented (their library loads do nothing) and ParsedMedia stands for VLC's native parser.
    @Test
    @Config(instrumentedPackages = ["com.bravebex.intents.IntentFilterHelper", "org.videolan.libvlc"], shadows = [ParsedMedia::class])
    fun videoViewIntentFillsLocalVideoInfo() {
        val clip = movie(3, "clip.mp4")
        openVideo(3)
        val video = LocalVideo.LocalVideoFileData.parseFrom(IntentFilterHelper.localVideoInfoBytes)
        // The title is the file name less its extension, the duration is ParsedMedia's 5000 ms,
        // and no thumbnail is set.
        assertEquals(listOf(clip.path, clip.parent, "clip", 5000L, ""),
            listOf(video.path, video.folder, video.metadata.title, video.metadata.duration, video.metadata.thumbnailUrl))
    }

    @Test
    @Config(instrumentedPackages = ["com.bravebex.intents.IntentFilterHelper", "org.videolan.libvlc"], shadows = [ParsedMedia::class])
    fun videoOutsideTheIndexOrUnreadableStartsThePlayerWithNoVideo() {
        movie(3, "broken.mp4")
        // Id 4 has no provider row, and id 3 is broken.mp4, whose parse ParsedMedia fails; each
        // leaves the bytes null.
        for (id in listOf(4, 3)) {
            openVideo(id)
            assertNull(IntentFilterHelper.localVideoInfoBytes)
        }
    }
}

@Implements(Media::class, isInAndroidSdk = false)
class ParsedMedia {
    private var path = ""

    @Implementation
    protected fun nativeNewFromPath(libVLC: LibVLC, path: String) { this.path = path }

    @Implementation
    protected fun nativeGetMrl() = "file://$path"

    // A file named broken can't be parsed
    @Implementation
    protected fun nativeParse(flags: Int) = !path.contains("broken")

    @Implementation
    protected fun nativeGetDuration() = 5000L
}
