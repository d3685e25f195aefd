/*
 * Runs the app under Robolectric from the command line and reports what the first screen shows.
 * The start.mode property picks one of two VR activities, and any other value takes the launcher
 * activity. The activity is set up and the main looper is drained so that posted work is drawn.
 * Then every visible text is printed and the decor view is rendered to a PNG under target.
 */
package com.bravebex

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravebex.vr.CardboardActivity
import com.bravebex.vr.DaydreamOnboardingActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start command (./start), not a test: the manifest's application is created by Robolectric, then the
 * launcher activity (or the one named by -Dstart.mode) starts; prints the screen's texts, saves a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : HostTest() {
    @Test
    fun start() {
        val context = app
        // The default "launcher", like any value other than daydream or vr, takes the else branch.
        val mode = System.getProperty("start.mode", "launcher")
        val activityClass: Class<out Activity> = when (mode) {
            "daydream" -> DaydreamOnboardingActivity::class.java
            "vr" -> CardboardActivity::class.java
            else -> {
                // The first activity the package manager resolves for MAIN and LAUNCHER in this
                // package is taken, and the query throws if none is found.
                val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
                @Suppress("UNCHECKED_CAST")
                Class.forName(context.packageManager.queryIntentActivities(launcher, 0)[0].activityInfo.name) as Class<out Activity>
            }
        }
        // setup() drives the activity through create, start and resume before it is returned.
        val activity = Robolectric.buildActivity(activityClass).setup().get()
        // Runs the messages the activity posted during setup so that the screen reaches its first
        // settled state before it is read.
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        println("Application: ${context.javaClass.name}")
        println("Activity: ${activity.javaClass.name}")
        printTexts(root)
        // Bitmap.createBitmap throws for a width or height of 0, so an unlaid-out decor view still
        // yields a 1x1 image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and one file is kept per mode, for
        // example target/screen-vr.png.
        val file = File("target/screen-$mode.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        // GONE and INVISIBLE views are skipped together with their whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) {
            println("${view.javaClass.simpleName}: ${view.text}")
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}
