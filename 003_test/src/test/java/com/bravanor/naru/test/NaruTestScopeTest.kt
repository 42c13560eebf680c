/*
 * Tests the `naruTest` harness. It subscribes to a view model, records every state (starting with
 * the initial one) and every effect, and exposes assertions that throw `AssertionError` on a
 * mismatch. The harness stops collecting when its block ends, even when the block throws.
 * `Dispatchers.Main` is swapped for an `UnconfinedTestDispatcher` around each test, so work on
 * Main runs at once and results can be asserted without waiting.
 */
package com.bravanor.naru.test

import com.bravanor.naru.NaruEffect
import com.bravanor.naru.NaruState
import com.bravanor.naru.NaruViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test

class NaruTestScopeTest {
    data class Counter(val count: Int = 0) : NaruState
    data class Shown(val text: String) : NaruEffect()

    /**
     * With no scope given, the view model uses its own default scope.
     * `collectorsStopWhenTheBlockThrows` passes an Unconfined scope instead.
     */
    class CounterViewModel(scope: CoroutineScope? = null) : NaruViewModel<Counter, Shown>(Counter(), scope = scope) {
        fun increment() = action { updateState { copy(count = count + 1) } }
        fun show(text: String) = action { emitEffect(Shown(text)) }
    }

    @Before
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun recordsStatesAndEffectsAndPassesMatchingAssertions() = naruTest(CounterViewModel()) {
        viewModel.increment()
        viewModel.show("a")
        viewModel.increment()

        // The history starts with `Counter(0)`. `show` adds an effect but no state, so there are
        // three states for two increments.
        assertStates(Counter(0), Counter(1), Counter(2))
        assertStateTransition(Counter(1), Counter(2))
        assertState { it.count == 2 }
        assertStateEquals(Counter(2))
        assertEffects(Shown("a"))
        assertEffectCount(1)
        assertEffect<Shown> { it.text == "a" }
        assertEffectSequence({ it.text == "a" })

        // Clearing empties the recorded lists. The history is not reseeded with the current state.
        clearStateHistory()
        clearEffects()
        assertEquals(emptyList<Counter>(), stateHistory)
        assertNoEffects()
    }

    @Test
    fun assertionsFailOnMismatch() = naruTest(CounterViewModel()) {
        viewModel.increment()
        viewModel.increment()
        viewModel.show("a")

        // Each lambda must throw `AssertionError`. For example, 0→2 fails because the history is
        // 0, 1, 2 with no direct step. `assertStates(Counter(2))` fails because the whole history
        // must match, and a two-predicate sequence fails because there is only one effect.
        listOf(
            { assertState { it.count == 0 } },
            { assertStateEquals(Counter(0)) },
            { assertStates(Counter(2)) },
            { assertStateTransition(Counter(0), Counter(2)) },
            { assertNoEffects() },
            { assertEffect<Shown> { it.text == "b" } },
            { assertEffectCount(2) },
            { assertEffects(Shown("b")) },
            { assertEffectSequence({ true }, { true }) },
            { assertEffectSequence({ false }) }
        ).forEach { assertThrows(AssertionError::class.java, it) }
    }

    @Test
    fun collectorsStopWhenTheBlockThrows() {
        // The Unconfined scope makes `increment` apply at once. A history still holding only
        // `Counter(0)` afterwards shows the collector was cancelled when the block threw.
        val viewModel = CounterViewModel(CoroutineScope(Dispatchers.Unconfined))
        lateinit var scope: NaruTestScope<Counter, Shown, CounterViewModel>

        // The block's own exception comes out of `naruTest` unchanged.
        assertThrows(IllegalStateException::class.java) {
            naruTest(viewModel) {
                scope = this
                error("test failed")
            }
        }
        viewModel.increment()

        assertEquals(listOf(Counter(0)), scope.stateHistory)
    }

    @Test
    fun effectCollectorRecordsUntilCancelled() {
        val viewModel = CounterViewModel()
        // The collector starts recording when it is constructed. "a" is seen immediately because
        // Main is the unconfined test dispatcher.
        val collector = EffectCollector(viewModel, CoroutineScope(Job()))

        viewModel.show("a")
        assertEquals(listOf(Shown("a")), collector.effects)
        collector.clear()
        viewModel.show("b")
        // After `cancel`, "c" is not recorded, so only "b", emitted after `clear`, remains.
        collector.cancel()
        viewModel.show("c")

        assertEquals(listOf(Shown("b")), collector.effects)
    }
}
