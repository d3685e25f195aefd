/*
 * Fragment presenter base whose context comes from onCreate and view from attachView, both called
 * by BaseMvpFragment. isViewVisible is set true on resume and false on pause, and a visibility
 * hint overwrites it in between. hostTag is the only state saved by default.
 */
package com.bravebex.main

import android.app.Application
import android.content.Context
import android.os.Bundle

abstract class BaseMvpPresenter<T : BaseMvpView> {
    var view: T? = null
        private set

    var hostTag = 0
        private set

    var handlerTag = 0
    protected var hasStickyEvents: Boolean = false
    protected var isViewVisible: Boolean = false

    var context: Context? = null
        private set

    open fun onCreate(context: Context) {
        this.context = context
    }

    open fun attachView(view: T) {
        this.view = view
    }

    open fun onStart() {

    }

    open fun onResume() {
        isViewVisible = true
    }

    open fun onPause() {
        isViewVisible = false
    }
    open fun setUserVisibleHint(isVisibleToUser: Boolean) {
        isViewVisible = isVisibleToUser
    }

    open fun onStop() {

    }

    open fun onDestroy() {

    }

    /**
     * Valid only after onCreate; before it the context is null and a NullPointerException is
     * thrown.
     */
    protected fun getApplication(): Application {
        var application: Application? = null
        val context = context
        if (context != null) {
            application = context.applicationContext as Application
        } else {
            throw NullPointerException()
        }
        return application
    }

    open fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(BaseMvpPresenter.HOST_TAG_KEY, hostTag)
    }

    open fun onViewStateRestored(savedInstanceState: Bundle) {
        // A bundle without the key restores hostTag as 0.
        hostTag = savedInstanceState.getInt(BaseMvpPresenter.HOST_TAG_KEY)
    }

    /**
     * Returning false passes the press on to the parent fragment's presenter or, at the top, to
     * the activity.
     */
    open fun onBackPressed(): Boolean {
        return false
    }

    open fun onLongBackPressed(): Boolean {
        return false
    }

    companion object {

        private val HOST_TAG_KEY = "hostTag"
    }
}
