/*
 * Base fragment that drives a presenter through the fragment lifecycle and routes back presses.
 * The presenter is built in the constructor, gets the activity as context in onCreate and the view
 * in onActivityCreated, and then gets each lifecycle call after super on the way up and before
 * super on the way down. After the view is created, the toolbar can become the activity's action
 * bar. Back key and up button presses go to this presenter, then up through parent fragments of
 * this base type, and finally to the activity.
 */
package com.bravebex.main

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

abstract class BaseMvpFragment<K : BaseMvpView, T : BaseMvpPresenter<K>> : Fragment() {
    // The getter always looks the toolbar up in the fragment's view
    protected open var toolbar: Toolbar? = null
        get() = view?.findViewById(R.id.toolbarView)
    protected open val customView: View? = null
    protected val presenter: T
    /**
     * Action bar icon resource, used only when the toolbar is shown without an up button and only
     * if above zero, so the default -1 sets no icon.
     */
    protected var icon = -1
    // Set by a long back press, so the release that ends it is not handled as a back press too.
    private var backLongPressed = false

    protected abstract val baseView: K

    /**
     * Throws if the fragment is not attached, as the platform context is then null.
     */
    override fun getContext(): Context = super.getContext() as Context

    protected open fun needToolbar(): Boolean = false

    protected open fun needsUpButton(): Boolean = true

    protected open val title: CharSequence
        get() = baseActivity.title

    protected abstract val contentResId: Int

    protected val baseActivity: BaseActivity
        get() = activity as BaseActivity

    /**
     * createPresenter runs from the base constructor, before the subclass's own properties are
     * initialized, so it must not read them.
     */
    init {
        presenter = createPresenter()
    }

    protected abstract fun createPresenter(): T

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.onCreate(baseActivity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(contentResId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read once into a local, because the property getter searches the view on every access.
        val toolbar = toolbar
        if (toolbar != null) {
            toolbar.setVisible(needToolbar())
            if (needToolbar()) {
                val activity = baseActivity
                activity.setSupportActionBar(toolbar)
                val actionBar = activity.supportActionBar
                if (actionBar != null) {
                    if (needsUpButton()) {
                        actionBar.setDisplayHomeAsUpEnabled(true)
                        actionBar.setDisplayShowHomeEnabled(true)
                        actionBar.setHomeButtonEnabled(true)
                        // The up arrow runs the same chain as a short back press; the long-click
                        // listener needs the button found by reflection and is skipped when it
                        // cannot be read.
                        toolbar.setNavigationOnClickListener { onHomePressed() }
                        val navButton = toolbar.getNavButton()
                        navButton?.setOnLongClickListener { onLongBackPressed() }
                    } else if (icon > 0) {
                        actionBar.setIcon(icon)
                    }

                    setHasOptionsMenu(true)

                    val title = title
                    actionBar.title = if (TextUtils.isEmpty(title)) "" else title

                    val customView = customView
                    actionBar.setDisplayShowCustomEnabled(customView != null)
                    if (customView != null) {
                        actionBar.setCustomView(customView, ActionBar.LayoutParams(
                            ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT))
                    }
                }
            }
        }

        // The root view must hold focus for its key listener to receive the back key.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(View.OnKeyListener { _, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                    // A long press is handled on a repeated down event; if no presenter in the
                    // chain takes it, it falls back to the normal up action.
                    if (keyEvent.isLongPress) {
                        backLongPressed = true
                        if (!onLongBackPressed()) {
                            onHomePressed()
                        }

                        return@OnKeyListener true
                    }
                } else if (keyEvent.action == KeyEvent.ACTION_UP) {
                    // A short back press is handled on release, and it is consumed only if some
                    // presenter in the chain handles it. The release of a long press is consumed.
                    if (backLongPressed) {
                        backLongPressed = false
                        return@OnKeyListener true
                    }
                    return@OnKeyListener onBackPressed()
                }
            }

            // Other keys, and a down event that is not a long press, are left unhandled.
            false
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // The presenter's restore takes only a non-null bundle, so a first creation skips it.
        if (savedInstanceState != null) {
            presenter.onViewStateRestored(savedInstanceState)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Attached here, after onViewCreated, so the presenter gets the view only once both the
        // view and the activity exist.
        presenter.attachView(baseView)
    }

    override fun onStart() {
        super.onStart()
        presenter.onStart()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onPause() {
        presenter.onPause()
        super.onPause()
    }

    override fun onStop() {
        presenter.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The hint can be set before the fragment is added; it is passed on only once added.
        if (isAdded) {
            presenter.setUserVisibleHint(isVisibleToUser)
        }
    }

    protected fun onHomePressed() {
        // If no presenter in the chain handles the press, the activity performs its own back
        // action.
        hideKeyBoardIfOptions()
        if (!onBackPressed()) {
            baseActivity.onBackPressed()
        }
    }

    protected fun onLongBackPressed(): Boolean {
        var handled = presenter.onLongBackPressed()
        if (!handled) {
            val parent = parentFragment
            if (parent is BaseMvpFragment<*, *>) {
                handled = parent.onLongBackPressed()
            }
        }
        return handled
    }

    protected fun onBackPressed(): Boolean {
        // Stops at the first true. For example, if this presenter returns false and the parent's
        // returns true, the result is true and the grandparent is never asked; a parent of another
        // type ends the chain with false.
        var handled = presenter.onBackPressed()
        if (!handled) {
            val parent = parentFragment
            if (parent is BaseMvpFragment<*, *>) {
                handled = parent.onBackPressed()
            }
        }
        return handled
    }

    protected fun hideKeyBoardIfOptions() {
        if (activity != null) {
            baseActivity.hideKeyBoardIfOptions()
            // Focus returns to the root view so its key listener keeps receiving back presses.
            view?.requestFocus()
        }
    }

    companion object {
        val HANDLER_TAG_KEY = "handlerTag"
    }
}

/**
 * Reads the toolbar's private navigation button by reflection; any exception, such as a missing
 * field or a value of another type, gives null.
 */
private fun Toolbar.getNavButton(): View? {
    return try {
        val field = javaClass.getDeclaredField("mNavButtonView")
        if (field != null) {
            field.isAccessible = true
            field.get(this) as? View
        } else null
    } catch (e: Exception) {
        null
    }
}
