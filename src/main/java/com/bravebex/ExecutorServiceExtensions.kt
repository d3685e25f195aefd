package com.bravebex

import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException

/**
 * Drops the task silently once the executor is shut down or terminated.
 */
fun ExecutorService.executeSafe(runnable: Runnable) {
    if(!isShutdown && !isTerminated) {
        // A shutdown between the check and the call rejects the task, which is dropped too.
        try {
            this.execute(runnable)
        } catch (e: RejectedExecutionException) {
        }
    }
}

fun ExecutorService.executeSafe(action: () -> Unit) {
    executeSafe(Runnable { action() })
}
