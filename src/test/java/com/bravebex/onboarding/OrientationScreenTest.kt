/*
 * Drives the orientation onboarding screen inside the Cardboard and Daydream onboarding
 * activities, with every permission granted so the flow starts there. Tests read views through the
 * controller's current activity, tap buttons, rotate the device through configuration changes, and
 * read the next started activity from the shadow's queue. The Cardboard flow shows setup art and
 * leads to the Cardboard player. The Daydream flow shows a headset choice whose selection decides
 * which player skip or landscape opens, and a fragment argument picks a back arrow or a phone
 * icon.
 */
package com.bravebex.onboarding

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravebex.HostTest
import com.bravebex.main.R
import com.bravebex.onboarding.fragments.OrientationFragment
import com.bravebex.vr.CardboardActivity
import com.bravebex.vr.CardboardOnboardingActivity
import com.bravebex.vr.DaydreamActivity
import com.bravebex.vr.DaydreamOnboardingActivity
import com.bravebex.vr.OnboardingActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

class OrientationScreenTest : HostTest() {
    private lateinit var c: ActivityController<out OnboardingActivity>
    /**
     * The activity is read through the controller on each use, so lookups hit whatever activity
     * the controller currently holds.
     */
    private val a get() = c.get()
    private fun v(id: Int) = a.findViewById<View>(id)
    /**
     * isShown is true only when the view and all of its ancestors are visible, so a hidden parent
     * layout counts as hidden.
     */
    private fun shown(vararg ids: Int) = ids.map { v(it).isShown }
    private fun text() = (v(R.id.setupTextView) as TextView).text.toString()
    /**
     * Takes the next started intent off the shadow's queue, so two calls check two separate
     * starts.
     */
    private fun started() = shadowOf(a).nextStartedActivity.component!!.className

    // With every permission granted the permissions screen moves on by itself.
    private fun open(cls: Class<out OnboardingActivity>) {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO)
        c = launch(cls)
    }

    // Turns the device as the host does: a configuration change, which the manifest lets the activity take itself.
    private fun turn(qualifier: String) {
        RuntimeEnvironment.setQualifiers(qualifier)
        c.configurationChange()
    }

    @After
    fun close() = c.pause().stop().destroy().let { }

    @Test
    fun cardboardShowsSetupAnimationForumAndSkipOpensPlayer() {
        open(CardboardOnboardingActivity::class.java)
        assertEquals(app.getString(R.string.onboarding_orientation_setup_title), text())
        assertEquals(listOf(true, false, false, false), shown(R.id.headsetSetupLayout, R.id.headsetSelectionLayout,
            R.id.mobileButtonView, R.id.arrowBackButtonView))
        assertTrue(v(R.id.smartphoneImageView).isShown && v(R.id.headsetImageView).isShown)
        v(R.id.startupForumButtonView).performClick()
        // The forum button starts an activity whose data is the forum URL.
        assertEquals("http://forum.vrapp.example/", shadowOf(a).nextStartedActivity.dataString)
        // Skip starts the Cardboard player and finishes the onboarding activity.
        v(R.id.startupSkipView).performClick()
        assertEquals(CardboardActivity::class.java.name, started())
        assertTrue(a.isFinishing)
        // Turning to landscape starts the player once more.
        turn("+land")
        assertEquals(CardboardActivity::class.java.name, started())
    }

    @Test
    fun daydreamSelectionDecidesPlayerForSkipAndLandscape() {
        open(DaydreamOnboardingActivity::class.java)
        assertEquals(app.getString(R.string.onboarding_orientation_select_title), text())
        // Daydream is preselected: its underline shows and its image is scaled to 1.2.
        assertEquals(listOf(false, true, true, false), shown(R.id.headsetSetupLayout, R.id.headsetSelectionLayout,
            R.id.daydreamLineView, R.id.cardboardLineView))
        assertEquals(1.2f, v(R.id.daydreamImageView).scaleX)
        val layout = v(R.id.headsetSelectionLayout) as ViewGroup
        val words = listOf(R.string.onboarding_headset_daydream, R.string.onboarding_headset_cardboard).map { app.getString(it) }
        // Each headset label must be found among the visible views under the selection layout.
        assertEquals(words, words.filter { word -> ArrayList<View>().also { layout.findViewsWithText(it, word, View.FIND_VIEWS_WITH_TEXT) }.any { it.isShown } })
        v(R.id.cardboardImageView).performClick()
        // A tap scales the choices over 300 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // After the tap, the underline and the 1.2 scale move to Cardboard, and Daydream returns
        // to scale 1.
        assertEquals(listOf(false, true), shown(R.id.daydreamLineView, R.id.cardboardLineView))
        assertEquals(listOf(1f, 1.2f), listOf(v(R.id.daydreamImageView).scaleX, v(R.id.cardboardImageView).scaleY))
        // The picked choice stays inside its half of the screen
        v(R.id.cardboardImageView).run { assertTrue(width * scaleX <= (parent as View).width) }
        // With Cardboard picked, both skip and landscape open the Cardboard player.
        v(R.id.startupSkipView).performClick()
        assertEquals(CardboardActivity::class.java.name, started())
        turn("+land")
        assertEquals(CardboardActivity::class.java.name, started())

        // Back in portrait, picking Daydream changes which player landscape opens.
        turn("+port")
        v(R.id.daydreamImageView).performClick()
        turn("+land")
        assertEquals(DaydreamActivity::class.java.name, started())
    }

    @Test
    fun argumentShowsBackOrMobileIcons() {
        open(CardboardOnboardingActivity::class.java)
        val first = a.getCurrentFragment()
        // ICON_BACK shows the back arrow and its label and hides the phone icon. The true flag
        // lets the later back tap return to the first fragment.
        a.replaceFragment(OrientationFragment.newInstance(OrientationFragment.ICON_BACK), true)
        // The main looper is drained before each check so the fragment change has been applied.
        idle()
        assertEquals(listOf(true, true, false, false), shown(R.id.arrowBackButtonView, R.id.arrowBackTextView,
            R.id.mobileButtonView, R.id.mobileTextView))
        v(R.id.arrowBackTextView).performClick()
        idle()
        // The back label returns to the very same fragment instance that was shown first.
        assertSame(first, a.getCurrentFragment())
        a.replaceFragment(OrientationFragment.newInstance(OrientationFragment.ICON_FLAT), true)
        idle()
        assertEquals(listOf(false, false, true, true), shown(R.id.arrowBackButtonView, R.id.arrowBackTextView,
            R.id.mobileButtonView, R.id.mobileTextView))
    }
}
