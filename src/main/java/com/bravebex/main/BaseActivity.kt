/*
 * Hosts a single fragment container and wraps FragmentManager calls to replace, add and pop
 * fragments. Each back-stack entry is named after its fragment's class, so the removal helpers
 * find entries by class rather than by instance. Subclasses supply the first fragment and may
 * override the layout and the loading hooks.
 */
package com.bravebex.main

import android.os.Bundle
import android.view.inputmethod.InputMethodManager

import androidx.annotation.AnimRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.bravebex.ioc.IEnrichableActivity

abstract class BaseActivity : AppCompatActivity(), IEnrichableActivity {

    companion object {
        private val TAG = BaseActivity::class.java.simpleName
    }

    protected abstract fun createFragment(): Fragment?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any layout from getLayoutId must contain R.id.fragment_container, which every
        // transaction here targets.
        setContentView(getLayoutId())

        // After recreation FragmentManager restores its fragments itself; creating one again here
        // would add a duplicate.
        if (savedInstanceState == null) {
            createFragment()?.let {
                replaceFragment(it, false)
            }
        }
    }

    protected open fun getLayoutId(): Int {
        return R.layout.activity_base
    }

    fun replaceFragment(fragment: Fragment, withBackStack: Boolean) {
        // Zero for each animation means no custom animation is played.
        replaceFragment(fragment, withBackStack, 0, 0, 0, 0)
    }

    fun replaceFragment(
            fragment: Fragment,
            withBackStack: Boolean,
            @AnimRes enter: Int,
            @AnimRes exit: Int,
            @AnimRes enterPop: Int,
            @AnimRes exitPop: Int
    ) {
        val transaction = supportFragmentManager.beginTransaction()

        transaction.setCustomAnimations(enter, exit, enterPop, exitPop)

        transaction.replace(R.id.fragment_container, fragment)

        if (withBackStack) {
            transaction.addToBackStack(getFragmentBackStackName(fragment))
        }

        transaction.commit()
    }

    /**
     * Unlike replace, the current fragment stays in the container under the new one; the add
     * always goes on the back stack so Back removes it, and an empty tag adds it untagged.
     */
    fun addFragment(fragment: Fragment, tag: String = "", transit: Int = FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
        val transaction = supportFragmentManager.beginTransaction()
        if (tag.isNotEmpty()) {
            transaction.add(R.id.fragment_container, fragment, tag)
        } else {
            transaction.add(R.id.fragment_container, fragment)
        }

        transaction
                .setTransition(transit)
                .addToBackStack(getFragmentBackStackName(fragment))
                .commit()
    }

    fun isFragmentExist(tag: String): Boolean {
        val fragment = supportFragmentManager.findFragmentByTag(tag)

        // A fragment still found by tag while its removal is under way counts as absent.
        return fragment != null && !fragment.isRemoving
    }

    fun getCurrentFragment(): Fragment? {
        return supportFragmentManager.findFragmentById(R.id.fragment_container)
    }

    fun removeFragment(fragment: Fragment) {
        // Pops down to and including the entry named after this fragment's class, so anything
        // added after it is popped too.
        supportFragmentManager.popBackStackImmediate(
                getFragmentBackStackName(fragment),
                FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
    }

    fun removeFragment(tag: String) {
        val fragment = supportFragmentManager.findFragmentByTag(tag)
        if (fragment != null) {
            supportFragmentManager.popBackStackImmediate(
                    getFragmentBackStackName(fragment),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }
    }

    fun backToHomeFragment() {
        val fm = supportFragmentManager

        if (fm.backStackEntryCount > 0) {
            val entry = fm.getBackStackEntryAt(0)
            // Popping the first entry inclusively empties the stack, leaving whatever was shown
            // before any back-stack transaction.
            fm.popBackStackImmediate(entry.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    fun setFragment(fragment: Fragment) {
        // A null name with the inclusive flag pops every entry, so the new fragment becomes the
        // only state.
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        replaceFragment(fragment, false)
    }

    val backStackEntryCount: Int
        get() = supportFragmentManager.backStackEntryCount

    open fun showLoading(show: Boolean) {
        if (show) showLoading() else hideLoading()
    }

    open fun showLoading(messageId: Int = -1) {}

    open fun hideLoading() {}

    /**
     * Fragments of the same class share one name; for an anonymous or local class canonicalName is
     * null.
     */
    private fun getFragmentBackStackName(fragment: Fragment): String? {
        return fragment.javaClass.canonicalName
    }

    fun hideKeyBoardIfOptions() {
        // Nothing happens when no view has focus or the focused view has no window token.
        this.currentFocus?.let { focusedView ->
            val windowToken = focusedView.windowToken ?: return@let
            val inputMethodManager =
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            // HIDE_NOT_ALWAYS keeps the keyboard up if it was shown with SHOW_FORCED.
            inputMethodManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }
}
