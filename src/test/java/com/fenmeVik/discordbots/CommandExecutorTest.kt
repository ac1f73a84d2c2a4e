/*
 * Exercises CommandExecutor through launch and shutdown. One test shows that commands run side by
 * side even after an earlier command threw; the other shows that shutdown keeps a waiting command
 * from ever running.
 */
package com.fenmeVik.discordbots

import java.util.concurrent.CountDownLatch
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs in the app's host, where android.os.Build, which Kotlin reads when a command fails, is set up. */
@RunWith(RobolectricTestRunner::class)
class CommandExecutorTest {
    @Test
    fun runsCommandsAtOnceAndOneFailingStopsNoOther() {
        val executor = CommandExecutor()
        // Both commands must wait at this barrier together before either counts down, so the latch
        // reaches zero only if they run at once.
        val together = CyclicBarrier(2)
        val done = CountDownLatch(2)
        executor.launch { throw IllegalStateException("failing command") }
        Thread.sleep(200)
        repeat(2) { executor.launch { together.await(5, TimeUnit.SECONDS); done.countDown() } }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        executor.shutdown()
    }

    @Test
    fun shutdownCancelsWhatIsLeft() {
        val executor = CommandExecutor(1)
        val release = CountDownLatch(1)
        val started = CountDownLatch(1)
        val ranLeftOver = AtomicBoolean(false)
        executor.launch { started.countDown(); release.await() }
        executor.launch { ranLeftOver.set(true) }
        assertTrue(started.await(5, TimeUnit.SECONDS))
        executor.shutdown()
        release.countDown()
        // Gives a left-over command time to run, had shutdown not cancelled it.
        Thread.sleep(200)
        assertFalse(ranLeftOver.get())
    }
}
