package coroutine.impl

import F5.h_2
import N5.p_2
import W5.D_2
import W5.I0_2
import W5.a1_2
import W5.b0_2
import b6.A_2
import b6.L_2
import kotlin.coroutines.Continuation

// Records the dispatch failure's cause as the coroutine's state, then rethrows that cause
fun A_2.closeAndThrow(exception: b0_2): Nothing {
    I0(D_2(exception.cause))
    throw exception.cause
}

// True unless e is an a1_2 raised by this very coroutine
fun A_2.isForeignCancellation(e: Throwable) = e !is a1_2 || e.k !== this

// Runs the block in the current thread and resumes the continuation with its result unless it suspended
fun startUndispatched(block: p_2<Any?, Any?, Any?>, argument: Any?, continuation: Continuation<Any?>) {
    val completion = h_2.a(continuation)

    val outcome = try {
        val context = completion.context
        // The returned value is put back in the finally, even when the block throws.
        val oldValue = L_2.i(context, null)
        try {
            h_2.b(completion)
            if (block !is F5.a_2)
                E5.a_2.wrapWithContinuationImpl(block, argument, completion)
            else
                block.invoke(argument, completion)
        } finally {
            L_2.f(context, oldValue)
        }
    } catch (e: Throwable) {
        // For a b0_2 the continuation is resumed with its cause instead of the wrapper.
        val cause = if (e is b0_2) e.cause else e
        completion.resumeWith(Result.failure(cause))
        return
    }

    // A block that suspended resumes the continuation itself later, so resuming here too would
    // resume it twice.
    if (outcome !== E5.b_2.getCOROUTINE_SUSPENDED()) {
        completion.resumeWith(Result.success(outcome))
    }
}

/**
 * Returns the block's result, or the suspended marker when the block suspended or J0 gave back
 * I0_2.b.
 */
fun invokeAndAwait(coroutine: A_2, rethrowAlways: Boolean, argument: Any?, block: p_2<Any?, Any?, Any?>): Any? {
    var outcome = try {
        if (block !is F5.a_2)
            E5.a_2.wrapWithContinuationImpl(block, argument, coroutine)
        else
            block.invoke(argument, coroutine)
    } catch (exception: b0_2) {
        coroutine.closeAndThrow(exception)
    } catch (e: Throwable) {
        // Other failures become a D_2 outcome and go through J0 like any result.
        D_2(e)
    }

    if (outcome === E5.b_2.getCOROUTINE_SUSPENDED()) {
        return E5.b_2.getCOROUTINE_SUSPENDED()
    }

    val state: Any? = coroutine.J0(outcome)
    if (state === I0_2.b) {
        return E5.b_2.getCOROUTINE_SUSPENDED()
    }

    coroutine.m1()
    if (state is D_2) {
        // With rethrowAlways the final failure is always thrown; otherwise this coroutine's own
        // cancellation is thrown only when the block itself failed.
        if (rethrowAlways || coroutine.isForeignCancellation(state.a)) {
            throw state.a
        }
        if (outcome is D_2) {
            throw outcome.a
        }
    } else {
        outcome = I0_2.h(state)
    }

    return outcome
}

fun invokeAtomic(coroutine: A_2, argument: Any?, block: p_2<Any?, Any?, Any?>): Any? =
    invokeAndAwait(coroutine, true, argument, block)

fun invokeNonAtomic(coroutine: A_2, argument: Any?, block: p_2<Any?, Any?, Any?>): Any? =
    invokeAndAwait(coroutine, false, argument, block)
