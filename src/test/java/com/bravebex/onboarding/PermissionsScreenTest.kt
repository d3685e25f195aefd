/*
 * Tests the permissions onboarding screen and holds the launch, idle and dialog helpers that the
 * other onboarding tests share. Each test launches the Cardboard onboarding activity at fragment
 * index 1, works the permission rows, request button, links and dialogs, and watches fragmentIndex
 * move to 2 once nothing is left to ask. Grants go through the shadow application, and the tests
 * follow each grant with a resume, a permission result or a fresh launch.
 */
package com.bravebex.onboarding

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bravebex.HostTest
import com.bravebex.main.R
import com.bravebex.onboarding.fragments.PermissionsFragment
import com.bravebex.vr.CardboardOnboardingActivity
import com.bravebex.vr.OnboardingActivity
import kotlinx.android.synthetic.main.layout_permission.view.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

// fragmentIndex 1: moving on from permissions lands on the orientation screen (index 2), not the download one.
internal fun <T : OnboardingActivity> launch(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(cls, intent).create().apply { get().fragmentIndex = 1 }.start().postCreate(null).resume().visible()

/**
 * Runs every task queued so far on the main looper.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

internal fun clickDialog(action: DialogAction) {
    // The looper is drained first so the dialog a click asked for has been shown before it is
    // looked up.
    idle()
    (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(action).performClick()
}

class PermissionsScreenTest : HostTest() {
    private lateinit var c: ActivityController<CardboardOnboardingActivity>
    private val a get() = c.get()
    private fun v(id: Int) = a.findViewById<View>(id)
    private fun rows() = v(R.id.recyclerView) as RecyclerView
    private fun open() { c = launch(CardboardOnboardingActivity::class.java) }

    @After
    fun close() = c.pause().stop().destroy().let { }

    @Test
    fun listsTogglesRequestsCheckedAndMovesOnOnceGranted() {
        open()
        // Rows are read in order, so the expected list also fixes storage, camera and record audio
        // as the display order.
        val shown = (0 until rows().childCount).map { rows().getChildAt(it) }
            .map { it.titlePermission.text.toString() to it.descriptionPermission.text.toString() }
        val want = listOf(
            R.string.base_permission_storage_title to R.string.base_permission_storage_cause,
            R.string.base_permission_camera_title to R.string.base_permission_camera_cause,
            R.string.base_permission_record_audio_title to R.string.base_permission_record_audio_cause
        ).map { (t, d) -> app.getString(t) to app.getString(d) }
        assertEquals(want, shown)
        // Every row starts checked; tapping the third one unchecks only that row.
        rows().getChildAt(2).performClick()
        idle()
        assertFalse(rows().getChildAt(2).checkBox.isChecked)
        assertTrue(rows().getChildAt(1).checkBox.isChecked)

        v(R.id.requestButton).performClick()
        val req = shadowOf(a).lastRequestedPermission
        // Only checked rows are requested, so record audio is left out.
        assertEquals(listOf(READ_EXTERNAL_STORAGE, CAMERA), req.requestedPermissions.toList())
        // The button stays disabled while the request is pending and comes back once the result
        // arrives.
        assertFalse(v(R.id.requestButton).isEnabled)
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, CAMERA)
        // The grant is made on the shadow first so the activity's own check agrees with the result
        // it is handed.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(0, 0))
        assertTrue(v(R.id.requestButton).isEnabled)
        c.pause().resume()
        // After resuming, the granted rows are gone and one row remains; the screen stays at index
        // 1 until that last permission is granted.
        assertEquals(1, rows().adapter!!.itemCount)
        assertEquals(1, a.fragmentIndex)
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        c.pause().resume()
        assertEquals(2, a.fragmentIndex)
    }

    @Test
    fun askedBeforeWithoutRationaleOffersAppSettings() {
        // Marking CAMERA as asked before in the default preferences, with no rationale due, makes
        // the button offer app settings instead of requesting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(CAMERA, true).apply()
        open()
        v(R.id.requestButton).performClick()
        // No request is made and the button stays enabled; a dialog is shown instead.
        assertNull(shadowOf(a).lastRequestedPermission)
        assertTrue(v(R.id.requestButton).isEnabled)
        clickDialog(DialogAction.POSITIVE)
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The dialog's positive action opens this app's details page in system settings.
        assertEquals("package:" + app.packageName, settings.dataString)

        // Once a rationale is due, the request goes ahead again for all three checked rows.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        v(R.id.requestButton).performClick()
        assertEquals(3, shadowOf(a).lastRequestedPermission.requestedPermissions.size)
    }

    @Test
    fun linksAndContinueDialog() {
        open()
        v(R.id.usageButton).performClick()
        assertEquals("http://vrapp.example/terms-condition.html", shadowOf(a).nextStartedActivity.dataString)
        v(R.id.policyButton).performClick()
        assertEquals("http://vrapp.example/privacy-policy.html", shadowOf(a).nextStartedActivity.dataString)

        var refreshed = 0
        // Counts full data-set refreshes of the permission list.
        rows().adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { refreshed++ }
        })
        val f = a.getCurrentFragment() as PermissionsFragment
        f.showContinueDialog()
        // Declining the continue dialog refreshes the list once and stays on this screen, while
        // accepting moves on to index 2.
        clickDialog(DialogAction.NEGATIVE)
        assertEquals(1, refreshed)
        assertEquals(1, a.fragmentIndex)
        f.showContinueDialog()
        clickDialog(DialogAction.POSITIVE)
        assertEquals(2, a.fragmentIndex)
    }

    @Test
    fun longBackPressGoesBackOnce() {
        open()
        // One back pops this entry; a second one would finish the activity
        a.supportFragmentManager.beginTransaction().add(Fragment(), "extra").addToBackStack(null).commit()
        a.supportFragmentManager.executePendingTransactions()
        // Down, a long-press repeat at 500 ms and up at 600 ms form one gesture, which must go
        // back exactly once: the extra entry is popped and the activity keeps running.
        val down = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0)
        a.dispatchKeyEvent(down)
        a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 500, 1, KeyEvent.FLAG_LONG_PRESS))
        a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(KeyEvent.changeAction(down, KeyEvent.ACTION_UP), 600, 0))
        assertEquals(0, a.supportFragmentManager.backStackEntryCount)
        assertFalse(a.isFinishing)
    }

    @Test
    fun skipAndEmptyListMoveOn() {
        open()
        // Skip moves on without any permission granted.
        v(R.id.skipButton).performClick()
        assertEquals(2, a.fragmentIndex)
        // The first activity is torn down before relaunching, so the @After close applies to the
        // second one.
        close()
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO)
        open()
        // With every permission already granted the list is empty, and the screen moves on as it
        // opens.
        assertEquals(2, a.fragmentIndex)
    }
}
