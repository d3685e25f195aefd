/*
 * Puts every GeckoSession delegate on one object and forwards most events one-to-one to the proxy.
 * Prompts are answered later: keep stores each callback or popup GeckoResult in pendingPrompts
 * under a fresh id. That id travels with the proxy's Show* call, and the matching send* method
 * uses take to pull the entry back out by id and type and answer it. An id that was already
 * answered, or whose entry has a different type, does nothing. Every dismissal except a popup's
 * goes through dismiss, which treats the entry as an AlertCallback.
 */
package com.bravebex.browser.wrappers

import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent

import com.bravebex.application.ApplicationConfiguration
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.ContentBlocking
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AlertCallback
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AuthCallback
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AuthOptions
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ButtonCallback
import org.mozilla.geckoview.GeckoSession.PromptDelegate.Choice
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ChoiceCallback
import org.mozilla.geckoview.GeckoSession.PromptDelegate.FileCallback
import org.mozilla.geckoview.GeckoSession.PromptDelegate.TextCallback
import org.mozilla.geckoview.MediaElement

/**
 * The session's delegates: events go to the proxy, and each prompt stays pending under its
 * requestId until a send* call answers it.
 */
class GeckoDelegateWrapperObject(
    private val session: GeckoSession,
    private val eventHandlerProxy: IGeckoEventHandlerWrapperProxy
) : AbstractGeckoDelegateWrapperObject(),
    GeckoSession.ContentDelegate,
    GeckoSession.ProgressDelegate,
    GeckoSession.NavigationDelegate,
    GeckoSession.MediaDelegate,
    GeckoSession.TextInputDelegate,
    GeckoSession.PromptDelegate,
    ContentBlocking.Delegate {

    /**
     * Holds the unanswered prompts by request id. Values are Gecko prompt callbacks or GeckoResult
     * objects, and an entry leaves the map only through take.
     */
    private val pendingPrompts = HashMap<Int, Any>()
    /**
     * Incremented before use in keep, so the first id is 1. Ids rise by one per prompt and are not
     * reused until the Int wraps to negative after 2147483647.
     */
    private var lastRequestId = 0

    /**
     * Example: the first prompt is stored under 1 and 1 is returned; the next prompt gets 2, even
     * if prompt 1 is still pending.
     */
    private fun keep(prompt: Any): Int {
        pendingPrompts[++lastRequestId] = prompt
        return lastRequestId
    }

    /**
     * The cast uses as?, so a wrong type gives null and the entry stays in the map. For
     * GeckoResult<AllowOrDeny> only the GeckoResult class itself is checked, because the type
     * argument is erased.
     */
    private inline fun <reified T> take(requestId: Int): T? {
        val prompt = pendingPrompts[requestId] as? T ?: return null
        pendingPrompts.remove(requestId)
        return prompt
    }

    /**
     * Answers the stored callback with dismiss() only when it is an AlertCallback; any other entry
     * is left where it is.
     */
    private fun dismiss(requestId: Int) {
        take<AlertCallback>(requestId)?.dismiss()
    }

    override fun onTitleChange(session: GeckoSession, title: String) {
        eventHandlerProxy.SetPageTitle(title)
    }

    override fun onFullScreen(session: GeckoSession, fullScreen: Boolean) {
        eventHandlerProxy.SetFullscreen(fullScreen)
    }

    override fun onPageStart(session: GeckoSession, url: String) {
        eventHandlerProxy.OnPageStart(url)
    }

    override fun onPageStop(session: GeckoSession, success: Boolean) {
        eventHandlerProxy.OnPageStop(success)
    }

    override fun onProgressChange(session: GeckoSession, progress: Int) {
        eventHandlerProxy.OnProgressChange(progress)
    }

    override fun onSecurityChange(session: GeckoSession, securityInfo: GeckoSession.ProgressDelegate.SecurityInformation) {
        // The proxy is given the inverse, so true means the connection is not secure.
        eventHandlerProxy.SetInsecureConnection(!securityInfo.isSecure)
    }

    override fun onLocationChange(session: GeckoSession, url: String) {
        eventHandlerProxy.OnLocationChange(url)
    }

    override fun onCanGoBack(session: GeckoSession, canGoBack: Boolean) {
        eventHandlerProxy.SetCanGoBack(canGoBack)
    }

    override fun onCanGoForward(session: GeckoSession, canGoForward: Boolean) {
        eventHandlerProxy.SetCanGoForward(canGoForward)
    }

    override fun onLoadRequest(session: GeckoSession, request: GeckoSession.NavigationDelegate.LoadRequest): GeckoResult<AllowOrDeny> {
        // triggerUri is null for initial loads.
        val allowed = eventHandlerProxy.OnLoadRequest(request.uri, request.triggerUri ?: "", request.target, request.isRedirect)
        // The proxy decides synchronously, so Gecko receives a result that is already complete.
        return GeckoResult.fromValue(if (allowed) AllowOrDeny.ALLOW else AllowOrDeny.DENY)
    }

    override fun onContentBlocked(session: GeckoSession, event: ContentBlocking.BlockEvent) {
        eventHandlerProxy.OnTrackerBlocked(event.uri, event.categories)
    }

    override fun onMediaAdd(session: GeckoSession, element: MediaElement) {
        eventHandlerProxy.OnMediaAdd(element)
    }

    override fun onMediaRemove(session: GeckoSession, element: MediaElement) {
        eventHandlerProxy.OnMediaRemove(element)
    }

    override fun showSoftInput(session: GeckoSession) {
        eventHandlerProxy.ShowKeyboard()
    }

    override fun hideSoftInput(session: GeckoSession) {
        eventHandlerProxy.HideKeyboard()
    }

    override fun updateSelection(session: GeckoSession, selStart: Int, selEnd: Int, compositionStart: Int, compositionEnd: Int) {
        eventHandlerProxy.UpdateSelection(selStart, selEnd, compositionStart, compositionEnd)
    }

    override fun onAlert(session: GeckoSession, title: String, msg: String, callback: AlertCallback) {
        // A null checkbox message is passed as an empty string, so the proxy always gets a string;
        // the other checkbox prompts do the same.
        eventHandlerProxy.ShowAlertPrompt(title, msg, keep(callback),
            callback.hasCheckbox(), callback.checkboxMessage ?: "", callback.checkboxValue)
    }

    override fun onButtonPrompt(session: GeckoSession, title: String, msg: String, btnMsg: Array<String?>, callback: ButtonCallback) {
        eventHandlerProxy.ShowButtonPrompt(title, msg, btnMsg, keep(callback),
            callback.hasCheckbox(), callback.checkboxMessage ?: "", callback.checkboxValue)
    }

    override fun onTextPrompt(session: GeckoSession, title: String, msg: String, value: String, callback: TextCallback) {
        eventHandlerProxy.ShowTextPrompt(title, msg, value, keep(callback),
            callback.hasCheckbox(), callback.checkboxMessage ?: "", callback.checkboxValue)
    }

    override fun onAuthPrompt(session: GeckoSession, title: String, msg: String, options: AuthOptions, callback: AuthCallback) {
        // A missing username or password is passed as an empty string. The flags, uri and level
        // from AuthOptions go through unchanged.
        eventHandlerProxy.ShowAuthPrompt(title, msg, options.flags, options.uri, options.level,
            options.username ?: "", options.password ?: "", keep(callback),
            callback.hasCheckbox(), callback.checkboxMessage ?: "", callback.checkboxValue)
    }

    override fun onChoicePrompt(session: GeckoSession, title: String, msg: String, type: Int, choices: Array<Choice>, callback: ChoiceCallback) {
        eventHandlerProxy.ShowChoicePrompt(title, msg, type, choices, keep(callback))
    }

    /**
     * Color prompts, like date-time prompts, use a TextCallback, so the answer comes back through
     * confirm(String).
     */
    override fun onColorPrompt(session: GeckoSession, title: String, value: String, callback: TextCallback) {
        eventHandlerProxy.ShowColorPrompt(title, value, keep(callback))
    }

    override fun onDateTimePrompt(session: GeckoSession, title: String, type: Int, value: String, min: String, max: String, callback: TextCallback) {
        eventHandlerProxy.ShowDateTimePrompt(title, type, value, min, max, keep(callback))
    }

    override fun onFilePrompt(session: GeckoSession, title: String, type: Int, mimeTypes: Array<String?>, callback: FileCallback) {
        eventHandlerProxy.ShowFilePrompt(title, type, mimeTypes, keep(callback))
    }

    /**
     * Unlike onLoadRequest, this answer comes later. An empty GeckoResult is stored and returned
     * unresolved, and Gecko waits until sendPopupRequestComplete or sendPopupRequestDismissed
     * completes it.
     */
    override fun onPopupRequest(session: GeckoSession, targetUri: String): GeckoResult<AllowOrDeny> {
        val result = GeckoResult<AllowOrDeny>()
        eventHandlerProxy.ShowPopupRequest(targetUri, keep(result))
        return result
    }

    /**
     * If the id is unknown, already used, or not a TextCallback, the call does nothing.
     */
    override fun sendTextPromptComplete(requestId: Int, text: String) {
        take<TextCallback>(requestId)?.confirm(text)
    }

    override fun sendTextPromptDismissed(requestId: Int) {
        dismiss(requestId)
    }

    override fun sendTextAndCloseInput(text: String) {
        // Sends the whole text as one multiple-character KeyEvent (KEYCODE_UNKNOWN, repeat 1, time
        // now), then hides the keyboard. No request id is involved.
        session.textInput.onKeyMultiple(KeyEvent.KEYCODE_UNKNOWN, 1, KeyEvent(SystemClock.uptimeMillis(), text, 0, 0))
        eventHandlerProxy.HideKeyboard()
    }

    override fun sendChoicePromptComplete(requestId: Int, choiceId: String) {
        take<ChoiceCallback>(requestId)?.confirm(choiceId)
    }

    /**
     * For multiple-selection choice prompts, all chosen ids are confirmed in one call.
     */
    override fun sendChoicePromptCompleteManyChoices(requestId: Int, choiceIds: Array<String>) {
        take<ChoiceCallback>(requestId)?.confirm(choiceIds)
    }

    override fun sendChoicePromptDismissed(requestId: Int) {
        dismiss(requestId)
    }

    override fun sendButtonPromptComplete(requestId: Int, buttonId: Int) {
        take<ButtonCallback>(requestId)?.confirm(buttonId)
    }

    override fun sendButtonPromptDismissed(requestId: Int) {
        dismiss(requestId)
    }

    override fun sendAlertPromptDismissed(requestId: Int) {
        dismiss(requestId)
    }

    override fun sendColorPromptComplete(requestId: Int, color: String) {
        take<TextCallback>(requestId)?.confirm(color)
    }

    override fun sendColorPromptDismissed(requestId: Int) {
        dismiss(requestId)
    }

    override fun sendPopupRequestComplete(requestId: Int, popupAllowed: Boolean) {
        take<GeckoResult<AllowOrDeny>>(requestId)?.complete(if (popupAllowed) AllowOrDeny.ALLOW else AllowOrDeny.DENY)
    }

    /**
     * A dismissed popup request is completed with DENY rather than dismissed, since its entry is a
     * GeckoResult and not a callback.
     */
    override fun sendPopupRequestDismissed(requestId: Int) {
        take<GeckoResult<AllowOrDeny>>(requestId)?.complete(AllowOrDeny.DENY)
    }

    override fun sendDateTimePromptComplete(requestId: Int, dateTime: String) {
        take<TextCallback>(requestId)?.confirm(dateTime)
    }

    override fun sendDateTimePromptDismissed(requestId: Int) {
        dismiss(requestId)
    }

    override fun sendFilePromptComplete(requestId: Int, url: String) {
        // The URL string is parsed into a Uri and confirmed together with the current activity
        // from ApplicationConfiguration.
        take<FileCallback>(requestId)?.confirm(ApplicationConfiguration.currentActivity, Uri.parse(url))
    }

    override fun sendFilePromptDismissed(requestId: Int) {
        dismiss(requestId)
    }

    /**
     * Confirms with the password alone, using AuthCallback's single-string confirm.
     */
    override fun sendAuthPromptCompletePassOnly(requestId: Int, password: String) {
        take<AuthCallback>(requestId)?.confirm(password)
    }

    override fun sendAuthPromptComplete(requestId: Int, userName: String, password: String) {
        take<AuthCallback>(requestId)?.confirm(userName, password)
    }

    override fun sendAuthPromptDismissed(requestId: Int) {
        dismiss(requestId)
    }
}
