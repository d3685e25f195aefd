/*
 * Scans the device's installed non-system apps, marks which of them belong to a tracked package
 * set, and hands both lists to callers as byte arrays. requestVRApplications builds that set from
 * a supplied list, cached database entries and user-added packages, then scans;
 * requestApplications only scans. Both work on a background thread under this object's monitor and
 * call listener.onResult on the UI thread, after which callers read the arrays through the
 * getters. addApplication takes the same monitor. Each scan also writes every visible app's icon
 * to a thumbnail file.
 */
package com.bravebex.external_applications.wrappers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import com.bravebex.android_core.storage.ThumbnailManager
import com.bravebex.android_core.storage.ThumbnailType
import com.bravebex.application.ApplicationConfiguration
import com.bravebex.basevr.utils.FdLog
import com.bravebex.external_applications.AppsDatabaseHelper
import com.bravebex.external_applications.nano.ExternalApplications
import com.bravebex.external_applications.toByteArray
import kotlin.concurrent.thread

class ApplicationManagerWrapperObject : AbstractApplicationManagerWrapperObject() {
    /**
     * Resolved once on first use, so whichever activity is current then is kept for the lifetime
     * of this object.
     */
    private val activity: Activity by lazy { ApplicationConfiguration.currentActivity }
    private val databaseHelper: AppsDatabaseHelper by lazy { AppsDatabaseHelper(activity) }

    private var resultArrayApplications: ByteArray? = null
    private var resultArrayVRApplications: ByteArray? = null

    /**
     * -1 means no VR request has started yet, so it matches neither STATUS_LOADING nor
     * STATUS_LOADED.
     */
    var status = -1
        private set
    val allPackagesSet = HashSet<String>()
    val addedPackagesList = HashSet<String>()
    var installedApplications: MutableList<ExternalApplications.AppItem> = ArrayList()
        private set
    var installedVrApplications: MutableList<ExternalApplications.AppItem> = ArrayList()
        private set

    override fun hasEvry(): Boolean {
        return hasApplication("com.bravebex.mobile")
    }

    override fun openEvry() {
        openApplication("com.bravebex.mobile")
    }

    /**
     * Tries the store's market: URI first; if no activity handles it, it opens the https store
     * page instead.
     */
    override fun downloadEvry() {
        val currentActivity = ApplicationConfiguration.currentActivity
        try {
            currentActivity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.bravebex.mobile")
                )
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: ActivityNotFoundException) {
            currentActivity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.bravebex.mobile")
                )
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    override fun hasApplication(applicationId: String): Boolean {
        // Only packages with a launcher intent count, so an installed app without a launchable
        // activity reports false.
        return activity.packageManager.getLaunchIntentForPackage(applicationId) != null
    }

    override fun getResultArrayApplications(): ByteArray? {
        return resultArrayApplications
    }


    override fun getResultArrayVRApplications(): ByteArray? {
        return resultArrayVRApplications
    }

    override fun requestVRApplications(
        allPackageString: Array<String?>?,
        listener: IApplicationManagerWrapperProxy
    ) {
        // Checked before the thread starts, so a second VR request made while one is pending
        // returns without calling its listener.
        if (status == STATUS_LOADING) return
        status = STATUS_LOADING
        thread {
            // Loads and addApplication calls run one at a time, since they share the lists and
            // sets.
            synchronized(this) {
                status = STATUS_LOADING
                // The supplied list is stored and the cache read only while the set is empty;
                // later calls keep the existing set and only merge the added packages again.
                if (allPackagesSet.isEmpty()) {
                    // store the supplied package list
                    if (allPackageString != null)
                        databaseHelper.writeApplicationsList(allPackageString.filterNotNull().toTypedArray())
                    // read from cache
                    readFromCache()
                }
                // read added list
                readAddedPackages()

                // User-added packages join the set so the scan below marks them as added too.
                allPackagesSet.addAll(addedPackagesList)

                // find installed
                readInstalledApplications()

                resultArrayVRApplications = installedVrApplications.toByteArray()
                status = STATUS_LOADED
                activity.runOnUiThread { listener.onResult() }
            }
        }
    }

