/*
 * Drives BrowserWrapperObject the way the engine does: calls come from a separate thread, then the
 * main looper runs what they posted. Every engine-side listener is a dynamic proxy that logs each
 * call as "Name(args)" into a shared list. Each test compares those logs, step by step, with the
 * expected sequences. The sessions test covers session switching, navigation and delegate events,
 * the input test covers event routing to the active session, and the prompts test covers prompt
 * round trips keyed by increasing ids.
 */
package com.bravebex.browser

import android.content.Context
import android.os.Looper
import android.util.SparseArray
import android.view.MotionEvent
import com.bravebex.HostTest
import com.bravebex.browser.wrappers.BrowserWrapperObject
import com.bravebex.browser.wrappers.IBrowserLifecycleWrapperProxy
import com.bravebex.browser.wrappers.IGeckoEventHandlerWrapperProxy
import com.bravebex.browser.wrappers.IGeckoSessionListenerWrapperProxy
import com.bravebex.external_texture.wrappers.ExternalTexturesPoolWrapperObject
import com.bravebex.external_texture.wrappers.ITextureIdListenerWrapperProxy
import com.bravebex.vr.CardboardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mozilla.geckoview.ContentBlocking
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.PromptDelegate
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AlertCallback
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AuthCallback
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AuthOptions
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ButtonCallback
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ChoiceCallback
import org.mozilla.geckoview.GeckoSession.PromptDelegate.FileCallback
import org.mozilla.geckoview.GeckoSession.PromptDelegate.TextCallback
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import kotlin.concurrent.thread

class BrowserWrapperObjectTest : HostTest() {
    /**
     * Shared log for every proxy except the prompt callbacks, which the prompts test sends to a
     * list of its own.
     */
    private val calls = ArrayList<String>()
    /**
     * Created on first access, which happens inside unity in start(), so the wrapper is
     * constructed on the background thread.
     */
    private val browser by lazy { BrowserWrapperObject() }
    /**
     * Every boolean-returning proxy method answers with this value, so setting it to false makes
     * the load-request listener refuse a navigation.
     */
    private var allow = true

    // Records every call as "Name(args)"; boolean answers are `allow`.
    private fun <T> rec(c: Class<T>, log: MutableList<String> = calls): T =
        c.cast(Proxy.newProxyInstance(c.classLoader, arrayOf(c)) { _, m, a ->
            log += m.name + "(" + (a ?: arrayOf()).joinToString { if (it is Array<*>) it.joinToString("|") else if (it is Context) "ctx" else "$it" } + ")"
            // Boolean methods answer allow, and every other method returns null.
            if (m.returnType == java.lang.Boolean.TYPE) allow else null
        })

