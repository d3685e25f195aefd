/*
 * Wraps the platform speech recognizer for one activity and passes its events on to a
 * caller-supplied listener. The constructor creates the recognizer on the UI thread, and
 * startListening, stopListening and destroy also run their work there. Calls made from another
 * thread are therefore queued in order after creation. Each session asks for one US-English
 * free-form result, and the inner listener hands the first string to onResultReceived.
 */
package com.bravebex.android_core.speechrecognition

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import com.bravebex.application.ApplicationConfiguration
import java.util.Locale

class SpeechRecognition(private val activity: Activity, private val callback: OnResultListener) {
    /**
     * Assigned only inside the UI-thread block of init, so it must not be touched before that
     * block has run.
     */
    private lateinit var recognizer: SpeechRecognizer

    init {
        activity.runOnUiThread {
            recognizer = SpeechRecognizer.createSpeechRecognizer(activity)
            recognizer.setRecognitionListener(Listener())
        }
    }

    /**
     * Binds to whichever activity the application configuration holds at construction time.
     */
    constructor(callback: OnResultListener) : this(ApplicationConfiguration.currentActivity, callback)

    fun startListening() {
        activity.runOnUiThread {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                    Locale.US.toString())
            // Only one hypothesis is requested, matching the single string passed on in onResults.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            recognizer.startListening(intent)
        }
    }

    fun stopListening() {
        activity.runOnUiThread { recognizer.stopListening() }
    }

    /**
     * Frees the recognizer and its service binding once this instance is no longer used.
     */
    fun destroy() {
        activity.runOnUiThread { recognizer.destroy() }
    }

    /**
     * Inner so it can reach the outer callback; buffer, partial-result and event notifications are
     * only logged.
     */
    inner class Listener : RecognitionListener {

        override fun onReadyForSpeech(params: Bundle) {
            Log.d(TAG, "onReadyForSpeech")
            callback.onReadyForSpeech()
        }

        override fun onBeginningOfSpeech() {
            Log.d(TAG, "onBeginningOfSpeech")
            callback.onBeginningOfSpeech()
        }

        override fun onRmsChanged(rmsdB: Float) {
            Log.d(TAG, "onRmsChanged")
            callback.onRmsChanged(rmsdB)
        }

        override fun onBufferReceived(buffer: ByteArray) {
            Log.d(TAG, "onBufferReceived")
        }

        override fun onEndOfSpeech() {
            Log.d(TAG, "onEndofSpeech")
            callback.onEndOfSpeech()
        }

        /**
         * The platform error code is passed through unchanged.
         */
        override fun onError(error: Int) {
            Log.d(TAG, "error " + error)
            callback.onError(error)
        }

        override fun onResults(results: Bundle) {
            Log.d(TAG, "onResults " + results)
            // Takes the first entry of the recognition list as the result.
            callback.onResultReceived(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)!![0])
        }

        override fun onPartialResults(partialResults: Bundle) {
            Log.d(TAG, "onPartialResults")
        }

        override fun onEvent(eventType: Int, params: Bundle) {
            Log.d(TAG, "onEvent $eventType")
        }
    }

    interface OnResultListener {

        fun onResultReceived(result: String)

        fun onError(error: Int)

        fun onReadyForSpeech()

        fun onBeginningOfSpeech()

        fun onRmsChanged(rmsdB: Float)

        fun onEndOfSpeech()
    }

    companion object {
        private const val TAG = "SpeechRecognition"
    }
}
