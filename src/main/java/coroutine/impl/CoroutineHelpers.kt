@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_RECEIVER_TYPE", "EXPOSED_PARAMETER_TYPE")

package coroutine.impl

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.wrapWithContinuationImpl
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.jvm.internal.probeCoroutineResumed
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.DispatchException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

// Records the dispatch failure's cause as the coroutine's state, then rethrows that cause
fun ScopeCoroutine<Any?>.closeAndThrow(exception: DispatchException): Nothing {
    makeCompleting(CompletedExceptionally(exception.cause))
    throw exception.cause
}

// True unless e is a TimeoutCancellationException raised by this very coroutine
fun ScopeCoroutine<Any?>.isForeignCancellation(e: Throwable) = e !is TimeoutCancellationException || e.coroutine !== this

// Runs the block in the current thread and resumes the continuation with its result unless it suspended
fun startUndispatched(block: Function2<Any?, Any?, Any?>, argument: Any?, continuation: Continuation<Any?>) {
    val completion = probeCoroutineCreated(continuation)

    val outcome = try {
        val context = completion.context
        // The returned value is put back in the finally, even when the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            probeCoroutineResumed(completion)
            if (block !is BaseContinuationImpl)
                (block as suspend Any?.() -> Any?).wrapWithContinuationImpl(argument, completion)
            else
                block.invoke(argument, completion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // For a DispatchException the continuation is resumed with its cause instead of the wrapper.
        val cause = if (e is DispatchException) e.cause else e
        completion.resumeWith(Result.failure(cause))
        return
    }

    // A block that suspended resumes the continuation itself later, so resuming here too would
    // resume it twice.
    if (outcome !== COROUTINE_SUSPENDED) {
        completion.resumeWith(Result.success(outcome))
    }
}

/**
 * Returns the block's result, or the suspended marker when the block suspended or makeCompletingOnce gave
 * back COMPLETING_WAITING_CHILDREN.
 */
fun invokeAndAwait(coroutine: ScopeCoroutine<Any?>, rethrowAlways: Boolean, argument: Any?, block: Function2<Any?, Any?, Any?>): Any? {
    var outcome = try {
        if (block !is BaseContinuationImpl)
            (block as suspend Any?.() -> Any?).wrapWithContinuationImpl(argument, coroutine)
        else
            block.invoke(argument, coroutine)
    } catch (exception: DispatchException) {
        coroutine.closeAndThrow(exception)
    } catch (e: Throwable) {
        // Other failures become a CompletedExceptionally outcome and go through makeCompletingOnce
        // like any result.
        CompletedExceptionally(e)
    }

    if (outcome === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    }

    val state: Any? = coroutine.makeCompletingOnce(outcome)
    if (state === COMPLETING_WAITING_CHILDREN) {
        return COROUTINE_SUSPENDED
    }

    coroutine.afterCompletionUndispatched()
    if (state is CompletedExceptionally) {
        // With rethrowAlways the final failure is always thrown; otherwise this coroutine's own
        // cancellation is thrown only when the block itself failed.
        if (rethrowAlways || coroutine.isForeignCancellation(state.cause)) {
            throw state.cause
        }
        if (outcome is CompletedExceptionally) {
            throw outcome.cause
        }
    } else {
        outcome = state.unboxState()
    }

    return outcome
}

fun invokeAtomic(coroutine: ScopeCoroutine<Any?>, argument: Any?, block: Function2<Any?, Any?, Any?>): Any? =
    invokeAndAwait(coroutine, true, argument, block)

fun invokeNonAtomic(coroutine: ScopeCoroutine<Any?>, argument: Any?, block: Function2<Any?, Any?, Any?>): Any? =
    invokeAndAwait(coroutine, false, argument, block)
