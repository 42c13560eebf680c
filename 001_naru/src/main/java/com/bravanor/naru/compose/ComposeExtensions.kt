/*
 * Two Compose extensions on NaruViewModel read its state and effects only while the host lifecycle
 * is at least a given state. collectAsState turns stateFlow into Compose State. collectEffect runs
 * a suspending handler for each item from effectFlow, inside a coroutine that belongs to the
 * composition and pauses and resumes with the lifecycle. When the handler fails, the error goes to
 * onError or to the log, and collection carries on; cancellation is rethrown so it still works.
 */
package com.bravanor.naru.compose

import android.util.Log

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle

import com.bravanor.naru.NaruEffect
import com.bravanor.naru.NaruState
import com.bravanor.naru.NaruViewModel

import java.util.concurrent.CancellationException

/**
 * Collects the [stateFlow] as Compose [State], automatically scoped to the
 * composition's lifecycle via [collectAsStateWithLifecycle].
 *
 * Must be called within a `@Composable` function.
 *
 * @param lifecycleState The minimum [Lifecycle.State] at which collection is active.
 *   Defaults to [Lifecycle.State.STARTED], so collection pauses when the host
 *   lifecycle drops below STARTED (e.g. app moves to background).
 */
@Composable
fun <STATE : NaruState, EFFECT : NaruEffect> NaruViewModel<STATE, EFFECT>.collectAsState(
    lifecycleState: Lifecycle.State = Lifecycle.State.STARTED
): State<STATE> = stateFlow.collectAsStateWithLifecycle(minActiveState = lifecycleState)

/**
 * Collects [NaruEffect]s with lifecycle-awareness, kept alive only while the
 * composition is at least in [lifecycleState].
 *
 * Uses [repeatOnLifecycle] so the collector is automatically cancelled and
 * restarted as the lifecycle enters and exits the active state.
 *
 * Must be called within a `@Composable` function.
 *
 * @param lifecycleState Minimum lifecycle state for collection.
 *   Defaults to [Lifecycle.State.STARTED].
 * @param onError Called when the handler throws, unless it's [CancellationException].
 *   Falls back to [Log.e] if not provided.
 * @param handler Suspending lambda invoked for each emitted [NaruEffect].
 */
@Composable
fun <STATE : NaruState, EFFECT : NaruEffect> NaruViewModel<STATE, EFFECT>.collectEffect(
    lifecycleState: Lifecycle.State = Lifecycle.State.STARTED,
    onError: ((Throwable) -> Unit)? = null,
    handler: suspend (EFFECT) -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Handler and onError are not LaunchedEffect keys, so rememberUpdatedState lets the running
    // collector call the newest lambdas after recomposition without restarting.
    val currentHandler by rememberUpdatedState(handler)
    val currentOnError by rememberUpdatedState(onError)

    // Collection restarts only when effectFlow or the lifecycle owner changes, and it is cancelled
    // when this call leaves the composition.
    LaunchedEffect(effectFlow, lifecycleOwner) {
        // Each time the lifecycle drops below lifecycleState the inner block is cancelled, and it
        // starts a fresh collect when the lifecycle rises again.
        lifecycleOwner.lifecycle.repeatOnLifecycle(lifecycleState) {
            effectFlow.collect { effect ->
                try {
                    // Effects are handled one at a time, because the next one isn't collected
                    // until this suspending call returns.
                    currentHandler(effect)
                } catch (ce: CancellationException) {
                    throw ce          // must propagate so coroutine cancellation works correctly
                } catch (t: Throwable) {
                    // Catching the error here keeps the collect loop alive, so one failing effect
                    // doesn't stop the ones after it.
                    currentOnError?.let { it(t) }
                        ?: Log.e("NaruEffect", "Effect handler threw an exception", t)
                }
            }
        }
    }
}
