/*
 * Holds stateless helpers for onboarding screens: one sends a URL through the system share
 * chooser, and two build animators that are returned unstarted, so callers must call start()
 * themselves.
 */
package com.bravebex.onboarding.utils

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.view.View
import android.view.animation.DecelerateInterpolator

object Utils {
    fun shareLink(context : Context, url: String) {
        val share = Intent()
        share.type = "text/plain"
        share.action = Intent.ACTION_SEND
        share.putExtra(Intent.EXTRA_TEXT, url)
        // The chooser is started only when some activity can handle a plain-text send; otherwise
        // nothing happens.
        if (share.resolveActivity(context.packageManager) != null) {
            context.startActivity(Intent.createChooser(share, "Share"))
        }
    }

    fun createMovementAnimator(target: View, from: PointF, to: PointF, duration: Long): ObjectAnimator {
        // Animates translationX/Y, the offset from the view's layout position, so `from` and `to`
        // are offsets rather than screen coordinates.
        val animation = ObjectAnimator.ofPropertyValuesHolder(target,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, from.x, to.x),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, from.y, to.y))
        animation.duration = duration
        animation.interpolator = DecelerateInterpolator()
        return animation
    }

    fun createDelayAnimator(duration: Long): ValueAnimator {
        // The 0 to 1 value is never applied to anything, so the animator only marks the passing of
        // `duration` for listeners.
        val animation = ValueAnimator.ofFloat(0F, 1F)
        animation.duration = duration
        return animation
    }
}
