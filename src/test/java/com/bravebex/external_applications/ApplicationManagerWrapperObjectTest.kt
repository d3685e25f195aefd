/*
 * Tests ApplicationManagerWrapperObject against Robolectric's shadow package manager. `install`
 * fakes a package with a label, flags, an 8×6 icon and optionally a launcher activity. Requests
 * are asynchronous and are awaited by counting onResult calls on one shared listener, while
 * `titles` flattens the returned AppItemList bytes to "package:title:isAdded" strings. The first
 * test covers list filtering and order, icon thumbnails, the VR-app list stored across wrapper
 * instances, opening an app and the store-or-browser choice; the second runs both requests at once
 * over 60 packages.
 */
package com.bravebex.external_applications

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import com.bravebex.android_core.storage.ThumbnailManager
import com.bravebex.android_core.storage.ThumbnailType
import com.bravebex.external_applications.nano.ExternalApplications.AppItemList
import com.bravebex.external_applications.wrappers.ApplicationManagerWrapperObject
import com.bravebex.external_applications.wrappers.IApplicationManagerWrapperProxy
import com.bravebex.intents.PlayerHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ApplicationManagerWrapperObjectTest : PlayerHost() {
    private val pm get() = shadowOf(activity.packageManager)
    /**
     * Counts every onResult across all requests; tests wait for and assert exact totals.
     */
    private var results = 0
    private val listener = object : IApplicationManagerWrapperProxy { override fun onResult() { results++ } }

    private fun install(pkg: String, title: String, flags: Int = 0, launcher: Boolean = true) {
        // The app's own package is not installed again; it only gets the icon below.
        if (pkg != app.packageName) pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = title; this.flags = flags }
        })
        // Every pixel is -1, so the icon is opaque white; its width of 8 is checked against the
        // written thumbnails.
        pm.setApplicationIcon(pkg, BitmapDrawable(activity.resources, bitmap(8, 6) { _, _ -> -1 }))
        if (launcher) activity(pkg, "Main", IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * CATEGORY_DEFAULT is added because implicit intents passed to startActivity only resolve to
     * activities whose filters include it.
     */
    private fun activity(pkg: String, name: String, filter: IntentFilter) = ComponentName(pkg, name).also {
        pm.addActivityIfNotPresent(it)
        pm.addIntentFilterForActivity(it, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /**
     * For example, an entry for package "a" titled "Banana" not yet added reads "a:Banana:false".
     */
    private fun titles(bytes: ByteArray?) = AppItemList.parseFrom(bytes).list.map { "${it.packageName}:${it.title}:${it.isAdded}" }

    private fun vrApps(wrapper: ApplicationManagerWrapperObject, packages: Array<String?>?): List<String> {
        // Takes the count first and waits for exactly one more result, so a stale result cannot
        // satisfy the wait.
        val before = results
        wrapper.requestVRApplications(packages, listener)
        await { results == before + 1 }
        return titles(wrapper.getResultArrayVRApplications())
    }

    @Test
    fun listsVisibleAppsAndVrAppsKeptInTheDatabaseThenOpensThem() {
        install("a", "Banana")
        install("b", "cherry")
        install("c", "apple")
        install("s", "System", ApplicationInfo.FLAG_SYSTEM)
        install("in.bravebex.shell", "Shell")
        install("n", "no launcher", launcher = false)
        install(app.packageName, "", launcher = false)
        val wrapper = ApplicationManagerWrapperObject()
        wrapper.requestApplications(listener)
        await { results == 1 }
        val apps = AppItemList.parseFrom(wrapper.getResultArrayApplications()).list
        // The system-flagged app and the shell package are left out, but the launcher-less app and
        // the app's own entry stay; order is by title ignoring case: apple, Banana, the app's own
        // title, cherry, no launcher.
        assertEquals(listOf("c:apple:false", "a:Banana:false", "com.bravebex.vr:Bravebex VR:false", "b:cherry:false", "n:no launcher:false"),
                titles(wrapper.getResultArrayApplications()))
        for (app in apps) {
            // Each icon is written to the thumbnail path keyed by package name, at the installed
            // icon's width.
            assertEquals(ThumbnailManager.getThumbnailPath(ThumbnailType.EXTERNALAPPS, app.packageName).path, app.iconPath)
            assertEquals(8, BitmapFactory.decodeFile(app.iconPath).width)
        }

        // The assertion at the end counts 4 results, so these two back-to-back requests produce
        // only one onResult between them; that result holds a and b, and the uninstalled "absent"
        // is dropped.
        wrapper.requestVRApplications(arrayOf("a", "b", "absent"), listener)
        wrapper.requestVRApplications(arrayOf("c"), listener)
        await { results == 2 }
        assertEquals(listOf("a:Banana:true", "b:cherry:true"), titles(wrapper.getResultArrayVRApplications()))
        wrapper.addApplication("c")
        // After addApplication, c appears alongside a and b even though the request does not name
        // it.
        assertEquals(listOf("c:apple:true", "a:Banana:true", "b:cherry:true"), vrApps(wrapper, arrayOf("a", "b", "absent")))
        // A new wrapper passed null still returns all three, so the list is kept outside the
        // wrapper instance.
        assertEquals(listOf("c:apple:true", "a:Banana:true", "b:cherry:true"), vrApps(ApplicationManagerWrapperObject(), null))
        assertEquals(4, results)

        // Only a is true: n is installed but has no launcher activity, and "absent" is not
        // installed.
        assertEquals(listOf(true, false, false), listOf("a", "n", "absent").map { wrapper.hasApplication(it) })
        wrapper.openApplication("a")
        assertEquals(ComponentName("a", "Main"), shadowOf(activity).nextStartedActivity.component)

        // With this on, startActivity throws when nothing resolves the intent, so the store link
        // falls back to the https handler until a market handler exists.
        shadowOf(app).checkActivities(true)
        activity("browser", "Web", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        wrapper.downloadEvry()
        assertEquals("https://play.google.com/store/apps/details?id=com.bravebex.mobile", shadowOf(activity).nextStartedActivity.dataString)
        activity("store", "Store", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("market") })
        wrapper.downloadEvry()
        assertEquals("market://details?id=com.bravebex.mobile", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun loadsAtOnceFromTwoThreadsListEachAppOnce() {
        val packages = (10..69).map { "p$it" }
        packages.forEach { install(it, it) }
        val wrapper = ApplicationManagerWrapperObject()
        wrapper.requestApplications(listener)
        wrapper.requestVRApplications(arrayOf("p10"), listener)
        await { results == 2 }
        // Sorting makes the check independent of order; each package must appear exactly once.
        assertEquals(packages, titles(wrapper.getResultArrayApplications()).map { it.substringBefore(":") }.sorted())
        assertEquals(listOf("p10:p10:true"), titles(wrapper.getResultArrayVRApplications()))
    }
}
