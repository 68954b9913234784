/*
 * Robolectric JUnit tests that pin how MultiplexedHandler behaves around several wrapped objects:
 * a creation sequence, a versioned cache state, result callbacks, a listener registry and error
 * reporting posted to the main looper. Each test builds its own handler and checks effects through
 * the wrapped object or the handler's accessors, so no state is shared between tests.
 */
package app.dispatch

import android.os.Looper
import atomics.AtomicCell
import cache.Closed
import cache.Loaded
import cache.ReadFailed
import cache.UnexpectedState
import cache.Uninitialized
import core.ClosableResource
import core.ImageFrame
import functions.SuspendBlock
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import packets.PendingAction
import pipeline.ResultCallback
import registry.ListenerRegistry
import sync.SyncSession

@RunWith(RobolectricTestRunner::class)
class StateTest {
    @Test
    fun creationSequenceMovesForwardOnce() {
        val handler = MultiplexedHandler(ConcurrentSequencer())
        // The first awaitTransition completes; a repeat, and markCreated at that point, are
        // expected to throw NullPointerException while the cell already reads CREATED.
        runBlocking { handler.awaitTransition() }
        assertThrows(NullPointerException::class.java) { runBlocking { handler.awaitTransition() } }
        assertThrows(NullPointerException::class.java) { handler.markCreated() }
        assertSame(CreationState.CREATED, (handler.target as AtomicCell).value)
        // After the state check, markCreated is expected to return without throwing.
        handler.markCreated()
    }

    @Test
    fun updateStateFollowsTheCacheRules() {
        val handler = MultiplexedHandler(16)
        assertSame(Uninitialized.INSTANCE, handler.getCurrentState())
        // A ReadFailed with version 9 does not block the later Loaded at version 3, which becomes
        // current.
        handler.updateState(ReadFailed(Exception(), 9))
        val three = Loaded("a", 3)
        handler.updateState(three)
        // Same version again: Loaded("b", 3) is dropped, so the first instance with version 3
        // stays current until version 4 replaces it.
        handler.updateState(Loaded("b", 3))
        assertSame(three, handler.getCurrentState())
        val four = Loaded("c", 4)
        handler.updateState(four)
        assertSame(four, handler.getCurrentState())
        var emitted: Any? = null
        // emit hands the current state to the block, and the state flow reports that same object.
        runBlocking {
            handler.emit(object : SuspendBlock {
                override suspend fun invoke(value: Any?): Any? {
                    emitted = value
                    return null
                }
            })
        }
        assertSame(four, emitted)
        assertSame(four, handler.getStateFlow().currentValue())
        val closed = Closed(Exception(), 5)
        handler.updateState(closed)
        // Closed is final: a later Loaded with the higher version 6 is ignored.
        handler.updateState(Loaded("d", 6))
        assertSame(closed, handler.getCurrentState())
        val unexpected = MultiplexedHandler(16)
        unexpected.updateState(UnexpectedState())
        // After UnexpectedState, a further update throws IllegalStateException instead of being
        // ignored.
        assertThrows(IllegalStateException::class.java) { unexpected.updateState(Loaded("e", 1)) }
    }

    @Test
    fun callbacksReleaseOnFailureAndRunTheActionOnSuccess() {
        val frame = ImageFrame(emptyArray())
        val frameHandler = MultiplexedHandler(frame, 9)
        // Success leaves the frame open; only failure closes it.
        frameHandler.onSuccess(null)
        assertFalse(frame.isClosed)
        frameHandler.onFailure(Exception())
        assertTrue(frame.isClosed)
        var released = 0
        val resource = MultiplexedHandler(object : ClosableResource { override fun close() { released++ } }, 10)
        resource.onSuccess(null)
        resource.onFailure(Exception())
        // Only the failure call closes the resource, so the counter ends at 1.
        assertEquals(1, released)
        var ran = false
        MultiplexedHandler(PendingAction { ran = true }, 11).onSuccess(null)
        assertTrue(ran)
    }

    @Test
    fun removeListenerKeepsRetainedSubscriptions() {
        val registry = ListenerRegistry()
        val retained = Subscription(true)
        registry.listeners.add(retained)
        registry.listeners.add(Subscription(false))
        val handler = MultiplexedHandler(registry, 31)
        handler.removeListener(retained)
        // Removing the retained subscription leaves it in place, while the non-retained one is
        // removed.
        handler.removeListener(registry.listeners[1])
        assertEquals(listOf(retained), registry.listeners)
    }

    @Test
    fun reportErrorPostsBothListenersOnTheMainThread() {
        val calls = ArrayList<Pair<String, Throwable>>()
        fun listener(name: String) = object : ResultCallback {
            override fun onFailure(throwable: Throwable) {
                calls.add(name to throwable)
            }

            override fun onSuccess(obj: Any?) {}
        }
        val error = Error("lost")
        MultiplexedHandler(SyncSession(listener("error"), listener("failure")), 32).reportError(error)
        // Nothing runs until the main looper is idled; then both callbacks fire in order, each
        // with an Exception wrapping the original Error.
        assertTrue(calls.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("error", "failure"), calls.map { it.first })
        assertTrue(calls.all { it.second is Exception && it.second.cause === error })
    }
}
