/*
 * Plain JUnit tests of `NaruStore` with no Android looper. The store runs on
 * `Dispatchers.Unconfined`, so each action runs inside `action()` until it first suspends, and
 * results can be asserted on the next line. The tests cover reading state through the getters and
 * the order of middleware hooks for both the named and the no-argument overloads. They also cover
 * failure routing, cancellation, and `TimelineMiddleware` entries timed by an injected clock.
 */
package com.bravanor.naru

import com.bravanor.naru.middleware.EntryType
import com.bravanor.naru.middleware.NaruMiddleware
import com.bravanor.naru.middleware.StateChange
import com.bravanor.naru.middleware.TimelineMiddleware
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class NaruStoreTest {
    data class Counter(val count: Int = 0) : NaruState
    data class Shown(val text: String) : NaruEffect()

    /**
     * Unconfined runs launched work at once on the calling thread, so actions that never suspend
     * have finished when `action()` returns.
     */
    private val unconfined = CoroutineScope(Dispatchers.Unconfined)

    @Test
    fun actionUpdatesStateReadThroughGetters() {
        val store = NaruStore<Counter, Shown>(Counter(), unconfined)

        store.action { updateState { copy(count = count + 2) } }

        assertEquals(Counter(2), store.getStateFlow().value)
        assertEquals(Counter(2), store.getState())
    }

    @Test
    fun everyMiddlewareHearsNamedAndUnnamedHooks() {
        val heard = mutableListOf<String>()
        val named = object : NaruMiddleware<Counter, Shown> {
            override fun onActionStart(actionName: String?) { heard += "start $actionName" }
            override fun onActionComplete(actionName: String?, error: Throwable?) { heard += "complete $actionName $error" }
            override fun onStateChanged(oldState: Counter, newState: Counter) { heard += "state ${oldState.count}->${newState.count}" }
            override fun onEffect(effect: Shown) { heard += "effect ${effect.text}" }
        }
        // This middleware overrides only the no-argument overloads. The expected list shows they
        // still fire, each right after the named hook of the middleware listed before it.
        val unnamed = object : NaruMiddleware<Counter, Shown> {
            override fun onActionStart() { heard += "old start" }
            override fun onActionComplete(error: Throwable?) { heard += "old complete $error" }
        }
        val store = NaruStore(Counter(), unconfined, middlewares = listOf(named, unnamed))

        store.action("inc") {
            updateState { copy(count = 1) }
            // The reducer returns an equal state, so the store's `oldState != newState` check
            // skips `onStateChanged`. That is why only one "state" entry is heard.
            updateState { this }
            emitEffect(Shown("hi"))
        }

        // Each hook runs over the middleware list in order. The completion hooks come after the
        // block finishes, with a null error.
        assertEquals(
            listOf("start inc", "old start", "state 0->1", "effect hi", "complete inc null", "old complete null"),
            heard
        )
    }

    @Test
    fun failuresGoToTheHandlerOrAreRethrownAndCancellationIsNoFailure() {
        val boom = IllegalStateException("boom")
        val handled = mutableListOf<Throwable>()
        val completed = mutableListOf<Throwable?>()
        val middleware = object : NaruMiddleware<Counter, Shown> {
            override fun onActionComplete(actionName: String?, error: Throwable?) { completed += error }
        }
        // With a handler, the failure is given to the handler instead of being rethrown.
        // Middleware sees the error in `onActionComplete` first.
        NaruStore(Counter(), unconfined, { handled += it }, listOf(middleware)).action { throw boom }
        assertEquals(listOf(boom), handled)
        assertEquals(listOf<Throwable?>(boom), completed)

        var uncaught: Throwable? = null
        // Without a handler the error is rethrown in the action's coroutine. `SupervisorJob` keeps
        // the scope alive, and the exception handler records the error.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined + CoroutineExceptionHandler { _, t -> uncaught = t })
        NaruStore<Counter, Shown>(Counter(), scope).action { throw boom }
        assertSame(boom, uncaught)

        val store = NaruStore(Counter(), unconfined, { handled += it }, listOf(middleware))
        // Cancelling makes `awaitCancellation` throw `CancellationException`, which the store
        // rethrows before `onActionComplete`. As a result, neither the handler nor the completed
        // list grows.
        store.action { awaitCancellation() }.cancel()
        assertEquals(listOf(boom), handled)
        assertEquals(1, completed.size)
    }

    @Test
    fun timelineRecordsEntriesWithDurationsFromItsClock() {
        var now = 1000L
        // The clock reads the test's `now`, so the test sets each timestamp and duration.
        val timeline = TimelineMiddleware<Counter, Shown> { now }
        val boom = IllegalStateException("boom")
        val store = NaruStore(Counter(), unconfined, { }, listOf(timeline))

        store.action("load") {
            updateState { copy(count = 1) }
            emitEffect(Shown("done"))
            // Advancing the clock inside the action gives the completion entry 1250 − 1000 = 250
            // ms.
            now = 1250L
        }
        // The failing action starts and ends at 1250, so its duration is 0.
        store.action { throw boom }
        val entries = timeline.entries

        assertEquals(
            listOf(EntryType.ACTION_START, EntryType.STATE_CHANGE, EntryType.EFFECT, EntryType.ACTION_COMPLETE,
                EntryType.ACTION_START, EntryType.ACTION_COMPLETE),
            entries.map { it.type }
        )
        assertEquals("load", entries[0].actionName)
        assertEquals(StateChange(Counter(0), Counter(1)), entries[1].data)
        assertEquals(Shown("done"), entries[2].data)
        assertEquals(250L, entries[3].durationMs)
        assertNull(entries[3].error)
        assertSame(boom, entries[5].error)
        assertEquals(0L, entries[5].durationMs)

        // `entries`, read before `clear`, still holds 6 items. The property therefore returns a
        // snapshot, not the live list.
        timeline.clear()
        assertTrue(timeline.entries.isEmpty())
        assertEquals(6, entries.size)

        // Two unnamed actions at once: each completion gets its own duration.
        now = 2000L
        timeline.onActionStart(null)
        now = 2100L
        timeline.onActionStart(null)
        now = 2300L
        timeline.onActionComplete(null, null)
        timeline.onActionComplete(null, null)
        // The first completion is paired with the earliest start (2300 − 2000 = 300), the second
        // with the later start (2300 − 2100 = 200).
        assertEquals(listOf(300L, 200L), timeline.entries.mapNotNull { it.durationMs })
    }
}
