package com.bravebex

import java.util.concurrent.ExecutorService

/**
 * Drops the task silently once the executor is shut down or terminated.
 */
fun ExecutorService.executeSafe(runnable: Runnable) {
    if(!isShutdown && !isTerminated) {
        this.execute(runnable)
    }
}

fun ExecutorService.executeSafe(acton: () -> Unit) {
    if(!isShutdown && !isTerminated) {
        this.execute {
            acton()
        }
    }
}
