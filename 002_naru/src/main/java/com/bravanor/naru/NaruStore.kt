/*
 * Public face of the store: the constructor arguments build one private NaruContainer, and every
 * state, effect and action call is forwarded to it unchanged. action hands back the container's
 * Job, so callers can cancel or join the launched block.
 */
package com.bravanor.naru

import com.bravanor.naru.middleware.NaruMiddleware
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

class NaruStore<STATE : NaruState, EFFECT : NaruEffect>(
    initialState: STATE,
    scope: CoroutineScope,
    onActionError: ((Throwable) -> Unit)? = null,
    middlewares: List<NaruMiddleware<STATE, EFFECT>> = emptyList()
) {
    private val container = NaruContainer(initialState, scope, onActionError, middlewares)

    fun getStateFlow(): StateFlow<STATE> = container.getStateFlow()

    fun getEffectFlow(): Flow<EFFECT> = container.getEffectFlow()

    fun getState(): STATE = container.getState()

    fun action(name: String? = null, block: suspend ActionScope<STATE, EFFECT>.() -> Unit): Job =
        container.action(name, block)
}
