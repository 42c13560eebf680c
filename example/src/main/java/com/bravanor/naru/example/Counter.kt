/*
 * Runs an intent-driven counter view model from a plain `main` on `runBlocking`. Each intent
 * changes the count, and reaching the target count emits an effect. `main` prints every state and
 * effect, dispatches intents one at a time, and then cancels the collectors so `runBlocking` can
 * return.
 */
package com.bravanor.naru.example

import com.bravanor.naru.ActionScope
import com.bravanor.naru.IntentNaruViewModel
import com.bravanor.naru.NaruEffect
import com.bravanor.naru.NaruState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

data class CounterState(val count: Int = 0) : NaruState

sealed class CounterIntent {
    object Increment : CounterIntent()
    object Decrement : CounterIntent()
}

sealed class CounterEffect : NaruEffect() {
    data class ReachedTarget(val count: Int) : CounterEffect()
}

class CounterViewModel(
    private val target: Int,
    scope: CoroutineScope
) : IntentNaruViewModel<CounterState, CounterIntent, CounterEffect>(CounterState(), scope = scope) {
    /**
     * With target 2: Increment gives 1, the second Increment gives 2 and emits `ReachedTarget(2)`,
     * and Decrement gives 1 with no effect.
     */
    override suspend fun ActionScope<CounterState, CounterEffect>.handleIntent(intent: CounterIntent) {
        when (intent) {
            is CounterIntent.Increment -> updateState { copy(count = count + 1) }
            is CounterIntent.Decrement -> updateState { copy(count = count - 1) }
        }
        // `state` is read after `updateState`, so it compares the count that this intent produced.
        if (state.count == target) emitEffect(CounterEffect.ReachedTarget(target))
    }
}

fun main() = runBlocking {
    // Outside Android there is no viewModelScope dispatcher to rely on, so the view model runs its
    // actions in this scope.
    val viewModel = CounterViewModel(target = 2, scope = this)
    // `UNDISPATCHED` subscribes both collectors before the first dispatch. Effects are not
    // replayed, so a collector that started later could miss `ReachedTarget`.
    launch(start = CoroutineStart.UNDISPATCHED) { viewModel.stateFlow.collect { println("state: $it") } }
    launch(start = CoroutineStart.UNDISPATCHED) { viewModel.effectFlow.collect { println("effect: $it") } }

    for (intent in listOf(CounterIntent.Increment, CounterIntent.Increment, CounterIntent.Decrement)) {
        // Joining each action applies the intents strictly in order, and the printed lines follow
        // that order.
        viewModel.dispatch(intent).join()
    }
    // The two collectors never finish on their own. Cancelling them lets `runBlocking` return.
    coroutineContext.cancelChildren()
}
