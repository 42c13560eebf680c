/*
 * Compose tests that run a real composition with no UI tree. The setup combines `NoApplier`, a
 * `Recomposer` on the main dispatcher with a frame clock, and a fake `LifecycleOwner` supplied
 * through `LocalLifecycleOwner`. Lifecycle-aware collection is driven by setting the registry's
 * state by hand. The tests check that `collectAsState` follows the state flow. They also check
 * that `collectEffect` only handles effects while the lifecycle is active and that handler errors
 * go to `onError` or are logged.
 */
package com.bravanor.naru.compose

import android.os.Looper
import android.util.Log
import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.bravanor.naru.NaruEffect
import com.bravanor.naru.NaruState
import com.bravanor.naru.NaruViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ComposeExtensionsTest {
    data class Counter(val count: Int = 0) : NaruState
    data class Shown(val text: String) : NaruEffect()

    class CounterViewModel : NaruViewModel<Counter, Shown>(Counter()) {
        fun increment() = action { updateState { copy(count = count + 1) } }
        fun show(text: String) = action { emitEffect(Shown(text)) }
    }

    /**
     * Nodes are `Unit` and every tree operation does nothing. Only composition and its launched
     * effects matter here.
     */
    object NoApplier : AbstractApplier<Unit>(Unit) {
        override fun insertTopDown(index: Int, instance: Unit) {}
        override fun insertBottomUp(index: Int, instance: Unit) {}
        override fun remove(index: Int, count: Int) {}
        override fun move(from: Int, to: Int, count: Int) {}
        override fun onClear() {}
    }

    /**
     * Tests move the lifecycle by assigning `registry.currentState` directly.
     */
    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override val lifecycle: Lifecycle get() = registry
    }
    /**
     * `Recomposer` needs a frame clock in its context, which `BroadcastFrameClock` supplies. The
     * `Job` lets `tearDown` cancel the recomposer and every collector at once.
     */
    private val scope = CoroutineScope(Dispatchers.Main + BroadcastFrameClock() + Job())
    private val viewModel = CounterViewModel()

    /**
     * The recompose loop is launched before `setContent`. `idle()` then runs the first composition
     * and the effects it launches, so values read right after `compose` are already set.
     */
    private fun compose(content: @Composable () -> Unit) {
        val recomposer = Recomposer(scope.coroutineContext)
        scope.launch { recomposer.runRecomposeAndApplyChanges() }
        Composition(NoApplier, recomposer).setContent {
            CompositionLocalProvider(LocalLifecycleOwner provides owner, content)
        }
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Cancels the scope between tests so no collector outlives its test.
     */
    @After
    fun tearDown() = scope.cancel()

    @Test
    fun collectAsStateFollowsStateFlow() {
        owner.registry.currentState = Lifecycle.State.STARTED
        lateinit var state: State<Counter>
        compose { state = viewModel.collectAsState() }
        // The initial state is available right after the first composition.
        assertEquals(Counter(0), state.value)

        viewModel.increment()
        idle()

        assertEquals(Counter(1), state.value)
    }

    @Test
    fun collectEffectHandlesEffectsWhileActiveAndSurvivesHandlerErrors() {
        owner.registry.currentState = Lifecycle.State.RESUMED
        val handled = mutableListOf<String>()
        val errors = mutableListOf<Throwable>()
        compose {
            // This collector uses the default minimum state. The last part of the test shows that
            // it runs at STARTED and stops at CREATED.
            viewModel.collectEffect(onError = { errors += it }) {
                if (it.text == "bad") throw IllegalStateException(it.text)
                handled += it.text
            }
            // This collector has no `onError`. Its throw on "bad" is logged at ERROR under the tag
            // "NaruEffect", while the first collector keeps running.
            viewModel.collectEffect(Lifecycle.State.RESUMED) { if (it.text == "bad") error("unhandled") }
        }

        viewModel.show("a")
        viewModel.show("bad")
        viewModel.show("b")
        idle()
        // A throwing handler does not end collection: "b" is still handled after "bad".
        assertEquals(listOf("a", "b"), handled)
        assertEquals(listOf("bad"), errors.map { it.message })
        val logged = ShadowLog.getLogsForTag("NaruEffect").single()
        assertEquals(Log.ERROR to "unhandled", logged.type to logged.throwable.message)

        // At CREATED both collectors stop. Because effects are not replayed, "hidden" is emitted
        // with no collector and is never handled, even after the lifecycle returns to STARTED.
        owner.registry.currentState = Lifecycle.State.CREATED
        viewModel.show("hidden")
        idle()
        // Idling after the move back to STARTED restarts collection before "c" is emitted.
        owner.registry.currentState = Lifecycle.State.STARTED
        idle()
        viewModel.show("c")
        idle()
        assertEquals(listOf("a", "b", "c"), handled)
    }
}
