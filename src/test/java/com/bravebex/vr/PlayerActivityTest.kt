package com.bravebex.vr

import android.media.AudioManager.STREAM_MUSIC
import android.view.KeyEvent
import android.view.ViewGroup
import com.bravebex.HostTest
import com.bravebex.android_core.volume.VolumeManager
import com.bravebex.application.ApplicationConfiguration
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric

class PlayerActivityTest : HostTest() {
    @Test
    fun volumeKeysStepMusicOthersGoToPlayer() {
        assertSame(Robolectric.buildActivity(DaydreamActivity::class.java).setup().get(), ApplicationConfiguration.currentActivity)
        val activity = Robolectric.buildActivity(CardboardActivity::class.java).setup().get()
        assertSame(activity, ApplicationConfiguration.currentActivity)
        val audio = VolumeManager.audioManager
        audio.setStreamVolume(STREAM_MUSIC, 5, 0)
        val played = mutableListOf<Int>()
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).run {
            isFocusableInTouchMode = true
            requestFocus()
            setOnKeyListener { _, code, _ -> played += code; true }
        }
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
}