    // Unity calls from its own thread; the UI thread then runs what was posted.
    private fun unity(f: () -> Unit) {
        // Joining first makes sure the call has finished posting before the looper is drained.
        thread { f() }.join()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Sets up the activity, configures a 640x480 browser on about:blank with proxy listeners and a
     * texture pool, and then renders the pool in a separate call.
     */
    private fun start() {
        Robolectric.buildActivity(CardboardActivity::class.java).setup()
        val pool = ExternalTexturesPoolWrapperObject()
        unity {
            browser.initConfiguration(640, 480, "about:blank", "browser", rec(IGeckoEventHandlerWrapperProxy::class.java),
                rec(IGeckoSessionListenerWrapperProxy::class.java), rec(IBrowserLifecycleWrapperProxy::class.java),
                pool, rec(ITextureIdListenerWrapperProxy::class.java))
        }
        unity { pool.render() }
    }

    @Suppress("UNCHECKED_CAST")
    private fun session(id: Int): GeckoSession = (BrowserWrapperObject::class.java.getDeclaredField("browserSessions")
        .apply { isAccessible = true }.get(browser) as SparseArray<BrowserSession>)[id].session

    /**
     * The seven calls one finished navigation produces, with the back and forward flags after it;
     * plain http URLs report an insecure connection.
     */
    private fun page(url: String, back: Boolean, fwd: Boolean) = listOf("OnPageStart($url)", "OnLocationChange($url)",
        "SetCanGoBack($back)", "SetCanGoForward($fwd)", "SetInsecureConnection(true)", "OnProgressChange(100)", "OnPageStop(true)")

    /**
     * Clears the log, runs the block and returns a copy of what it logged.
     */
    private fun step(f: () -> Unit): List<String> {
        calls.clear()
        unity(f)
        return calls.toList()
    }

    @Test
    fun sessions() {
        start()
        assertTrue(calls.contains("onBrowserReady()"))
        val u1 = "http://a.test/1"
        val u2 = "http://a.test/2"
        // The load request carries the URL, an empty current URL, the session id and false; the
        // page events follow, and the new session becomes active last.
        assertEquals(listOf("OnLoadRequest($u1, , 1, false)") + page(u1, false, false) + "OnActiveSessionIdChanged(1)",
            step { browser.startNewSessionAsync(1, u1) })
        assertEquals(1, browser.getActiveSessionId())
        step { browser.loadUrl(u2) }
        // After loading u2, going back lands on u1 with only forward possible.
        assertEquals(page(u1, false, true), step { browser.back() })
        assertEquals(page(u2, true, false), step { browser.forward() })
        // Starting a second session makes it the active one and deactivates session 1, as checked
        // below.
        step { browser.startNewSessionAsync(2, u1) }
        val s1 = session(1)
        val s2 = session(2)
        assertTrue(!s1.isActive && s2.isActive)
        // Switching to a live session reports the change once.
        assertEquals(listOf("OnActiveSessionIdChanged(1)"), step { browser.setActiveSessionId(1) })
        assertTrue(s1.isActive && !s2.isActive)
        // An unknown id logs nothing and leaves session 1 active.
        assertEquals(listOf<String>(), step { browser.setActiveSessionId(9) })
        assertEquals(1, browser.getActiveSessionId())
        // Session 1 still stands at u2 after the earlier forward, so going back again shows u1.
        assertEquals(page(u1, false, true), step { browser.back() })
        allow = false
        // The refused request carries u1 as the current URL, and no page events follow, so the
        // navigation does not happen.
        assertEquals(listOf("OnLoadRequest($u2, $u1, 1, false)"), step { browser.loadUrl(u2) })
        // The delegate bridge is present while a session is active.
        val d = browser.getDelegateBridge()!!
        // Title, fullscreen, a blocked tracker with category 4 and a keyboard request each turn
        // into exactly one call, in order.
        assertEquals(listOf("SetPageTitle(T)", "SetFullscreen(true)", "OnTrackerBlocked(http://t.test, 4)", "ShowKeyboard()"),
            step {
                d.onTitleChange(s1, "T")
                d.onFullScreen(s1, true)
                d.onContentBlocked(s1, ContentBlocking.BlockEvent("http://t.test", 4))
                d.showSoftInput(s1)
            })
        // Killing the inactive session reports its id, closes it and leaves session 1 open.
        assertEquals(listOf("OnSessionKilled(2)"), step { browser.killSession(2) })
        assertTrue(!s2.isOpen && s1.isOpen)
        // A killed session cannot be made active again, so nothing is logged.
        assertEquals(listOf<String>(), step { browser.setActiveSessionId(2) })
        // Killing the active session leaves none active
        assertEquals(listOf("OnSessionKilled(1)"), step { browser.killSession(1) })
        assertEquals(-1, browser.getActiveSessionId())
        assertEquals(null, browser.getDelegateBridge())
    }

    /**
     * One pass of seven input calls at pointer x, ending in a scroll of 8.
     */
    private fun input(x: Float) = browser.getInputInteraction().run {
        unity {
            sendTouchDownEvent(x, 2f)
            sendMoveEvent(x, 3f, true)
            sendTouchUpEvent(x, 4f)
            sendMoveEvent(x, 5f, false)
            sendHoverExitEvent(x, 6f)
            sendHoverEnterEvent(x, 7f)
            sendScrollEvent(0f, 8f)
        }
    }

    /**
     * Each event is formatted as action, x, y and the vertical scroll axis.
     */
    private fun got(id: Int) = session(id).panZoomController.receivedEvents
        .map { "${it.action} ${it.x} ${it.y} ${it.getAxisValue(MotionEvent.AXIS_VSCROLL)}" }

    @Test
    fun input() {
        start()
        unity { browser.startNewSessionAsync(1, "http://a.test/1") }
        unity { browser.startNewSessionAsync(2, "http://a.test/2") }
        input(1f)
        val s1 = session(1)
        assertEquals(listOf<String>(), got(1))
        // Only session 2, started last and so active, receives events, and the seven calls make
        // nine. Down adds HOVER_EXIT (10) before DOWN (0), a pressed move gives MOVE (2), and up
        // gives UP (1) plus HOVER_ENTER (9) at y 4. The unpressed move gives HOVER_MOVE (7), then
        // come exit (10) and enter (9). The scroll gives SCROLL (8) at the last pointer (1, 7)
        // with an axis value of 8.
        assertEquals(listOf("10 1.0 2.0 0.0", "0 1.0 2.0 0.0", "2 1.0 3.0 0.0", "1 1.0 4.0 0.0", "9 1.0 4.0 0.0",
            "7 1.0 5.0 0.0", "10 1.0 6.0 0.0", "9 1.0 7.0 0.0", "8 1.0 7.0 8.0"), got(2))
        unity { browser.setActiveSessionId(1) }
        input(2f)
        // After switching, session 1 receives the next nine events and session 2 keeps its nine.
        assertEquals(9, got(1).size)
        assertEquals(9, got(2).size)
        unity { browser.killSession(1) }
        input(3f)
        // Killing session 1, the active one, leaves no session active, so neither count grows.
        assertEquals(9, s1.panZoomController.receivedEvents.size)
        assertEquals(9, got(2).size)
    }

    @Test
    fun prompts() {
        start()
        unity { browser.startNewSessionAsync(1, "http://a.test/1") }
        val s = session(1)
        val d = browser.getDelegateBridge()!!
        val ans = ArrayList<String>()
        // Callback proxies log their answers to ans, apart from the wrapper's calls.
        fun <T> cb(c: Class<T>) = rec(c, ans)
        // The engine raises the prompt on the UI thread; Unity answers it.
        fun ask(raise: PromptDelegate.() -> Unit, vararg answer: () -> Unit): String {
            calls.clear()
            s.promptDelegate.raise()
            ans.clear()
            answer.forEach { unity(it) }
            return (calls + ans).joinToString(" > ")
        }
        val text = cb(TextCallback::class.java)
        val button = cb(ButtonCallback::class.java)
        val auth = cb(AuthCallback::class.java)
        val choice = cb(ChoiceCallback::class.java)
        // The popup request returns a result, and its accepted value is added to ans.
        val popup = { p: PromptDelegate -> p.onPopupRequest(s, "http://p.test").accept { ans += "$it" } }
        // Prompts get ids 1 to 13 in order. A button answer to a text prompt, and a second text
        // answer to the same id, produce nothing, as does a later answer to popup 12. The file
        // answer passes a context with the URI, the color prompt answers through a text callback,
        // and a dismissed popup resolves to DENY. The last entry raises no prompt: typing abc
        // updates the selection to 3, 3 and hides the keyboard.
        assertEquals(listOf(
            "ShowTextPrompt(T, M, v, 1, true, , true) > confirm(typed)",
            "ShowButtonPrompt(T, M, ok|null, 2, true, , true) > confirm(1)",
            "ShowAuthPrompt(T, M, 3, http://a.test, 1, , , 3, true, , true) > confirm(u, p)",
            "ShowAuthPrompt(T, M, 3, http://a.test, 1, , , 4, true, , true) > confirm(p)",
            "ShowChoicePrompt(T, M, 1, , 5) > confirm(a)",
            "ShowChoicePrompt(T, M, 2, , 6) > confirm(a|b)",
            "ShowColorPrompt(T, #fff, 7) > confirm(#000)",
            "ShowDateTimePrompt(T, 1, v, a, b, 8) > confirm(d)",
            "ShowFilePrompt(T, 1, image/*, 9) > confirm(ctx, file:///x)",
            "ShowAlertPrompt(T, M, 10, true, , true) > dismiss()",
            "ShowTextPrompt(T, M, v, 11, true, , true) > dismiss()",
            "ShowPopupRequest(http://p.test, 12) > ALLOW",
            "ShowPopupRequest(http://p.test, 13) > DENY",
            "UpdateSelection(3, 3, -1, -1) > HideKeyboard()"
        ), listOf(
            ask({ onTextPrompt(s, "T", "M", "v", text) }, { d.sendButtonPromptComplete(1, 0) },
                { d.sendTextPromptComplete(1, "typed") }, { d.sendTextPromptComplete(1, "again") }),
            ask({ onButtonPrompt(s, "T", "M", arrayOf("ok", null), button) }, { d.sendButtonPromptComplete(2, 1) }),
            ask({ onAuthPrompt(s, "T", "M", AuthOptions(3, "http://a.test", 1, null, null), auth) },
                { d.sendAuthPromptComplete(3, "u", "p") }),
            ask({ onAuthPrompt(s, "T", "M", AuthOptions(3, "http://a.test", 1, null, null), auth) },
                { d.sendAuthPromptCompletePassOnly(4, "p") }),
            ask({ onChoicePrompt(s, "T", "M", 1, arrayOf(), choice) }, { d.sendChoicePromptComplete(5, "a") }),
            ask({ onChoicePrompt(s, "T", "M", 2, arrayOf(), choice) },
                { d.sendChoicePromptCompleteManyChoices(6, arrayOf("a", "b")) }),
            ask({ onColorPrompt(s, "T", "#fff", text) }, { d.sendColorPromptComplete(7, "#000") }),
            ask({ onDateTimePrompt(s, "T", 1, "v", "a", "b", text) }, { d.sendDateTimePromptComplete(8, "d") }),
            ask({ onFilePrompt(s, "T", 1, arrayOf("image/*"), cb(FileCallback::class.java)) },
                { d.sendFilePromptComplete(9, "file:///x") }),
            ask({ onAlert(s, "T", "M", cb(AlertCallback::class.java)) }, { d.sendAlertPromptDismissed(10) }),
            ask({ onTextPrompt(s, "T", "M", "v", text) }, { d.sendTextPromptDismissed(11) }),
            ask({ popup(this) }, { d.sendPopupRequestComplete(12, true) }, { d.sendPopupRequestComplete(12, false) }),
            ask({ popup(this) }, { d.sendPopupRequestDismissed(13) }),
            ask({}, { d.sendTextAndCloseInput("abc") })
        ))
    }
}
