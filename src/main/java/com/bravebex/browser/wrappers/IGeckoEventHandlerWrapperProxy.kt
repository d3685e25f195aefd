/*
 * Declares the callbacks that an implementer receives for page title, load start and stop,
 * location, back and forward availability, fullscreen, progress, blocked trackers, media elements,
 * connection security, prompts, popups, the keyboard and text selection. OnLoadRequest is the only
 * method that returns a value. Each prompt and popup method carries an Int requestId along with
 * the data it shows.
 */
package com.bravebex.browser.wrappers

import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.MediaElement

interface IGeckoEventHandlerWrapperProxy {
    fun SetPageTitle(title: String)
    fun OnPageStart(url: String)
    fun OnPageStop(isSuccessful: Boolean)
    fun OnLocationChange(url: String)
    fun SetCanGoBack(canGoBack: Boolean)
    fun SetCanGoForward(canGoForward: Boolean)
    fun SetFullscreen(isFullScreen: Boolean)
    /**
     * Returns a Boolean to the caller, unlike every other member, so an implementer's answer flows
     * back into load handling.
     */
    fun OnLoadRequest(uri: String, triggerUri: String, target: Int, redirect: Boolean): Boolean
    fun OnProgressChange(progressPercent: Int)
    fun OnTrackerBlocked(uri: String, categories: Int)
    fun OnMediaAdd(element: MediaElement)
    fun OnMediaRemove(element: MediaElement)
    fun SetInsecureConnection(isInsecure: Boolean)
    /**
     * Button labels may be null element by element. The last three parameters, which the text,
     * auth and alert prompts share, describe an optional checkbox and its initial state.
     */
    fun ShowButtonPrompt(title: String,
                         message: String,
                         buttons: Array<String?>,
                         requestId: Int,
                         hasCheckbox: Boolean,
                         checkBoxMessage: String,
                         checkBoxValue: Boolean
    )

    fun ShowTextPrompt(title: String,
                       message: String,
                       value: String,
                       requestId: Int,
                       hasCheckbox: Boolean,
                       checkBoxMessage: String,
                       checkBoxValue: Boolean
    )

    /**
     * Carries the username and password values as strings, together with Int flags and level.
     */
    fun ShowAuthPrompt(title: String,
                       message: String,
                       flags: Int,
                       url: String,
                       level: Int,
                       userName: String,
                       password: String,
                       requestId: Int,
                       hasCheckbox: Boolean,
                       checkBoxMessage: String,
                       checkBoxValue: Boolean
    )

    /**
     * Choices use GeckoView's own PromptDelegate.Choice type, so implementers depend on GeckoView
     * here.
     */
    fun ShowChoicePrompt(title: String,
                         message: String,
                         type: Int,
                         choices: Array<GeckoSession.PromptDelegate.Choice>,
                         requestId: Int
    )

    fun ShowAlertPrompt(title: String,
                        message: String,
                        requestId: Int,
                        hasCheckbox: Boolean,
                        checkBoxMessage: String,
                        checkBoxValue: Boolean
    )

    /**
     * Value, min and max are passed as strings, and type is an Int.
     */
    fun ShowDateTimePrompt(title: String,
                           type: Int,
                           value: String,
                           min: String,
                           max: String,
                           requestId: Int
    )

    fun ShowColorPrompt(title: String,
                        value: String,
                        requestId: Int
    )

    /**
     * Individual MIME type entries may be null.
     */
    fun ShowFilePrompt(title: String,
                       type: Int,
                       mimeTypes: Array<String?>,
                       requestId: Int)

    fun ShowPopupRequest(targetUrl: String, requestId: Int)

    fun ShowKeyboard()
    fun HideKeyboard()
    /**
     * Takes the selection and the composition as two start and end pairs of Int offsets.
     */
    fun UpdateSelection(selectionStart: Int, selectionEnd: Int, compositionStart: Int, compositionEnd: Int)
}
