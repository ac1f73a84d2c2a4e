/*
 * Runs each submitted Runnable as a coroutine on a fixed thread pool until shutdown cancels the
 * scope and closes the pool.
 */
package com.fenmeVik.discordbots

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Pool size is at least two, so one processor gives 2 threads and eight processors give 8.
 */
class CommandExecutor(maxThreads: Int = maxOf(2, Runtime.getRuntime().availableProcessors())) {
    private val dispatcher: ExecutorCoroutineDispatcher = Executors.newFixedThreadPool(maxThreads).asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failing block from cancelling the scope or other running blocks.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    fun launch(block: Runnable) {
        scope.launch { block.run() }
    }

    fun shutdown() {
        scope.cancel()
        dispatcher.close()
    }
}