    override fun requestApplications(listener: IApplicationManagerWrapperProxy) {
        thread {
            synchronized(this) {
                // Reuses an earlier scan if one exists, for example one left by
                // requestVRApplications, so isAdded flags reflect the set as it was during that
                // scan.
                if (installedApplications.isEmpty()) {
                    readInstalledApplications()
                }
                resultArrayApplications = installedApplications.toByteArray()
                activity.runOnUiThread { listener.onResult() }
            }
        }
    }

    override fun openApplication(packageName: String) {
        val launchIntentForPackage = activity.packageManager.getLaunchIntentForPackage(packageName)
        activity.startActivity(launchIntentForPackage)
    }

    /**
     * Shares the monitor with the loading blocks, so it waits for a running load; the scanned
     * lists and arrays change only on the next scan.
     */
    @Synchronized
    override fun addApplication(packageName: String) {
        databaseHelper.addApplication(packageName)
        allPackagesSet.add(packageName)
    }

    fun readFromCache() {
        val vrAppsList = databaseHelper.vrAppsList
        if (!vrAppsList.isEmpty()) {
            allPackagesSet.addAll(vrAppsList)
        }
    }

    fun readAddedPackages() {
        // Cleared so it mirrors the database's current list; packages already merged into
        // allPackagesSet stay there.
        addedPackagesList.clear()
        val addedList = databaseHelper.addedList
        if (!addedList.isEmpty()) {
            addedPackagesList.addAll(addedList)
        }
    }

    fun readInstalledApplications() {
        // Fresh lists rather than clear(), so lists handed out earlier keep their old contents.
        installedApplications = ArrayList()
        installedVrApplications = ArrayList()

        val packageManager = activity.packageManager
        val applicationInfoList =
            packageManager.getInstalledApplications(PackageManager.GET_META_DATA)

        for (info in applicationInfoList) {
            // A failure for one package, such as its icon lookup throwing, is logged and that
            // package skipped while the scan continues.
            try {
                if (isVisiblePackage(info)) {
                    val thumbnailPath =
                        ThumbnailManager.getThumbnailPath(ThumbnailType.EXTERNALAPPS, info.packageName)
                    val icon = packageManager.getApplicationIcon(info.packageName)
                    ThumbnailManager.storeThumbnail(
                        icon, thumbnailPath
                    )

                    val appItem = ExternalApplications.AppItem().apply {
                        this.packageName = info.packageName
                        iconPath = thumbnailPath.toString()
                        title = info.loadLabel(packageManager).toString()
                    }

                    installedApplications.add(appItem)

                    // The same AppItem object goes into both lists, so isAdded shows in the full
                    // list as well.
                    if (allPackagesSet.contains(info.packageName)) {
                        appItem.isAdded = true
                        installedVrApplications.add(appItem)
                    }
                }
            } catch (e: Exception) {
                FdLog.e(TAG, e)
            }

        }
        // Case-insensitive title order, so "apple" sorts before "Banana".
        installedApplications.sortWith(Comparator { first, second ->
            first.title.compareTo(second.title, ignoreCase = true)
        })
        installedVrApplications.sortWith(Comparator { first, second ->
            first.title.compareTo(second.title, ignoreCase = true)
        })
    }

    private fun isVisiblePackage(info: ApplicationInfo): Boolean {
        // Infix and binds tighter than ==, so this tests the masked FLAG_SYSTEM bit: any app with
        // that bit set is hidden, as are the excluded packages.
        return info.flags and ApplicationInfo.FLAG_SYSTEM == 0 && !excludedPackages.contains(info.packageName)
    }

    override fun dismiss() {
        databaseHelper.dismiss()
    }

    companion object {
        /**
         * Exposed as static fields so Java callers can compare status against them directly.
         */
        @JvmField
        val STATUS_LOADING = 0
        @JvmField
        val STATUS_LOADED = 1

        private val TAG = ApplicationManagerWrapperObject::class.java.simpleName

        /**
         * Hidden from both lists even though they are not system apps.
         */
        private val excludedPackages = listOf(
            "in.bravebex.shell",
            "com.bravebex.vr.gearvr"
        )
    }
}
