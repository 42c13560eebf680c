package com.bravanor.naru

import com.bravanor.naru.middleware.NaruMiddleware
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the state and the effect stream, runs actions in the given scope and tells every
 * middleware about them. Effects are not replayed: each reaches the collectors active when it is
 * emitted. A failed action goes to onActionError, or is rethrown in its coroutine when there is
 * none; a cancelled one is not a failure.
 */
class NaruContainer<STATE : NaruState, EFFECT : NaruEffect>(
    initialState: STATE,
    private val scope: CoroutineScope,
    private val onActionError: ((Throwable) -> Unit)?,
    private val middlewares: List<NaruMiddleware<STATE, EFFECT>>
) : ActionScope<STATE, EFFECT> {
    private val state = MutableStateFlow(initialState)
    private val stateFlow = state.asStateFlow()
    private val effects = MutableSharedFlow<EFFECT>()
    private val effectFlow = effects.asSharedFlow()

    fun getStateFlow(): StateFlow<STATE> = stateFlow

    fun getEffectFlow(): Flow<EFFECT> = effectFlow

    fun getState(): STATE = state.value

    fun action(name: String?, block: suspend ActionScope<STATE, EFFECT>.() -> Unit): Job =
        scope.launch {
            middlewares.forEach { it.onActionStart(name) }
            val error = try {
                block()
                null
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                t
            }
            middlewares.forEach { it.onActionComplete(name, error) }
            if (error != null) onActionError?.invoke(error) ?: throw error
        }

    override fun updateState(reducer: STATE.() -> STATE) {
        var oldState: STATE
        var newState: STATE
        do {
            oldState = state.value
            newState = oldState.reducer()
        } while (!state.compareAndSet(oldState, newState))
        if (oldState != newState) middlewares.forEach { it.onStateChanged(oldState, newState) }
    }

    override suspend fun emitEffect(effect: EFFECT) {
        middlewares.forEach { it.onEffect(effect) }
        effects.emit(effect)
    }
}
