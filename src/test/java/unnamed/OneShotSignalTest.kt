/*
 * Checks OneShotSignal's contract: only the first tryAcquire succeeds, await suspends until fire
 * is called, and await after fire returns at once.
 */
package unnamed

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OneShotSignalTest {
    @Test
    fun onlyFirstAcquireWins() {
        val signal = OneShotSignal()
        assertTrue(signal.tryAcquire(null))
        assertFalse(signal.tryAcquire(null))
    }

    @Test(timeout = 5000)
    fun awaitResumesWhenFired() = runBlocking {
        val signal = OneShotSignal()
        signal.tryAcquire(null)
        // UNDISPATCHED runs the waiter into await before launch returns. The yield then lets it go
        // further, so isActive proves it is really suspended.
        val waiter = launch(start = CoroutineStart.UNDISPATCHED) { signal.await() }
        yield()
        assertTrue(waiter.isActive)
        signal.fire()
        waiter.join()
    }

    @Test
    fun awaitAfterFireReturnsAtOnce() = runBlocking {
        val signal = OneShotSignal()
        signal.tryAcquire(null)
        signal.fire()
        signal.await()
    }
}
