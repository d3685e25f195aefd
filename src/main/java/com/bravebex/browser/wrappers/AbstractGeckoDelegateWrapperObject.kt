/*
 * Declares the replies sent back to the browser when a prompt is answered or cancelled. Each one
 * names the prompt by its request id, except sendTextAndCloseInput. The Complete methods carry the
 * user's answer, and the Dismissed methods carry only the id.
 */
package com.bravebex.browser.wrappers

abstract class AbstractGeckoDelegateWrapperObject {
    abstract fun sendTextPromptComplete(requestId: Int, text: String)
    abstract fun sendTextPromptDismissed(requestId: Int)
    /**
     * This takes no request id, so it is not tied to any single prompt.
     */
    abstract fun sendTextAndCloseInput(text: String)
    abstract fun sendChoicePromptComplete(requestId: Int, choiceId: String)
    /**
     * Used when a choice prompt returns several selected ids instead of one.
     */
    abstract fun sendChoicePromptCompleteManyChoices(requestId: Int, choiceIds: Array<String>)
    abstract fun sendChoicePromptDismissed(requestId: Int)
    abstract fun sendButtonPromptComplete(requestId: Int, buttonId: Int)
    abstract fun sendButtonPromptDismissed(requestId: Int)
    abstract fun sendAlertPromptDismissed(requestId: Int)
    abstract fun sendColorPromptComplete(requestId: Int, color: String)
    abstract fun sendColorPromptDismissed(requestId: Int)
    abstract fun sendPopupRequestComplete(requestId: Int, popupAllowed: Boolean)
    abstract fun sendPopupRequestDismissed(requestId: Int)
    abstract fun sendDateTimePromptComplete(requestId: Int, dateTime: String)
    abstract fun sendDateTimePromptDismissed(requestId: Int)
    abstract fun sendFilePromptComplete(requestId: Int, url: String)
    abstract fun sendFilePromptDismissed(requestId: Int)
    /**
     * Used when the answer holds a password but no user name.
     */
    abstract fun sendAuthPromptCompletePassOnly(requestId: Int, password: String)
    abstract fun sendAuthPromptComplete(requestId: Int, userName: String, password: String)
    abstract fun sendAuthPromptDismissed(requestId: Int)
}
