package com.bravebex

import android.Manifest
import android.app.Application
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowEnvironment

/**
 * Robolectric as the Android host, with the shared storage a device gives every app (obb and external files
 * folders), which Robolectric lacks; then the manifest's application is created, with the normal permissions
 * that Android grants at install.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
abstract class HostTest {
    protected lateinit var app: Application

    @Before
    fun startHost() {
        ShadowEnvironment.addExternalDir("emulated").apply { deleteRecursively(); mkdirs() }
        app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
    }
}
