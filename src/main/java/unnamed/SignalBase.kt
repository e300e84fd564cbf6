/*
 * Declares the acquire contract for one-owner signals and two sentinel slot values, one for
 * acquired-but-unfired and one for fired.
 */
package unnamed

/** Whoever acquires a signal; callers hand in their own. */
public interface SignalOwner

/** A signal that one owner at a time may acquire. */
public abstract class SignalBase {
    public abstract fun tryAcquire(owner: SignalOwner?): Boolean
}

/** Slot value of a signal that is acquired and not fired yet. */
internal val EMPTY: Any = Any()

/** Slot value of a signal that has fired. */
internal val FIRED: Any = Any()
