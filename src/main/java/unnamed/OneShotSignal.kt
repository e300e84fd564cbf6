package unnamed

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import java.util.concurrent.atomic.AtomicReference

/** A single-shot signal that can be used to await a one-time event. */
public class OneShotSignal : SignalBase() {
    private val slot = AtomicReference<Any>(null)

    /**
     * Only the first acquire succeeds by moving the slot from null to EMPTY. Later calls see a
     * non-null slot and get false.
     */
    override fun tryAcquire(owner: SignalOwner?): Boolean {
        return slot.compareAndSet(null, EMPTY)
    }

    /** Fires the signal and resumes the caller parked in [await], if there is one. */
    @Suppress("UNCHECKED_CAST")
    public fun fire() {
        (slot.getAndSet(FIRED) as? CancellableContinuation<Unit>)?.resume(Unit)
    }

    /** Suspends execution until the signal is fired. If already fired, resumes immediately. */
    public suspend fun await() {
        suspendCancellableCoroutine { continuation ->
            while (true) {
                // The continuation is parked only while the slot holds EMPTY. Any other value
                // resumes the caller at once.
                if (slot.compareAndSet(EMPTY, continuation)) {
                    break
                }
                if (slot.get() !== EMPTY) {
                    continuation.resume(Unit)
                    break
                }
            }
        }
    }
}
